// Stand-in for Flutter's ActivityPluginBinding: the activity and its result listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = CopyOnWriteArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners += listener
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners -= listener
    }

    /**
     * Stops at the first listener that returns true, whereas Flutter calls every listener and ORs
     * their results.
     */
    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
