/*
 * Keeps the service in the foreground while the module is installed. onInstall collects
 * State.notificationParams and calls startForeground with a notification built from each value;
 * onUninstall cancels that collection and removes the notification.
 */
package io.telnerio.app.service.modules

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import io.telnerio.app.service.State
import io.telnerio.app.service.models.NotificationParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Keeps the service in the foreground with a notification that shows the current params.
 */
class NotificationModule(private val service: Service) : Module() {
    private var job: Job? = null

    private fun notification(params: NotificationParams): Notification {
        // From Android O a notification needs a channel; creating the same channel id again on
        // each rebuild does not add a second channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(service, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(params.title)
            .setContentText(params.content)
            .setOngoing(true)
            .build()
    }

    override fun onInstall() {
        // Undispatched, the current params are shown before onInstall returns; later ones follow.
        job = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            // A StateFlow emits its current value first and skips values equal to the last one, so
            // the notification is rebuilt only when the params change.
            State.notificationParams.collect { service.startForeground(NOTIFICATION_ID, notification(it)) }
        }
    }

    override fun onUninstall() {
        job?.cancel()
        job = null
        // STOP_FOREGROUND_REMOVE also takes the notification off the screen.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    private companion object {
        const val CHANNEL_ID = "vpn"
        const val NOTIFICATION_ID = 1
    }
}
