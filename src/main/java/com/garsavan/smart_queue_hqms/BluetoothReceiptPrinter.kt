/*
 * Lists paired Bluetooth devices and sends receipt bytes to one of them, answering the Flutter
 * method calls "list" and "print". On Android 12 and later, onMethodCall first checks
 * BLUETOOTH_CONNECT. If that permission is missing, it parks the call in pending and asks the
 * activity for permission. The host activity must pass the outcome to onPermissionResult, which
 * then runs or rejects the call. execute does the Bluetooth work on a new thread, posts every
 * reply back through runOnUiThread and maps failures to string error codes. close rejects any call
 * that is still parked.
 */
package com.garsavan.smart_queue_hqms

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Prints receipts over Bluetooth SPP to printers already paired through
 * Android Settings, addressed by their MAC address.
 */
internal class BluetoothReceiptPrinter(
    private val activity: Activity
) : MethodChannel.MethodCallHandler {
    /**
     * Holds at most one call that is waiting for permission. A second call that arrives while this
     * is set is rejected, not queued.
     */
    private var pending: Pair<MethodCall, MethodChannel.Result>? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "list", "print" -> {
                // Below Android 12 (S) the runtime check is skipped and the call runs at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (pending != null) {
                        result.error(
                            "BLUETOOTH_PERMISSION",
                            "Bluetooth permission request is already open.",
                            null
                        )
                    } else {
                        pending = call to result
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                            PERMISSION_REQUEST
                        )
                    }
                } else {
                    execute(call, result)
                }
            }
            else -> result.notImplemented()
        }
    }

    fun onPermissionResult(granted: Boolean) {
        // Returns without replying when nothing is parked, for example after close has cleared it.
        // The field is cleared before replying so that a new request can start.
        val request = pending ?: return
        pending = null
        if (!granted) {
            request.second.error(
                "BLUETOOTH_PERMISSION",
                "Bluetooth permission was denied.",
                null
            )
            return
        }
        execute(request.first, request.second)
    }

    fun close() {
        // Gives the parked call an error reply so its caller is not left waiting, then forgets it.
        pending?.second?.error(
            "BLUETOOTH_CLOSED",
            "Bluetooth printer bridge closed.",
            null
        )
        pending = null
    }

    private fun pairedDevices(): Set<BluetoothDevice> {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw PrinterException(
                code = "BLUETOOTH_UNAVAILABLE",
                message = "Bluetooth is not available."
            )
        if (!adapter.isEnabled) {
            throw PrinterException("BLUETOOTH_DISABLED", "Bluetooth is disabled.")
        }
        // Only bonded devices are returned; no discovery happens. A null set is treated as no
        // devices.
        return adapter.bondedDevices ?: emptySet()
    }

    private fun execute(call: MethodCall, result: MethodChannel.Result) {
        // Each call gets its own thread because connect and write block. Replies go back through
        // runOnUiThread because channel results are delivered on the main thread.
        Thread {
            try {
                when (call.method) {
                    "list" -> {
                        // Sorted by name, or by address when the name is null. The label uses the
                        // same fallback, so an unnamed device is labelled with its address.
                        val printers = pairedDevices()
                            .sortedBy { device -> device.name ?: device.address }
                            .map { device ->
                                mapOf(
                                    "address" to device.address,
                                    "label" to (device.name ?: device.address)
                                )
                            }
                        activity.runOnUiThread { result.success(printers) }
                    }
                    "print" -> print(call, result)
                }
            } catch (error: PrinterException) {
                // PrinterException keeps its own code. A SecurityException, such as the permission
                // being revoked during the work, becomes BLUETOOTH_PERMISSION. Anything else
                // becomes BLUETOOTH_ERROR.
                activity.runOnUiThread {
                    result.error(error.code, error.message, null)
                }
            } catch (error: SecurityException) {
                activity.runOnUiThread {
                    result.error("BLUETOOTH_PERMISSION", error.message, null)
                }
            } catch (error: Throwable) {
                activity.runOnUiThread {
                    result.error("BLUETOOTH_ERROR", error.message, null)
                }
            }
        }.start()
    }

    private fun print(call: MethodCall, result: MethodChannel.Result) {
        // Both sides are uppercased, so "aa:bb:…" matches a device reporting "AA:BB:…".
        val address = call.argument<String>("address")?.uppercase()
            ?: throw PrinterException("INVALID_PRINTER", "Bluetooth address is required.")
        val bytes = call.argument<ByteArray>("bytes")
            ?: throw PrinterException("INVALID_PRINT_DATA", "Receipt bytes are required.")
        // Accepts 1 to 2,000,000 bytes inclusive.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
            throw PrinterException("INVALID_PRINT_DATA", "Receipt data size is invalid.")
        }
        val device = pairedDevices().firstOrNull { candidate ->
            candidate.address.uppercase() == address
        } ?: throw PrinterException(
            "BLUETOOTH_NOT_PAIRED",
            "Pair this printer in Android Settings first."
        )

        var socket: BluetoothSocket? = null
        var wroteBytes = false
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP)
            socket.connect()
            // Set after connect succeeds but before the write. A failure from here on becomes
            // BLUETOOTH_UNCONFIRMED, because some bytes may already have reached the printer.
            // Earlier failures become BLUETOOTH_UNREACHABLE.
            wroteBytes = true
            socket.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }
            activity.runOnUiThread { result.success(null) }
        } catch (error: Throwable) {
            val code = if (wroteBytes) "BLUETOOTH_UNCONFIRMED" else "BLUETOOTH_UNREACHABLE"
            // Uses the code itself as the message when the error has none.
            throw PrinterException(code, error.message ?: code)
        } finally {
            try {
                // socket is still null if creating it threw.
                socket?.close()
            } catch (_: Throwable) {
                // Closing an unreachable socket is safe to ignore.
            }
        }
    }

    private class PrinterException(
        val code: String,
        message: String
    ) : Exception(message)

    companion object {
        /**
         * MainActivity matches this request code to route the permission outcome back here.
         */
        const val PERMISSION_REQUEST = 49_112
        private const val MAX_BYTES = 2_000_000
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
