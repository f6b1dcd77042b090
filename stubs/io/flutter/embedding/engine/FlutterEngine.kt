// Stand-in for Flutter's engine (a host program no registry here serves): the engine only holds
// the messenger through which the Dart side reaches the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context here, unlike Flutter's FlutterEngine, whose constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
