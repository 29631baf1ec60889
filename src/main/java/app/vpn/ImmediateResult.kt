package app.vpn

import app.result.StartResult

/**
 * Result that is already available when it is requested.
 */
data class Immediate(val result: VpnOperationResult) : StartResult()
