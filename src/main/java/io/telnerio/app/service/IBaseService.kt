package io.telnerio.app.service

/**
 * A service of the app's that the remote side can stop. Creating it registers it in State and
 * starts it; destroying it unregisters it.
 */
interface IBaseService {
    fun start()

    fun stop()

    fun handleCreate() {
        State.runningService = this
        start()
    }

    fun handleDestroy() {
        if (State.runningService === this) State.runningService = null
    }
}
