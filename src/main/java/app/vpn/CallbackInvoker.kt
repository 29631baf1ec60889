package app.vpn

/**
 * Kind 0 forwards a string to the client's handler, if one is set; any other kind calls the
 * receiver with a throwable.
 */
class CallbackInvoker(private val receiver: Any, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> (receiver as VpnServiceClient).handler?.invoke(p1 as String)
            else -> (receiver as (Throwable) -> Unit)(p1 as Throwable)
        }
        return Unit
    }
}
