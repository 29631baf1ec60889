package app.vpn

import v2.V_2

/**
 * Kind 0 passes a String to the pending callback, if one is set.
 */
class CallbackInvoker(private val receiver: Any, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> (receiver as VpnServiceClient).pendingCallback?.invoke(p1 as String)
            else -> (receiver as V_2).d(p1 as Throwable)
        }
        return Unit
    }
}
