/*
 * Suspending VpnController extension that only delegates to its onStart.
 */
package app.vpn

internal suspend fun VpnController.serviceStopContinuation() { onStart() }
