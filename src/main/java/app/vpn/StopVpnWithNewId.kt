/*
 * Asks VpnServiceClient to stop the VPN under a freshly generated random UUID operation id.
 */
package app.vpn

import io.telnerio.app.service.ServiceOperationResult
import java.util.UUID

internal suspend fun VpnManager.stopVpnWithNewId(): ServiceOperationResult {
    val id = UUID.randomUUID().toString()
    return VpnServiceClient.stopVpn(id)
}
