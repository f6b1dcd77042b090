/*
 * Checks the usb_printer channel while UsbPrinterConnection shadows USB connections. It covers
 * which attached devices are listed, how a print waits for permission and splits its bytes, and
 * which error code each bad job or failure gets.
 */
package com.garsavan.smart_queue_hqms

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnection::class])
class UsbReceiptPrinterTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The shadow's transfers and fail flag are shared across tests, so each test starts with
        // no transfers and a working connection.
        UsbPrinterConnection.transfers.clear()
        UsbPrinterConnection.fail = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun listsPrintersOnly() {
        attachUsb()
        attachUsb("/dev/bus/usb/001/003", interfaceClass = 3)
        attachUsb("/dev/bus/usb/001/004", interfaceClass = 255, maker = "Xprinter")
        attachUsb("/dev/bus/usb/001/005", interfaceClass = 255)
        val printers = activity.call("usb_printer", "list").value as List<*>
        // Of the four devices, only class 7 and the class 255 device whose maker is Xprinter are
        // expected in the list.
        assertEquals(setOf("/dev/bus/usb/001/002", "/dev/bus/usb/001/004"), printers.map { (it as Map<*, *>)["path"] }.toSet())
        // The label joins the product name with vendor and product in lowercase hex without
        // leading zeros, so 0x0fe6 and 0x811e give fe6:811e.
        assertEquals(mapOf("path" to "/dev/bus/usb/001/002", "vendor" to 0x0fe6, "product" to 0x811e, "label" to "Receipt · fe6:811e"),
            printers.first { (it as Map<*, *>)["path"] == "/dev/bus/usb/001/002" })
    }

    @Test
    fun printsInChunksAfterPermissionIsGranted() {
        attachUsb(permission = false)
        val bytes = ByteArray(10_000) { it.toByte() }
        val reply = activity.printUsb(bytes, ask = true, wait = false)
        // Grants the permission before the broadcast, so the waiting print finds it granted.
        attachUsb()
        activity.sendBroadcast(Intent("com.garsavan.smart_queue_hqms.USB_PRINTER_PERMISSION").setPackage(activity.packageName))
        await(reply)
        assertEquals(null, reply.code)
        // 10_000 bytes split into chunks of at most 4096 give 4096 + 4096 + 1808.
        assertEquals(listOf(4096, 4096, 1808), UsbPrinterConnection.transfers.map { it.size })
        assertArrayEquals(bytes, UsbPrinterConnection.transfers.reduce(ByteArray::plus))
    }

    @Test
    fun permissionWaitRefusesOthersAndTimesOut() {
        attachUsb(permission = false)
        assertEquals("USB_PERMISSION", activity.printUsb(byteArrayOf(1)).code)
        val waiting = activity.printUsb(byteArrayOf(1), ask = true, wait = false)
        assertEquals("USB_BUSY", activity.printUsb(byteArrayOf(2)).code)
        // Main-looper time moves 29 seconds with no reply. One more second then gives
        // USB_PERMISSION, so the wait ends after more than 29 seconds and by 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(waiting.done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("USB_PERMISSION", waiting.code)
    }

    @Test
    fun badJobsAndFailedTransfers() {
        // No device is attached yet, so the empty job is expected to be refused before any device
        // is looked up.
        assertEquals("USB_INVALID_JOB", activity.printUsb(ByteArray(0)).code)
        assertEquals("USB_DISCONNECTED", activity.printUsb(byteArrayOf(1)).code)
        attachUsb()
        UsbPrinterConnection.fail = true
        assertEquals("USB_UNCONFIRMED", activity.printUsb(byteArrayOf(1)).code)
    }
}
