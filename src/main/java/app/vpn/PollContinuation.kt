/*
 * Suspending VpnController extension that only delegates to its stopVpn.
 */
package app.vpn

internal suspend fun VpnController.pollContinuation() { stopVpn() }
