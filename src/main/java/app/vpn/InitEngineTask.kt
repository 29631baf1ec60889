/*
 * Suspending entry point that hands engine setup to VpnController.initEngine.
 */
package app.vpn

internal suspend fun initEngineTask() {
    VpnController.initEngine()
}
