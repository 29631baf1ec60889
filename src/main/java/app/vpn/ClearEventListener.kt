/*
 * Sets VpnServiceClient's event listener to null from a suspending context.
 */
package app.vpn

internal suspend fun clearEventListener() {
    VpnServiceClient.setEventListener(null)
}
