package app.vpn

import java.util.UUID

internal suspend fun VpnManager.randomIdContinuation(): Any? {
    // Each stop request carries a fresh random UUID as its id.
    val id = UUID.randomUUID().toString()
    return VpnServiceClient.stopVpn(id)
}
