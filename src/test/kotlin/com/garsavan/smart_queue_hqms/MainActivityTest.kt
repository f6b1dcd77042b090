/*
 * Checks MainActivity around both printer channels: the flags and handlers set at start-up, the
 * wait for the Bluetooth permission, and what pending calls get when the activity is destroyed.
 * JUnit makes a new instance for each test, so each test gets its own activity, and the controller
 * is kept so a test can destroy it.
 */
package com.garsavan.smart_queue_hqms

import android.Manifest
import android.content.pm.PackageManager
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun startsWithScreenOnAndBothChannels() {
        assertEquals("com.garsavan.smart_queue_hqms", activity.packageName)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The call helper asserts that a handler exists, so notImplemented for an unknown method
        // shows that each channel is registered.
        assertEquals("notImplemented", activity.call("usb_printer", "scan").code)
        assertEquals("notImplemented", activity.call("bluetooth_printer", "scan").code)
    }

    @Test
    fun bluetoothCallWaitsForPermission() {
        pairBluetooth("00:11:22:33:44:55" to "Kitchen")
        // Sent before the permission is granted and left pending. The next call is expected to get
        // BLUETOOTH_PERMISSION while this one still waits.
        val granted = activity.call("bluetooth_printer", "list", wait = false)
        assertEquals("BLUETOOTH_PERMISSION", activity.call("bluetooth_printer", "list").code)
        assertEquals(49112, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(49112, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        await(granted)
        assertEquals(1, (granted.value as List<*>).size)

        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val denied = activity.call("bluetooth_printer", "list", wait = false)
        // The empty arrays stand for a request that ended without an answer. denied.code is read
        // without await, so the reply is expected by the time onRequestPermissionsResult returns.
        activity.onRequestPermissionsResult(49112, arrayOf(), intArrayOf())
        assertEquals("BLUETOOTH_PERMISSION", denied.code)
    }

    @Test
    fun shutDownDetachesBothChannels() {
        attachUsb(permission = false)
        val usb = activity.printUsb(byteArrayOf(1), ask = true, wait = false)
        val bluetooth = activity.call("bluetooth_printer", "list", wait = false)
        // Taken before destroy, because the stub FlutterActivity sets flutterEngine to null in
        // onDestroy.
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        controller.destroy()
        assertEquals("USB_PERMISSION", usb.code)
        assertEquals("BLUETOOTH_CLOSED", bluetooth.code)
        for (channel in listOf("usb_printer", "bluetooth_printer")) {
            // send returns false once no handler is set, so destroy must have cleared both
            // channels.
            assertFalse(messenger.send("com.garsavan.smart_queue_hqms/$channel", MethodCall("list", null), Reply()))
        }
    }
}
