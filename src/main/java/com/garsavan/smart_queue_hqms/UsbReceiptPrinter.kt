/*
 * Lists attached USB printers and sends raw byte jobs to one over a bulk OUT endpoint, answering a
 * Flutter method channel. A print call matches the device by vendor and product id, then either
 * sends at once if access is already granted or holds the job in pending while a system permission
 * request runs, with a 30-second timeout. Writes run on one background thread, and their outcome
 * is posted back to the main looper. Only one job may be pending or writing at a time. close
 * unregisters the receiver and stops the executor.
 */
package com.garsavan.smart_queue_hqms

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

import kotlin.math.min

class UsbReceiptPrinter(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * The interface to claim, and the bulk OUT endpoint on it that write transfers to.
     */
    private data class Port(val usbInterface: UsbInterface, val endpoint: UsbEndpoint)

    private data class Job(
        val device: UsbDevice,
        val port: Port,
        val bytes: ByteArray,
        val result: MethodChannel.Result,
    )

    private val manager = context.getSystemService(UsbManager::class.java)
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val permissionAction = "${context.packageName}.USB_PRINTER_PERMISSION"
    /**
     * pending and writing together make print reject any second job with USB_BUSY.
     */
    private var pending: Job? = null
    private var writing = false
    private var closed = false
    /**
     * finishPermission removes this callback, so it fails the job only when no broadcast answered
     * first.
     */
    private val permissionTimeout = Runnable { finishPermission(false) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != permissionAction) return
            // Broadcasts with no pending job are ignored, and the grant is read again from
            // UsbManager.
            val device = pending?.device ?: return
            finishPermission(manager?.hasPermission(device) == true)
        }
    }

    init {
        val filter = IntentFilter(permissionAction)
        // From Android 13 on, the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    /**
     * Returns the first bulk OUT endpoint on a printer-class interface, or on a vendor-specific
     * one when the names mention xprinter or XP-Q200 (ignoring case); null means the device is not
     * treated as a printer.
     */
    private fun printerPort(device: UsbDevice): Port? {
        val identity = listOfNotNull(device.manufacturerName, device.productName).joinToString(" ")
        val xprinter = identity.contains("xprinter", true) || identity.contains("XP-Q200", true)
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            // Class 7 is the standard USB printer class; Xprinter models also expose a vendor-specific (255) interface.
            val printerClass = usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            val xprinterClass = xprinter && usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
            if (!printerClass && !xprinterClass) continue
            for (j in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return Port(usbInterface, endpoint)
                }
            }
        }
        return null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "list" -> result.success(manager?.deviceList?.values.orEmpty().filter { printerPort(it) != null }.map {
                mapOf("path" to it.deviceName, "vendor" to it.vendorId, "product" to it.productId,
                    "label" to "${it.productName ?: "USB printer"} · ${it.vendorId.toString(16)}:${it.productId.toString(16)}")
            })
            "print" -> print(call, result)
            else -> result.notImplemented()
        }
    }

    private fun print(call: MethodCall, result: MethodChannel.Result) {
        // The busy check runs before the arguments are read.
        if (closed || pending != null || writing) return result.error("USB_BUSY", "The printer is busy.", null)
        val bytes = call.argument<ByteArray>("bytes")
        // Jobs must be from 1 to 262144 bytes.
        if (bytes == null || bytes.isEmpty() || bytes.size > 256 * 1024) return result.error("USB_INVALID_JOB", "Invalid print job.", null)
        val path = call.argument<String>("path")
        val vendor = call.argument<Int>("vendor")
        val product = call.argument<Int>("product")
        val usb = manager ?: return result.error("USB_UNAVAILABLE", "This device has no USB host support.", null)
        // Both vendor and product are required; path only breaks ties.
        val candidates = usb.deviceList.values.filter {
            vendor != null && it.vendorId == vendor && product != null && it.productId == product && printerPort(it) != null
        }
        // If two printers share the ids and neither has the given path, device is null and the
        // call reports USB_DISCONNECTED.
        val device = candidates.firstOrNull { it.deviceName == path } ?: candidates.singleOrNull()
        val port = device?.let(::printerPort)
            ?: return result.error("USB_DISCONNECTED", "Select the connected USB printer.", null)
        val job = Job(device, port, bytes, result)
        if (usb.hasPermission(device)) { send(job); return }
        // Without ask=true the caller gets an error instead of a system prompt.
        if (call.argument<Boolean>("ask") != true) {
            return result.error("USB_PERMISSION", "Allow access to this USB printer.", null)
        }
        // pending is set before the request, so the receiver or the timeout can find the job.
        pending = job
        main.postDelayed(permissionTimeout, 30_000)
        try {
            val intent = Intent(permissionAction).setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
        } catch (_: RuntimeException) { finishPermission(false) }
    }

    private fun finishPermission(granted: Boolean) {
        // Returning when nothing is pending means each job's result is answered once, even after a
        // late broadcast.
        val job = pending ?: return
        pending = null
        main.removeCallbacks(permissionTimeout)
        if (granted && !closed) send(job) else job.result.error("USB_PERMISSION", "USB access was not granted.", null)
    }

    private fun send(job: Job) {
        // writing is set before the task is queued, so a print arriving before the worker starts
        // is still rejected.
        writing = true
        executor.execute {
            val failure = write(job)
            // After close no reply is sent for a finished write.
            main.post {
                writing = false
                if (!closed) {
                    if (failure == null) job.result.success(null)
                    else job.result.error(failure, "Could not submit the USB print job.", null)
                }
            }
        }
    }

    private fun write(job: Job): String? {
        // started separates USB_UNAVAILABLE (nothing sent) from USB_UNCONFIRMED (possibly partly
        // printed).
        var started = false
        try {
            val usb = manager ?: return "USB_DISCONNECTED"
            val connection = usb.openDevice(job.device) ?: return "USB_DISCONNECTED"
            try {
                if (!connection.claimInterface(job.port.usbInterface, true)) return "USB_UNAVAILABLE"
                // One 12-second budget covers the whole job, and each chunk waits at most the
                // smaller of what remains and 3 seconds.
                val deadline = SystemClock.elapsedRealtime() + 12_000
                var offset = 0
                while (offset < job.bytes.size) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0) return "USB_UNCONFIRMED"
                    // A 10000-byte job fully accepted goes out as 4096, 4096 and 1808 bytes; a
                    // short send just advances offset by sent.
                    val length = min(4096, job.bytes.size - offset)
                    started = true
                    val sent = connection.bulkTransfer(
                        job.port.endpoint, job.bytes, offset, length, min(remaining, 3_000).toInt(),
                    )
                    if (sent <= 0) return "USB_UNCONFIRMED"
                    offset += sent
                }
                return null
            } finally { connection.close() }
        } catch (_: RuntimeException) { return if (started) "USB_UNCONFIRMED" else "USB_UNAVAILABLE" }
    }

    fun close() {
        // Setting closed first makes finishPermission fail the pending job and drops later write
        // results.
        closed = true
        finishPermission(false)
        context.unregisterReceiver(receiver)
        executor.shutdown()
    }
}
