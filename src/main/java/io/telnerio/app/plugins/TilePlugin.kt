package io.telnerio.app.plugins

import app.vpn.MethodChannelCallback
import io.flutter.plugin.common.MethodCall

/**
 * Tells Dart that the tile asked to start or to stop the VPN.
 */
class TilePlugin : Plugin("tile") {
    override suspend fun handle(call: MethodCall, result: PendingResultGate) = result.notImplemented()

    fun handleStart() = invokeDart("start", null, MethodChannelCallback("start"))

    fun handleStop() = invokeDart("stop", null, MethodChannelCallback("stop"))
}
