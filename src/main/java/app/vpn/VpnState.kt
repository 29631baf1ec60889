/*
 * The VPN's lifecycle; the tile shows both transitional states as unavailable.
 */
package app.vpn

enum class VpnState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
}
