package app.vpn

import base.ResultBase
import kotlinx.coroutines.CompletableDeferred

/**
 * Answers given at once, unlike Join, which waits on a shared deferred.
 */
internal data class Immediate(
    val result: StatusResult,
) : ResultBase()

internal data class Join(
    val deferred: CompletableDeferred<StatusResult>,
) : ResultBase()
