// Stand-in for Flutter's BinaryMessenger: no binary codec, method calls pass as they are.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
