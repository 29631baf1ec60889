// Stand-in for Flutter's FlutterInjector (Flutter's Android embedding is not served by the
// registries here): only the loader that PluginSetup asks for the app bundle's path.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
