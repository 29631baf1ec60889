/*
 * Runs the controller's start handling from a suspending context.
 */
package app.vpn

internal suspend fun startTask() {
    VpnController.onStart()
}
