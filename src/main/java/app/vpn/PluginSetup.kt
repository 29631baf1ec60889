/*
 * Builds a new background Flutter engine and stores it in VpnController.backupEngine, then hands
 * control to Dart code in the app bundle.
 */
package app.vpn

import app.bind.AppHelper
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.telnerio.app.plugins.AppPlugin
import io.telnerio.app.plugins.ServicePlugin
import io.telnerio.app.plugins.TilePlugin

// Creates the background engine, registers the plugins and runs the "_service" entry point
internal suspend fun setupPlugins() {
    // AppHelper.app must be non-null at this point or the !! throws.
    VpnController.backupEngine = FlutterEngine(AppHelper.app!!, null, true)
    VpnController.backupEngine?.plugins?.add(ServicePlugin())
    VpnController.backupEngine?.plugins?.add(AppPlugin())
    VpnController.backupEngine?.plugins?.add(TilePlugin())
    // The plugins are registered before the entry point executes, so the Dart code can reach them
    // from its first call.
    val entryPoint = FlutterInjector.instance().flutterLoader().findAppBundlePath()
    val entrypoint = DartExecutor.DartEntrypoint(entryPoint, "_service")
    VpnController.backupEngine?.dartExecutor?.executeDartEntrypoint(entrypoint, null)
}
