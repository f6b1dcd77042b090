/*
 * Runs both printer channels end to end and prints each step to standard output; the only checks
 * are the ones inside the call helper. The USB side needs the UsbPrinterConnection shadow to
 * capture bulk transfers. The Bluetooth side reads what arrives at the paired device's shadow
 * socket.
 */
package com.garsavan.smart_queue_hqms

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Starts the app as Android would, with one USB and one paired Bluetooth printer attached, and
 * plays the Dart side: lists both channels' printers and prints a receipt on each.
 * Run: mvn test -Dtest=PrinterExample [-Dreceipt="..."]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnection::class])
class PrinterExample {
    @Test
    fun printReceipts() {
        // The receipt property replaces the default text. Its byte count then sets how many bytes
        // the Bluetooth reader waits for.
        val receipt = System.getProperty("receipt", "SMART QUEUE\nTicket A-042\nCounter 3\n\n").toByteArray()
        attachUsb()
        val adapter = pairBluetooth("00:11:22:33:44:55" to "Counter printer")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        val usb = activity.call("usb_printer", "list").value as List<*>
        println("usb_printer list: $usb")
        val usbPrinter = usb.first() as Map<*, *>
        // Passes back the path, vendor and product from the list reply, so the printer chosen is
        // the one that was listed.
        val usbReply = activity.call("usb_printer", "print", mapOf("path" to usbPrinter["path"],
            "vendor" to usbPrinter["vendor"], "product" to usbPrinter["product"], "bytes" to receipt, "ask" to true))
        // Shows the error code if there is one, otherwise the success value.
        println("usb_printer print: ${usbReply.code ?: usbReply.value}")
        println("USB printer received:\n" + UsbPrinterConnection.transfers.reduce(ByteArray::plus).decodeToString())

        val bluetooth = activity.call("bluetooth_printer", "list").value as List<*>
        println("bluetooth_printer list: $bluetooth")
        val sink = shadowOf(adapter.bondedDevices.first().createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        var received = ByteArray(0)
        // Started before the print so that the read, which blocks until receipt.size bytes arrive,
        // runs beside the call on the main thread. The join below makes received visible here.
        val reader = thread { received = sink.readNBytes(receipt.size) }
        val bluetoothReply = activity.call("bluetooth_printer", "print",
            mapOf("address" to (bluetooth.first() as Map<*, *>)["address"], "bytes" to receipt))
        reader.join()
        println("bluetooth_printer print: ${bluetoothReply.code ?: bluetoothReply.value}")
        println("Bluetooth printer received:\n" + received.decodeToString())
        controller.destroy()
    }
}
