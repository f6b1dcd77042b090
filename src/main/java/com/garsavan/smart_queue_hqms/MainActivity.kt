/*
 * Runs the Flutter UI and keeps the screen on. When the engine is configured, it connects one
 * method channel to UsbReceiptPrinter and another to BluetoothReceiptPrinter. Permission results
 * carrying the Bluetooth request code are passed to the Bluetooth printer. Engine cleanup detaches
 * both handlers and closes both printers.
 */
package com.garsavan.smart_queue_hqms

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var printer: UsbReceiptPrinter? = null
    private var printerChannel: MethodChannel? = null
    private var bluetoothPrinter: BluetoothReceiptPrinter? = null
    private var bluetoothChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Package names ending in ".tv" get no handler on either channel. The printer fields then
        // stay null, so permission results and cleanup do nothing.
        if (packageName.endsWith(".tv")) return
        val usbPrinter = UsbReceiptPrinter(this).also { printer = it }
        printerChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.garsavan.smart_queue_hqms/usb_printer"
        ).also { channel -> channel.setMethodCallHandler(usbPrinter) }

        // Keeping this instance in bluetoothPrinter lets onRequestPermissionsResult reach it.
        val bluetooth = BluetoothReceiptPrinter(this).also { bluetoothPrinter = it }
        bluetoothChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.garsavan.smart_queue_hqms/bluetooth_printer"
        ).also { channel -> channel.setMethodCallHandler(bluetooth) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BluetoothReceiptPrinter.PERMISSION_REQUEST) {
            // Counts as granted only when at least one result arrived and all of them are granted.
            // An empty array, such as from an interrupted request, counts as denial, which still
            // replies to the parked call.
            bluetoothPrinter?.onPermissionResult(grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            })
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Handlers are detached before close so that no new call reaches a closing printer.
        // Clearing the fields lets a later configure build fresh instances.
        printerChannel?.setMethodCallHandler(null)
        printer?.close()
        printer = null
        printerChannel = null
        bluetoothChannel?.setMethodCallHandler(null)
        bluetoothPrinter?.close()
        bluetoothPrinter = null
        bluetoothChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
