package app.bind

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The broadcasts that match the filter built by [block], while the flow is collected.
 */
fun Service.receiverFlow(block: IntentFilter.() -> Unit): Flow<Intent> =
    callbackFlow { ReceiverRegistrar(block, this@receiverFlow)(this) }
