/*
 * Holds process-wide VPN state shared by two Flutter engines, a primary one and a background one,
 * plus a VpnManager state machine with the states STOPPED, STARTING, RUNNING and STOPPING.
 * startVpn, teardown and cancel read and change that state inside synchronized(vpnState.lock),
 * then complete or await deferred results after leaving the block. onStart bumps the generation
 * counter, notifies the tile plugin and, when there is no primary engine, calls initEngine.
 * initEngine and launchService take the coroutine mutex and switch to the main thread. Every
 * plugin lookup checks the primary engine first, then the backup engine.
 */
package app.vpn

import android.content.Intent
import androidx.core.content.ContextCompat
import app.bind.AppHelper
import io.flutter.embedding.engine.FlutterEngine
import io.telnerio.app.plugins.AppPlugin
import io.telnerio.app.plugins.TilePlugin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import util.Counter
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal object VpnController {
    /**
     * When this is non-null, its plugins take priority over the backup engine's in every lookup.
     */
    var primaryEngine: FlutterEngine? = null
    /**
     * Created by setupPlugins; initEngine builds one only while this is null.
     */
    var backupEngine: FlutterEngine? = null
    /**
     * Coroutine lock for engine setup, service launch and the delayed stop check; it is separate
     * from the vpnState.lock monitor, which guards the state fields.
     */
    val mutex = Mutex()
    /**
     * Incremented on each onStart; delayedStopTask compares it with a captured value and skips a
     * stop once a newer start has happened.
     */
    val generation = Counter()
    val vpnState = VpnManager()

    /**
     * Returns null when neither engine exists or neither has an AppPlugin registered.
     */
    fun getAppPlugin(): AppPlugin? =
        primaryEngine?.plugins?.get(AppPlugin::class.java) as AppPlugin?
            ?: backupEngine?.plugins?.get(AppPlugin::class.java) as AppPlugin?

    suspend fun startVpn(): VpnOperationResult {
        // Decide under the lock whether to start, join a pending start or answer at once
        val result = synchronized(vpnState.lock) {
            when (vpnState.state.value) {
                VpnState.STOPPED -> {
                    // teardown also increments this counter, so the value copied into the
                    // StartRequest no longer matches once another operation intervenes.
                    vpnState.operationCount += 1
                    val requestId = UUID.randomUUID().toString()
                    // A child of the manager scope's job, so cancelling that scope cancels this
                    // start too; teardown also cancels it directly.
                    val job = Job(vpnState.scope.coroutineContext[Job])
                    val deferred = CompletableDeferred<VpnOperationResult>()
                    // Shared with teardown, which claims it with compareAndSet before launching
                    // cleanup.
                    val handled = AtomicBoolean(false)
                    vpnState.startOperationId = requestId
                    vpnState.startJob = job
                    vpnState.startDeferred = deferred
                    vpnState.startHandled = handled
                    // The state is switched while the lock is still held, so a second caller sees
                    // the stored deferred and joins it instead of starting a second time.
                    vpnState.state.value = VpnState.STARTING
                    StartRequest(requestId, vpnState.operationCount, job, deferred, handled)
                }
                VpnState.STARTING -> {
                    val pending = vpnState.startDeferred
                    if (pending != null) {
                        JoinDeferred(pending)
                    } else {
                        val requestId = UUID.randomUUID().toString()
                        Immediate(
                            VpnOperationResult(requestId, "start", "stopped", false, "VPN_OPERATION_BUSY", vpnState.runTime),
                        )
                    }
                }
                VpnState.RUNNING -> {
                    // Reuses the id of the start that brought the VPN up while it is still stored,
                    // so repeated start calls report that same id.
                    val requestId = vpnState.startOperationId ?: UUID.randomUUID().toString()
                    Immediate(VpnOperationResult(requestId, "start", "running", true, null, vpnState.runTime))
                }
                VpnState.STOPPING -> {
                    // Reports fallbackState, the state teardown restores if the stop is abandoned;
                    // for example, fallback RUNNING with fallbackRunTime 1200 gives "running" and
                    // 1200, and fallback STOPPED gives "stopped" and 0.
                    val status = vpnState.fallbackState.name.lowercase()
                    val elapsed = if (vpnState.fallbackState == VpnState.RUNNING) vpnState.fallbackRunTime else 0L
                    val requestId = UUID.randomUUID().toString()
                    Immediate(
                        VpnOperationResult(requestId, "start", status, false, "VPN_OPERATION_BUSY", elapsed),
                    )
                }
            }
        }
        // The awaits happen outside the synchronized block because Kotlin does not allow a
        // suspension point inside one.
        return when (result) {
            is Immediate        -> result.result
            is JoinDeferred     -> result.deferred.await()
            is StartRequest     -> vpnState.awaitStart(result)
            else                -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Leaves the stop to the tile plugin; it stops the state machine directly only when no engine
     * exists at all.
     */
    suspend fun stopVpn() {
        val plugin = primaryEngine?.plugins?.get(TilePlugin::class.java) as TilePlugin?
            ?: backupEngine?.plugins?.get(TilePlugin::class.java) as TilePlugin?
        plugin?.handleStop()

        if (primaryEngine == null && backupEngine == null) {
            vpnState.stop()
        }
    }

    /**
     * Settles any pending start or stop after the engine goes away. Under the lock it copies and
     * clears the pending fields and sets the final state. Outside the lock it completes the
     * waiters with VPN_ENGINE_DETACHED and cancels their jobs.
     */
    fun teardown() {
        var resultState = VpnState.STOPPED
        var startDeferred: CompletableDeferred<VpnOperationResult>? = null
        var startRequestId: String? = null
        var startJob: Job? = null
        var startHandled: AtomicBoolean? = null
        // Marks an abandoned start, which is the only case that can trigger cleanup below.
        var wasStarting = false
        var stopDeferred: CompletableDeferred<VpnOperationResult>? = null
        var stopRequestId: String? = null
        var stopJob: Job? = null
        var resultRunTime = 0L
        synchronized(vpnState.lock) {
            // Incremented even when nothing is pending, so every teardown counts as a new
            // operation.
            vpnState.operationCount += 1
            when (vpnState.state.value) {
                // A pending start drops back to STOPPED with a run time of zero.
                VpnState.STARTING -> {
                    startDeferred = vpnState.startDeferred
                    startRequestId = vpnState.startOperationId
                    startJob = vpnState.startJob
                    startHandled = vpnState.startHandled
                    vpnState.startJob = null
                    vpnState.startDeferred = null
                    vpnState.startOperationId = null
                    vpnState.startHandled = null
                    vpnState.state.value = resultState
                    vpnState.runTime = 0L
                    wasStarting = true
                }
                // A pending stop is rolled back; for example, fallback RUNNING with
                // fallbackRunTime 5000 restores RUNNING with runTime 5000, and fallback STOPPED
                // gives runTime 0.
                VpnState.STOPPING -> {
                    stopDeferred = vpnState.stopDeferred
                    stopRequestId = vpnState.stopOperationId
                    stopJob = vpnState.stopJob
                    resultState = vpnState.fallbackState
                    resultRunTime = vpnState.fallbackRunTime
                    vpnState.stopJob = null
                    vpnState.stopDeferred = null
                    vpnState.stopOperationId = null
                    vpnState.state.value = resultState
                    vpnState.runTime = if (resultState == VpnState.RUNNING) resultRunTime else 0L
                }
                else -> Unit
            }
        }
        // Deferreds are completed and jobs cancelled only after the synchronized block ends, so
        // any work they trigger runs outside the locked region.
        if (startDeferred != null && startRequestId != null) {
            startDeferred.complete(
                VpnOperationResult(startRequestId, "start", "stopped", false, "VPN_ENGINE_DETACHED", 0L),
            )
        }
        // The deferred is completed before the job is cancelled, so it already holds the detached
        // result by the time the cancellation happens.
        startJob?.cancel()
        if (stopDeferred != null && stopRequestId != null) {
            stopDeferred.complete(
                VpnOperationResult(
                    stopRequestId,
                    "stop",
                    resultState.name.lowercase(),
                    false,
                    "VPN_ENGINE_DETACHED",
                    if (resultState == VpnState.RUNNING) resultRunTime else 0L,
                ),
            )
        }
        stopJob?.cancel()
        // compareAndSet makes launchCleanup run at most once, even if another holder of the flag
        // races this call.
        if (wasStarting && startHandled != null && startHandled.compareAndSet(false, true)) {
            vpnState.launchCleanup()
        }
    }

    /**
     * Takes a snapshot of the state and run time under the lock and answers without holding it;
     * only a pending start is acted on, by delegating to vpnState.stop().
     */
    suspend fun cancel(): VpnOperationResult {
        val (state, runTime) = synchronized(vpnState.lock) {
            vpnState.state.value to vpnState.runTime
        }
        return when (state) {
            VpnState.STOPPED -> VpnOperationResult(UUID.randomUUID().toString(), "cancel", "stopped", true, null, 0L)
            VpnState.STARTING -> vpnState.stop()
            VpnState.RUNNING -> VpnOperationResult(UUID.randomUUID().toString(), "cancel", "running", true, null, runTime)
            // Cancel does not interrupt a stop in progress; it reports busy with the fallback
            // status, the same way startVpn does.
            VpnState.STOPPING -> {
                val status = vpnState.fallbackState.name.lowercase()
                val elapsed = if (vpnState.fallbackState == VpnState.RUNNING) vpnState.fallbackRunTime else 0L
                VpnOperationResult(UUID.randomUUID().toString(), "cancel", status, false, "VPN_OPERATION_BUSY", elapsed)
            }
        }
    }

    internal suspend fun onStart() {
        // Incremented first, so a delayedStopTask that captured the earlier value skips its stop.
        generation.value.incrementAndGet()

        // Notify the tile plugin, if one is registered
        val plugin = primaryEngine?.plugins?.get(TilePlugin::class.java) as TilePlugin?
            ?: backupEngine?.plugins?.get(TilePlugin::class.java) as TilePlugin?
        plugin?.handleStart()

        // Without a primary engine, bring up the background engine
        if (primaryEngine == null) {
            // initEngine checks again under the mutex and does nothing when a backup engine exists
            // or the state is STARTING or RUNNING.
            initEngine()
        }
    }

    /**
     * Calls start on the service client's scope before asking it for the runtime, then copies that
     * runtime into the state manager.
     */
    internal suspend fun syncClock() {
        VpnServiceClient.scope.start()
        vpnState.setRunTime(VpnServiceClient.getRuntime())
    }

    internal suspend fun initEngine() {
        mutex.withLock {
            if (backupEngine == null
                && vpnState.state.value != VpnState.STARTING
                && vpnState.state.value != VpnState.RUNNING
            ) {
                // Setup runs on the main thread while the mutex is held, so two overlapping
                // initEngine calls cannot both create an engine.
                withContext(Dispatchers.Main) {
                    setupPlugins()
                }
            }
        }
    }

    /**
     * Starts ServiceMain as a foreground service on the main thread; runCatching keeps any
     * exception from startForegroundService from reaching the caller.
     */
    internal suspend fun launchService() {
        mutex.withLock {
            withContext(Dispatchers.Main) {
                runCatching {
                    ContextCompat.startForegroundService(
                        AppHelper.app!!,
                        Intent(AppHelper.app!!, ServiceMain::class.java),
                    )
                }
            }
        }
    }
}
