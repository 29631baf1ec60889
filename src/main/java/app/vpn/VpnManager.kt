/*
 * Serialises VPN start and stop requests around one state flow guarded by lock. stop decides under
 * the lock whether to join a running stop, answer at once or launch a new stop, recording ids,
 * jobs and deferreds in shared fields; awaitStart and awaitStop then run the timed operation
 * outside the lock and reapply its result under it. The generation counter and operation ids let a
 * finished operation change state only while it is still the current one. Each await clears only
 * the fields still pointing at its own job, deferred and id, and completes its deferred so joiners
 * receive the same result.
 */
package app.vpn

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnManager {
    /**
     * What stop decided while holding the lock, carried out after releasing it: wait on an
     * existing stop, return a ready result, or run a new stop together with the start it
     * supersedes.
     */
    sealed interface ToggleAction {
        data class JoinResult(val deferred: CompletableDeferred<VpnOperationResult>) : ToggleAction
        data class ImmediateResult(val result: VpnOperationResult) : ToggleAction
        data class LaunchState(
            val opId: String,
            val generation: Long,
            val job: Job,
            val deferred: CompletableDeferred<VpnOperationResult>,
            val lastStableState: VpnState,
            val stableRunTime: Long,
            val startDefToCancel: CompletableDeferred<VpnOperationResult>?,
            val startOpIdToCancel: String?,
            val startJobToCancel: Job?,
        ) : ToggleAction
    }

    internal val timeoutMillis = 15000L
    /**
     * CoroutineScope adds a Job when the context has none, so jobs created below as its children
     * are cancelled along with it.
     */
    internal val scope = CoroutineScope(Dispatchers.Default)
    /**
     * The code here holds it for each read and write of the fields below and for each write to
     * state; nothing suspends while it is held.
     */
    internal val lock = Any()
    internal val state = MutableStateFlow(VpnState.STOPPED)
    /**
     * Stable state recorded when a stop begins. The busy reply in `stop` reports it.
     */
    internal var fallbackState = VpnState.STOPPED
    /**
     * Run time reported while RUNNING; set by a successful start, restored or zeroed after a stop,
     * or overwritten by setRunTime.
     */
    internal var runTime = 0L
    /**
     * Run time that pairs with fallbackState; the busy reply reports it only when fallbackState is
     * RUNNING.
     */
    internal var fallbackRunTime = 0L
    /**
     * Generation counter, bumped by each stop that `stop` launches. `awaitStart` and `awaitStop`
     * apply their result only while their generation is still current.
     */
    internal var operationCount = 0L
    /**
     * Handles of the current start and stop. The await functions clear them by identity, so an
     * older operation finishing never wipes a newer operation's values.
     */
    internal var startOperationId: String? = null
    internal var stopOperationId: String? = null
    internal var startJob: Job? = null
    internal var stopJob: Job? = null
    internal var startDeferred: CompletableDeferred<VpnOperationResult>? = null
    internal var stopDeferred: CompletableDeferred<VpnOperationResult>? = null
    /**
     * Shared with the pending start's request; whoever flips it first claims that start:
     * awaitStart launches cleanup only if it flips it, and a stop from STARTING flips it without
     * doing so.
     */
    internal var startHandled: AtomicBoolean? = null
    /**
     * Failed stop result that reports the state held before the stop began, lowercased (RUNNING
     * becomes "running"), with its run time, so the caller sees what is still in effect.
     */
    private fun stopResult(
        operationId: String,
        lastStableState: VpnState,
        stableRunTime: Long,
        errorCode: String,
    ): VpnOperationResult {
        return VpnOperationResult(
            operationId = operationId,
            operation = "stop",
            state = lastStableState.name.lowercase(),
            success = false,
            errorCode = errorCode,
            runTime = stableRunTime,
        )
    }
    /**
     * A start that failed before it could run: reported as stopped, with no run time.
     */
    internal fun errorResult(operationId: String, errorCode: String): VpnOperationResult =
        VpnOperationResult(operationId, "start", "stopped", false, errorCode, 0L)

    /**
     * Launches cleanup on scope without waiting, so it can be called while holding lock.
     */
    internal fun launchCleanup() {
        scope.launch { cleanup() }
    }

    /**
     * Runs the start described by request, then applies its result under lock only if that start
     * is still current. Timeouts, cancellation and other errors each map to a stopped, failed
     * result with its own error code, and the result completes request.deferred for joiners.
     */
    suspend fun awaitStart(request: StartRequest): VpnOperationResult {
        val opId = request.opId
        val generation = request.generation
        val job = request.job
        val deferred = request.deferred
        val handled = request.handled
        // Passed into the timed start; once set, any failure below launches cleanup, while false
        // it skips cleanup.
        val vpnAttempted = Ref.BooleanRef()
        val result = try {
            // Running under job means cancelling that job, as awaitStop does with the start job it
            // supersedes, cancels this work.
            withContext(job) { timedStartVpnOperation(this@VpnManager, opId, vpnAttempted) }
        } catch (e: TimeoutCancellationException) {
            if (vpnAttempted.element && handled.compareAndSet(false, true)) {
                launchCleanup()
            }
            VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_OPERATION_TIMEOUT", runTime = 0L)
        } catch (e: CancellationException) {
            if (vpnAttempted.element && handled.compareAndSet(false, true)) {
                launchCleanup()
            }
            // awaitStop completes this deferred with VPN_OPERATION_CANCELLED before cancelling the
            // job, so that ready result is returned rather than a new one.
            if (deferred.isCompleted) deferred.getCompleted()
            else VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_OPERATION_CANCELLED", runTime = 0L)
        } catch (e: Throwable) {
            if (vpnAttempted.element && handled.compareAndSet(false, true)) {
                launchCleanup()
            }
            VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_START_FAILED", runTime = 0L)
        } finally {
            // A Job created with Job() stays active until completed or cancelled; cancelling it
            // here releases it whatever the outcome.
            job.cancel()
        }
        // Set once this start's success is applied; a stale success starts no app service.
        var applied = false
        synchronized(lock) {
            // The result applies only if no newer stop bumped the generation or replaced this
            // start. Otherwise it is stale.
            if (
                operationCount == generation &&
                startOperationId == opId &&
                state.value == VpnState.STARTING
            ) {
                // A run time of zero counts as failure even when success is true: success with
                // runTime 0 leaves the state STOPPED.
                if (result.success && result.runTime > 0) {
                    runTime = result.runTime
                    state.value = VpnState.RUNNING
                    applied = true
                } else {
                    state.value = VpnState.STOPPED
                }
            } else if (result.success && result.runTime > 0 && handled.compareAndSet(false, true)) {
                launchCleanup()
            }
            if (startJob === job) startJob = null
            if (startDeferred === deferred) startDeferred = null
            if (startOperationId == opId) startOperationId = null
            if (startHandled === handled) startHandled = null
        }
        // complete has no effect if the deferred is already completed, as awaitStop does when it
        // supersedes this start.
        deferred.complete(result)
        // Only an applied success starts the common service, launched without waiting and after
        // the lock is released.
        if (applied && result.state == "running") {
            scope.launch { startCommonService() }
        }
        return result
    }

    /**
     * Runs a stop chosen by stop: first settles and cancels any start it supersedes, then runs the
     * timed stop under its own job and applies the result under lock if generation, stop id and
     * STOPPING state still match.
     */
    suspend fun awaitStop(request: ToggleAction.LaunchState): VpnOperationResult {
        val opId = request.opId
        val generation = request.generation
        val lastStableState = request.lastStableState
        val stableRunTime = request.stableRunTime
        val job = request.job
        val deferred = request.deferred
        val startDefToCancel = request.startDefToCancel
        val startOperationIdToCancel = request.startOpIdToCancel
        val startJobToCancel = request.startJobToCancel
        // Completing the start's deferred before cancelling its job gives its joiners and its
        // cancellation catch the cancelled result.
        if (startDefToCancel != null && startOperationIdToCancel != null) {
            startDefToCancel.complete(
                VpnOperationResult(
                    operationId = startOperationIdToCancel,
                    operation = "start",
                    state = "stopped",
                    success = false,
                    errorCode = "VPN_OPERATION_CANCELLED",
                    runTime = 0L,
                )
            )
        }
        // Cancels the superseded start's work; its awaitStart then returns the cancelled result
        // completed just above.
        startJobToCancel?.cancel()
        val result = try {
            withContext(job) { timedStopVpnOperation(this@VpnManager, opId, lastStableState, stableRunTime) }
        } catch (e: TimeoutCancellationException) {
            stopResult(opId, lastStableState, stableRunTime, "VPN_OPERATION_TIMEOUT")
        } catch (e: CancellationException) {
            // Returns a result already placed in deferred if there is one; otherwise reports
            // cancellation with the pre-stop state.
            if (deferred.isCompleted) deferred.getCompleted()
            else stopResult(opId, lastStableState, stableRunTime, "VPN_OPERATION_CANCELLED")
        } catch (e: Throwable) {
            stopResult(opId, lastStableState, stableRunTime, "VPN_STOP_FAILED")
        } finally {
            job.cancel()
        }
        synchronized(lock) {
            if (
                operationCount == generation &&
                stopOperationId == opId &&
                state.value == VpnState.STOPPING
            ) {
                if (result.success) {
                    runTime = 0L
                    state.value = VpnState.STOPPED
                } else {
                    // A failed stop restores the pre-stop state, keeping run time only if that was
                    // RUNNING: a stop from RUNNING with 120 restores RUNNING and 120, one from
                    // STARTING restores STOPPED and 0.
                    runTime = if (lastStableState != VpnState.RUNNING) {
                        0L
                    } else {
                        stableRunTime
                    }
                    state.value = lastStableState
                }
            }
            if (stopJob === job) stopJob = null
            if (stopDeferred === deferred) stopDeferred = null
            if (stopOperationId == opId) stopOperationId = null
        }
        // Callers that joined through stopDeferred in stop receive this same result.
        deferred.complete(result)
        return result
    }

    /**
     * Sets run time and state together: any positive value means RUNNING, zero or negative means
     * STOPPED. It changes neither the generation nor the operation ids, so a pending await whose
     * state check then fails leaves the state alone.
     */
    fun setRunTime(runTimeUpdate: Long) {
        synchronized(lock) {
            runTime = runTimeUpdate
            state.value = if (runTimeUpdate > 0) VpnState.RUNNING else VpnState.STOPPED
        }
    }

    /**
     * The decision is taken under lock from the current state and acted on after release, since
     * awaiting cannot happen inside synchronized.
     */
    suspend fun stop(): VpnOperationResult {
        val action = synchronized(lock) {
            when (state.value) {
                VpnState.STOPPING -> {
                    // A second stop during a stop joins the running stop instead of starting
                    // another.
                    val existingDeferred = stopDeferred
                    if (existingDeferred != null) {
                        ToggleAction.JoinResult(existingDeferred)
                    } else {
                        // No stop handle to join: report busy with the state the stop began from,
                        // as recorded in fallbackState.
                        val snapshotState = fallbackState
                        val snapshotRunTime = if (fallbackState == VpnState.RUNNING) fallbackRunTime else 0L
                        ToggleAction.ImmediateResult(
                            VpnOperationResult(
                                operationId = UUID.randomUUID().toString(),
                                operation = "stop",
                                state = snapshotState.name.lowercase(),
                                success = false,
                                errorCode = "VPN_OPERATION_BUSY",
                                runTime = snapshotRunTime,
                            )
                        )
                    }
                }
                // Already stopped: succeeds at once, reusing the current stop id if one is still
                // set.
                VpnState.STOPPED -> {
                    ToggleAction.ImmediateResult(
                        VpnOperationResult(
                            operationId = stopOperationId ?: UUID.randomUUID().toString(),
                            operation = "stop",
                            state = "stopped",
                            success = true,
                            errorCode = null,
                            runTime = 0L,
                        )
                    )
                }
                VpnState.STARTING -> {
                    // Bumping the generation makes the pending start stale, so awaitStart will not
                    // apply its result.
                    operationCount += 1
                    val opId = UUID.randomUUID().toString()
                    // A child of scope's job, so cancelling scope also cancels this stop.
                    val job = Job(scope.coroutineContext[Job])
                    val deferred = CompletableDeferred<VpnOperationResult>()
                    val startDefToCancelLocal = startDeferred
                    val startOpIdToCancelLocal = startOperationId
                    val startJobToCancelLocal = startJob
                    // Claiming the start here means awaitStart's catch and stale-success paths
                    // will not launch cleanup for it.
                    startHandled?.compareAndSet(false, true)
                    startDeferred = null
                    startJob = null
                    startOperationId = null
                    startHandled = null
                    stopOperationId = opId
                    stopJob = job
                    stopDeferred = deferred
                    // Nothing stable ran before the start, so a failed stop falls back to STOPPED
                    // with zero run time.
                    fallbackState = VpnState.STOPPED
                    fallbackRunTime = 0L
                    state.value = VpnState.STOPPING
                    ToggleAction.LaunchState(
                        opId, operationCount, job, deferred,
                        lastStableState = VpnState.STOPPED,
                        stableRunTime = 0L,
                        startDefToCancel = startDefToCancelLocal,
                        startOpIdToCancel = startOpIdToCancelLocal,
                        startJobToCancel = startJobToCancelLocal,
                    )
                }
                VpnState.RUNNING -> {
                    operationCount += 1
                    val opId = UUID.randomUUID().toString()
                    val job = Job(scope.coroutineContext[Job])
                    val deferred = CompletableDeferred<VpnOperationResult>()
                    // The run time before stopping is kept so a failed stop can restore it.
                    val snapshotRunTime = runTime
                    stopOperationId = opId
                    stopJob = job
                    stopDeferred = deferred
                    fallbackState = VpnState.RUNNING
                    fallbackRunTime = snapshotRunTime
                    state.value = VpnState.STOPPING
                    ToggleAction.LaunchState(
                        opId, operationCount, job, deferred,
                        lastStableState = VpnState.RUNNING,
                        stableRunTime = snapshotRunTime,
                        startDefToCancel = null,
                        startOpIdToCancel = null,
                        startJobToCancel = null,
                    )
                }
            }
        }
        // Outside the lock: join, return or run the stop chosen above.
        return when (action) {
            is ToggleAction.JoinResult -> action.deferred.await()
            is ToggleAction.ImmediateResult -> action.result
            is ToggleAction.LaunchState -> awaitStop(action)
        }
    }
}
