/*
 * Outcome of one VPN start or stop with state as a lowercase name; toMap flattens it into an
 * insertion-ordered map with fixed keys.
 */
package app.vpn

data class VpnOperationResult(
    val operationId: String,
    val operation: String,
    val state: String,
    val success: Boolean,
    val errorCode: String?,
    val runTime: Long,
) {
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf(
        "operationId" to operationId,
        "operation" to operation,
        "state" to state,
        "success" to success,
        "errorCode" to errorCode,
        "runTime" to runTime,
    )
}
