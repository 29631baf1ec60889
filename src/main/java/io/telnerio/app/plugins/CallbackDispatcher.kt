package io.telnerio.app.plugins

// Kind 0 forwards to the init handler; any other kind to the invoke-action handler.
class CallbackDispatcher(
    val kind: Int,
    val target: Any,
) : (Any?) -> Any? {
    /**
     * Data that is not a String throws ClassCastException; action handlers always receive null.
     */
    override fun invoke(data: Any?): Any? = when (kind) {
        0 -> (target as ServicePlugin).handleInit(data as String)
        else -> (target as (String, Any?) -> Unit)(data as String, null)
    }
}
