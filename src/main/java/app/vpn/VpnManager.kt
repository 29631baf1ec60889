package app.vpn

import androidx.lifecycle.E_2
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

/**
 * Owns the VPN start/stop state machine. Every state change happens under `lock`, and suspending
 * work runs outside it.
 */
class VpnManager(private val lifecycleOwner: E_2) {
    sealed interface ToggleAction {
        data class JoinResult(val deferred: CompletableDeferred<VpnOperationResult>) : ToggleAction
        data class ImmediateResult2(val result: VpnOperationResult) : ToggleAction
        data class LaunchState(
            val opId: String,
            val generation: Long,
            val job: Job,
            val deferred: CompletableDeferred<VpnOperationResult>,
            val lastStableState: VpnMode,
            val stableRunTime: Long,
            val startDefToCancel: CompletableDeferred<VpnOperationResult>?,
            val startOpIdToCancel: String?,
            val startJobToCancel: Job?,
        ) : ToggleAction
    }

    private val timeoutMillis = 15000L
    private val scope = CoroutineScope(Dispatchers.Default)
    private val lock = Any()
    private val _state = MutableStateFlow(VpnMode.STOPPED)
    /**
     * Stable state recorded when a stop begins. The busy reply in `toggle` reports it.
     */
    private var state = VpnMode.STOPPED
    private var runTime = 0L
    private var lastRunTime = 0L
    /**
     * Generation counter, bumped by each stop that `toggle` launches. `awaitStart` and `awaitStop`
     * apply their result only while their generation is still current.
     */
    private var operationCount = 0L
    private var startOperationId: String? = null
    private var stopOperationId: String? = null
    private var startJob: Job? = null
    private var stopJob: Job? = null
    private var startDeferred: CompletableDeferred<VpnOperationResult>? = null
    private var stopDeferred: CompletableDeferred<VpnOperationResult>? = null
    /**
     * Flag shared with the current start. Whichever side claims it first (start failure, stale
     * success, or a stop that supersedes it) owns the VPN teardown, so cleanup is claimed at most
     * once.
     */
    private var startCancelled: AtomicBoolean? = null
    private fun stopResult(
        operationId: String,
        lastStableState: VpnMode,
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
    private fun launchCleanup() {
        scope.launch { stopVpnAndAppService() }
    }

    suspend fun awaitStart(request: StartRequest): VpnOperationResult {
        val opId = request.opId
        val generation = request.generation
        val job = request.job
        val deferred = request.deferred
        val started = request.started
        val vpnAttempted = Ref.BooleanRef()
        // TimeoutCancellationException is a CancellationException, so its catch must stay first or
        // timeouts would be reported as cancellations.
        val result = try {
            withContext(job) { delayedStartVpn(opId, vpnAttempted) }
        } catch (e: TimeoutCancellationException) {
            // Cleanup runs only if the start got far enough to set `vpnAttempted` and no stop has
            // already claimed the teardown.
            if (vpnAttempted.element && started.compareAndSet(false, true)) {
                launchCleanup()
            }
            VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_OPERATION_TIMEOUT", runTime = 0L)
        } catch (e: CancellationException) {
            if (vpnAttempted.element && started.compareAndSet(false, true)) {
                launchCleanup()
            }
            // A superseding stop completes this deferred before cancelling the job. Reusing that
            // value gives every waiter the same result.
            if (deferred.isCompleted) deferred.getCompleted()
            else VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_OPERATION_CANCELLED", runTime = 0L)
        } catch (e: Throwable) {
            if (vpnAttempted.element && started.compareAndSet(false, true)) {
                launchCleanup()
            }
            VpnOperationResult(operationId = opId, operation = "start", state = "stopped", success = false, errorCode = "VPN_START_FAILED", runTime = 0L)
        } finally {
            // Completes the per-operation job so it does not stay active as a child of `scope`.
            job.cancel()
        }
        synchronized(lock) {
            // The result applies only if no newer toggle bumped the generation or replaced this
            // start. Otherwise it is stale.
            if (
                operationCount == generation &&
                startOperationId == opId &&
                _state.value == VpnMode.STARTING
            ) {
                if (result.success && result.runTime > 0) {
                    runTime = result.runTime
                    _state.value = VpnMode.RUNNING
                } else {
                    _state.value = VpnMode.STOPPED
                }
            } else if (result.success && result.runTime > 0 && started.compareAndSet(false, true)) {
                launchCleanup()
            }
            // Identity checks stop this finished operation from clearing fields that a newer
            // operation already set.
            if (startJob === job) startJob = null
            if (startDeferred === deferred) startDeferred = null
            if (startOperationId == opId) startOperationId = null
            if (startCancelled === started) startCancelled = null
        }
        // Called outside the lock. `complete` does nothing if a stop already completed this
        // deferred.
        deferred.complete(result)
        if (result.success && result.state == "running") {
            scope.launch { startAppServiceAfterVpnReady() }
        }
        return result
    }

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
        // The superseded start's waiters get a cancelled result before its job is cancelled, so
        // `awaitStart` returns this same value.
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
        startJobToCancel?.cancel()
        val result = try {
            withContext(job) { delayedStopVpn(opId, lastStableState, stableRunTime) }
        } catch (e: TimeoutCancellationException) {
            stopResult(opId, lastStableState, stableRunTime, "VPN_OPERATION_TIMEOUT")
        } catch (e: CancellationException) {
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
                _state.value == VpnMode.STOPPING
            ) {
                if (result.success) {
                    runTime = 0L
                    _state.value = VpnMode.STOPPED
                } else {
                    runTime = if (lastStableState != VpnMode.RUNNING) {
                        0L
                    } else {
                        stableRunTime
                    }
                    _state.value = lastStableState
                }
            }
            if (stopJob === job) stopJob = null
            if (stopDeferred === deferred) stopDeferred = null
            if (stopOperationId == opId) stopOperationId = null
        }
        deferred.complete(result)
        return result
    }

    fun setRunTime(runTimeUpdate: Long) {
        synchronized(lock) {
            runTime = runTimeUpdate
            // Any positive value means RUNNING, and zero or negative means STOPPED. This overrides
            // an in-flight state without bumping the generation.
            _state.value = if (runTimeUpdate > 0) VpnMode.RUNNING else VpnMode.STOPPED
        }
    }

    suspend fun toggle(): VpnOperationResult {
        // The action is chosen under the lock but awaited outside it, because `synchronized`
        // blocks cannot suspend.
        val action = synchronized(lock) {
            when (_state.value) {
                VpnMode.STOPPING -> {
                    // A second toggle during a stop joins the running stop instead of starting
                    // another.
                    val existingDeferred = stopDeferred
                    if (existingDeferred != null) {
                        ToggleAction.JoinResult(existingDeferred)
                    } else {
                        val snapshotState = state
                        val snapshotRunTime = if (state == VpnMode.RUNNING) lastRunTime else 0L
                        ToggleAction.ImmediateResult2(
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
                VpnMode.STOPPED -> {
                    ToggleAction.ImmediateResult2(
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
                VpnMode.STARTING -> {
                    operationCount += 1
                    val opId = UUID.randomUUID().toString()
                    // Child of the scope's job, so it is cancelled with the scope and separately
                    // through `job.cancel()`.
                    val job = Job(scope.coroutineContext[Job])
                    val deferred = CompletableDeferred<VpnOperationResult>()
                    val startDefToCancelLocal = startDeferred
                    val startOpIdToCancelLocal = startOperationId
                    val startJobToCancelLocal = startJob
                    // Claims the start's teardown flag, so `awaitStart` will not launch its own
                    // cleanup. The stop handles shutdown.
                    startCancelled?.compareAndSet(false, true)
                    startDeferred = null
                    startJob = null
                    startOperationId = null
                    startCancelled = null
                    stopOperationId = opId
                    stopJob = job
                    stopDeferred = deferred
                    state = VpnMode.STOPPED
                    lastRunTime = 0L
                    _state.value = VpnMode.STOPPING
                    ToggleAction.LaunchState(
                        opId, operationCount, job, deferred,
                        lastStableState = VpnMode.STOPPED,
                        stableRunTime = 0L,
                        startDefToCancel = startDefToCancelLocal,
                        startOpIdToCancel = startOpIdToCancelLocal,
                        startJobToCancel = startJobToCancelLocal,
                    )
                }
                VpnMode.RUNNING -> {
                    operationCount += 1
                    val opId = UUID.randomUUID().toString()
                    val job = Job(scope.coroutineContext[Job])
                    val deferred = CompletableDeferred<VpnOperationResult>()
                    // Snapshot taken so a failed stop can restore the run time.
                    val snapshotRunTime = runTime
                    stopOperationId = opId
                    stopJob = job
                    stopDeferred = deferred
                    state = VpnMode.RUNNING
                    lastRunTime = snapshotRunTime
                    _state.value = VpnMode.STOPPING
                    ToggleAction.LaunchState(
                        opId, operationCount, job, deferred,
                        lastStableState = VpnMode.RUNNING,
                        stableRunTime = snapshotRunTime,
                        startDefToCancel = null,
                        startOpIdToCancel = null,
                        startJobToCancel = null,
                    )
                }
            }
        }
        return when (action) {
            is ToggleAction.JoinResult -> action.deferred.await()
            is ToggleAction.ImmediateResult2 -> action.result
            is ToggleAction.LaunchState -> awaitStop(action)
        }
    }
}
