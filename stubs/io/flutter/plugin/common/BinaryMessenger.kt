// Stand-in for Flutter's engine (a host program no registry here serves): no codec or threads.
// The channels' handlers are kept by name, and send() is the Dart side's part.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Sends [call] from the Dart side to [channel]; false when no handler is set there. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Flutter's BinaryMessenger.send returns nothing, so this Boolean exists only in the stub.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
