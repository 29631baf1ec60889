/*
 * Stores the application in AppHelper.app before other code reads it.
 */
package io.telnerio.app

import app.bind.AppHelper

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        AppHelper.app = this
    }
}
