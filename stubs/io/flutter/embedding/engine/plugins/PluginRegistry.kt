// Stand-in for the engine's plugin registry and activity control surface: it attaches plugins to
// the engine, and ActivityAware plugins to the activity that hosts the engine.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(context: Context, messenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        val activity = activityBinding
        if (activity != null && plugin is ActivityAware) plugin.onAttachedToActivity(activity)
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]

    fun remove(pluginClass: Class<out FlutterPlugin>) {
        val plugin = plugins.remove(pluginClass) ?: return
        if (activityBinding != null && plugin is ActivityAware) plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    fun removeAll() {
        plugins.keys.toList().forEach { remove(it) }
    }

    /**
     * Flutter first detaches plugins from an activity that is already attached; this stub attaches
     * again without detaching from the earlier binding.
     */
    fun attachToActivity(activity: Activity) {
        val activityBinding = ActivityPluginBinding(activity).also { activityBinding = it }
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
    }

    fun detachFromActivity() {
        activityBinding ?: return
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false
}
