/*
 * Builds the binding to ServiceMain, logs failures and messages through AppHelper, and starts it
 * before returning.
 */
package app.vpn

import android.content.Intent
import app.bind.AppHelper
import app.bind.ServiceController

/**
 * The binding to ServiceMain, started.
 */
internal fun createController(): ServiceController {
    // The !! throws until Application.onCreate has set AppHelper.app.
    val app = AppHelper.app!!
    return ServiceController(
        Intent(app, ServiceMain::class.java),
        { AppHelper.logDebug("service binding failed: $it") },
        { AppHelper.logDebug(it) },
    ).apply { start() }
}
