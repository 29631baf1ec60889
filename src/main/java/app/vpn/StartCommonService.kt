/*
 * Starts CommonService on the main dispatcher, and runCatching swallows any failure, including a
 * null application.
 */
package app.vpn

import android.content.Intent
import android.os.Build
import app.bind.AppHelper
import io.telnerio.app.service.CommonService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VpnManager.startCommonService() {
    runCatching {
        withContext(Dispatchers.Main) {
            val context = AppHelper.app!!
            val intent = Intent(context, CommonService::class.java)
            // startForegroundService exists only from API 26, so older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else
                context.startService(intent)
        }
    }
}
