/*
 * Holds the helpers the Robolectric tests share. Reply records how a channel call ended, call and
 * printUsb send calls as the Dart side would, and await runs the main looper until a reply
 * arrives. attachUsb and pairBluetooth set up devices in the shadows. UsbPrinterConnection plays
 * the printer end of a USB link and keeps its transfers in state that every instance shares.
 */
package com.garsavan.smart_queue_hqms

import android.bluetooth.BluetoothAdapter
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** What the Dart side gets back from one call. */
class Reply : MethodChannel.Result {
    /**
     * Every outcome sets this flag, and await polls it. value or code then tells which outcome it
     * was, and error messages and details are dropped.
     */
    var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
    override fun notImplemented() { code = "notImplemented"; done = true }
}

/** Sends [method] from the Dart side to [channel] (usb_printer or bluetooth_printer), then waits for the reply. */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null, wait: Boolean = true): Reply {
    val reply = Reply()
    val messenger = flutterEngine!!.dartExecutor.binaryMessenger
    assertTrue(messenger.send("com.garsavan.smart_queue_hqms/$channel", MethodCall(method, arguments), reply))
    // With wait false the reply may still be pending when it is returned, for tests that act
    // before it completes.
    if (wait) await(reply)
    return reply
}

/** Prints [bytes] on the USB printer that [attachUsb] attaches by default. */
fun MainActivity.printUsb(bytes: ByteArray, ask: Boolean = false, wait: Boolean = true) = call("usb_printer", "print",
    mapOf("path" to "/dev/bus/usb/001/002", "vendor" to 0x0fe6, "product" to 0x811e, "bytes" to bytes, "ask" to ask), wait)

fun await(reply: Reply) {
    val end = System.currentTimeMillis() + 5_000
    while (!reply.done && System.currentTimeMillis() < end) {
        // Runs the tasks posted to the main looper, then sleeps briefly so work on other threads
        // can move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    assertTrue("no reply", reply.done)
}

/** Attaches a USB device with one interface of [interfaceClass] holding a bulk OUT endpoint. */
fun attachUsb(
    path: String = "/dev/bus/usb/001/002",
    interfaceClass: Int = 7,
    maker: String = "Acme",
    permission: Boolean = true,
) {
    // Interface class 7 is the USB printer class. The tests pass 3 and 255 to attach devices that
    // are not printers, or may not be.
    val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0)
    // Address 0x01 has the direction bit clear, so this is endpoint 1, OUT, a bulk endpoint with
    // 64-byte packets.
    usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
    // Vendor 0x0fe6 and product 0x811e match what printUsb sends, so only the path tells devices
    // attached here apart.
    val device = UsbDevice.Builder(path, 0x0fe6, 0x811e, 0, 0, 0, maker, "Receipt", "1.0",
        arrayOf(configuration), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    // UsbReceiptPrinterTest attaches the same path again with permission true to grant the
    // permission partway through a test.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
        .addOrUpdateUsbDevice(device, permission)
}

/** Turns Bluetooth on with the given address-to-name printers paired. */
@Suppress("DEPRECATION")
fun pairBluetooth(vararg printers: Pair<String, String>): BluetoothAdapter {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    // Replaces the whole bonded set, so pairBluetooth() with no printers leaves none paired but
    // still turns the adapter on.
    shadowOf(adapter).setBondedDevices(printers.map { (address, name) ->
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    }.toSet())
    return adapter
}

/** The printer end of a USB connection: keeps each bulk transfer, or fails them all. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Android's bulkTransfer reports a failure with a negative value, and -1 is that value.
        if (fail) return -1
        transfers += buffer.copyOfRange(offset, offset + length)
        return length
    }

    companion object {
        /**
         * This companion state outlives each test and is shared by every connection, so tests
         * reset it before they use it.
         */
        val transfers = mutableListOf<ByteArray>()
        var fail = false
    }
}
