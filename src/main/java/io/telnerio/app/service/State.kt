package io.telnerio.app.service

import io.telnerio.app.service.models.NotificationParams
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The service side's state: the VPN's run time, the running IBaseService, and what the app sent.
 */
object State {
    @Volatile
    private var time = 0L

    @Volatile
    var runningService: IBaseService? = null

    @Volatile
    var enabled = false

    @Volatile
    var crashlytics = false

    val notificationParams = MutableStateFlow(NotificationParams("Security", ""))

    fun setRunTime(runTime: Long) {
        time = runTime
    }

    fun getRunTime(): Long = time
}
