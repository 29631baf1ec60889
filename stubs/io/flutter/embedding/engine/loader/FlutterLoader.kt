// Stand-in for Flutter's FlutterLoader: the Dart bundle is not part of this repository, so the path
// only names where Flutter keeps it.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath(): String = "flutter_assets"
}
