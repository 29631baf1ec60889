package app.vpn

import io.telnerio.app.service.IRemoteInterface
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Waits for the first connection result: the bound interface, or the reason there is none.
 */
internal suspend fun StateFlow<Pair<IRemoteInterface?, String?>?>.awaitRemote(): Pair<IRemoteInterface?, String?> =
    filterNotNull().first()
