// Stand-in for Flutter's FlutterEngine (the Dart VM is the host and is not rebuilt): it holds the
// plugins and the DartExecutor through which a test or the example plays the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(
    context: Context,
    dartVmArgs: Array<String>? = null,
    automaticallyRegisterPlugins: Boolean = true,
) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext ?: context, dartExecutor)

    init {
        dartSide?.invoke(this)
    }

    fun destroy() {
        plugins.removeAll()
    }

    companion object {
        /** The Dart side (a test or the example), given each engine as it is created. */
        @Volatile
        var dartSide: ((FlutterEngine) -> Unit)? = null
    }
}
