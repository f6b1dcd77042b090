/*
 * Checks the bluetooth_printer channel against Robolectric's Bluetooth shadows. Each test builds a
 * fresh MainActivity with BLUETOOTH_CONNECT already granted, pairs devices through pairBluetooth
 * and sends calls with the call helper, which waits for the reply. A print is checked by the bytes
 * that land in the paired device's shadow socket, and a failure by the reply's error code.
 */
package com.garsavan.smart_queue_hqms

import android.Manifest
import android.bluetooth.BluetoothSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothReceiptPrinterTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Granted up front so calls reach the printer code rather than waiting on a permission
        // request, which MainActivityTest shows they otherwise do.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun print(address: String?) =
        activity.call("bluetooth_printer", "print", mapOf("address" to address, "bytes" to "Ticket A-042\n".toByteArray()))

    /**
     * Re-pairs only Kitchen, which replaces any earlier bonded set, and returns that device's
     * socket.
     */
    private fun socket(): BluetoothSocket =
        pairBluetooth("00:11:22:33:44:55" to "Kitchen").bondedDevices.first().createRfcommSocketToServiceRecord(UUID.randomUUID())

    @Test
    fun listsPairedPrintersByLabel() {
        pairBluetooth("00:11:22:33:44:55" to "Kitchen", "66:77:88:99:AA:BB" to "Desk")
        // Kitchen is paired first yet Desk is expected first, so the reply's order is part of the
        // check.
        assertEquals(listOf(mapOf("address" to "66:77:88:99:AA:BB", "label" to "Desk"), mapOf("address" to "00:11:22:33:44:55", "label" to "Kitchen")),
            activity.call("bluetooth_printer", "list").value)
    }

    @Test
    fun printsToPairedPrinter() {
        val socket = socket()
        val reply = print("00:11:22:33:44:55")
        assertEquals(null, reply.code)
        assertArrayEquals("Ticket A-042\n".toByteArray(), shadowOf(socket).outputStreamSink.readBytes())
    }

    @Test
    fun refusesWhatCannotPrint() {
        pairBluetooth("00:11:22:33:44:55" to "Kitchen")
        assertEquals("INVALID_PRINTER", print(null).code)
        assertEquals("BLUETOOTH_NOT_PAIRED", print("66:77:88:99:AA:BB").code)
        socket().close() // the shadow socket's connect fails once it is closed
        assertEquals("BLUETOOTH_UNREACHABLE", print("00:11:22:33:44:55").code)
        pairBluetooth().disable()
        assertEquals("BLUETOOTH_DISABLED", activity.call("bluetooth_printer", "list").code)
    }
}
