/*
 * Holds a shared application reference, a fixed-tag debug logger and a coroutine scope on the
 * default dispatcher.
 */
package app.bind

import android.util.Log

import io.telnerio.app.Application

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers

object AppHelper : CoroutineScope {
    var app: Application? = null
    /**
     * Throws if app has not been assigned yet.
     */
    val packageName: String
        get() = app!!.packageName

    fun logDebug(message: String) {
        Log.d("[TELNERIO]", message)
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = CoroutineScope(Dispatchers.Default)
}
