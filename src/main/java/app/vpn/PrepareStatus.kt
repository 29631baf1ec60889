/*
 * The permission check's outcomes; startVpnOperation only proceeds on READY.
 */
package app.vpn

enum class PrepareStatus {
    READY,
    PERMISSION_DENIED,
    UNAVAILABLE,
    ENGINE_DETACHED,
}
