/*
 * Adds the service, app and tile plugins to the activity's Flutter engine and publishes it as
 * VpnController.primaryEngine; startVpnOperation looks there first.
 */
package io.telnerio.app

import app.vpn.VpnController
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.telnerio.app.plugins.AppPlugin
import io.telnerio.app.plugins.ServicePlugin
import io.telnerio.app.plugins.TilePlugin

/**
 * The app's screen: its Flutter engine, with the three plugins, is the primary engine while it lives.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ServicePlugin())
        flutterEngine.plugins.add(AppPlugin())
        flutterEngine.plugins.add(TilePlugin())
        VpnController.primaryEngine = flutterEngine
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The identity check clears the field only while it still holds this engine, leaving any
        // other engine set there in place.
        if (VpnController.primaryEngine === flutterEngine) VpnController.primaryEngine = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
