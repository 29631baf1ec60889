/*
 * Suspending VpnController extension whose sole step is calling stopVpn.
 */
package app.vpn

internal suspend fun VpnController.warmupContinuation() { stopVpn() }
