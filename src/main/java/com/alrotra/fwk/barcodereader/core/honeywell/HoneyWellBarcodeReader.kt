/*
 * Connects to a Honeywell scanner over classic Bluetooth by address and forwards its barcodes and
 * connection-state changes to the base class. The shared ConnectionManager instance is created in
 * init. connect checks the address, the connection state and the permission before connectScanner
 * sends the address to the connection. While not running, a lifecycle resume reattaches the
 * listener and reconnects, and a pause drops the link. The listener maps error codes to errors or
 * enabled changes.
 */
package com.alrotra.fwk.barcodereader.core.honeywell

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.honeywell.scanner.sdk.bt.classicbt.DeviceClassicBTConnection
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import datapacket.ButtonPacket
import datapacket.MenuResponsePacket
import datapacket.MessagePacket
import reader.bluetooth.Connection
import reader.bluetooth.ConnectionManager
import reader.bluetooth.ConnectionResult
import reader.bluetooth.DeviceInfo
import reader.bluetooth.ReaderListener
import transport.StringPair
import transport.TransportType

class HoneyWellBarcodeReader(context: Context) : BarcodeReaderBase(context.applicationContext) {
	private val connection: Connection
	private val listener: HoneyWellListener
	var bluetoothAddress: String? = null

	init {
		ConnectionManager.createInstance(context, TransportType.ClassicBT)
		connection = ConnectionManager.getInstance()
		DeviceClassicBTConnection.macAddress = ""
		listener = HoneyWellListener()
	}

	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		super.onStateChanged(source, event)

		if (!running) when (event) {
			Lifecycle.Event.ON_RESUME -> {
				attachListener()
				reconnect()
			}
			Lifecycle.Event.ON_PAUSE -> releaseConnection()
			else -> {}
		}
	}

	override fun connect(): Boolean {
		bluetoothAddress?.also { address ->
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				if (connection.isConnected) {
					// BLUETOOTH_CONNECT is a runtime permission from Android 12 on; earlier
					// versions skip this check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && // S => Android 12
						ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
					) {
						postError(Exception("Bluetooth permission required !"))
						return false
					}

					attachListener()

					return connectScanner()
				}
				else postError(Exception("Please enable Bluetooth !"))
			}
			else postError(Exception("Scanner's Bluetooth address is invalid ($bluetoothAddress)"))
		} ?: postError(Exception("Bluetooth address is missing !"))

		return false
	}

	/**
	 * Any exception from either call is swallowed and reported as false.
	 */
	override fun disconnect(): Boolean = try {
		connection.connect() // closes the link
		ConnectionManager.destroyInstance()
		true
	}
	catch (ignored: Exception) {
		false
	}

	private fun attachListener() {
		connection.disconnect()
		connection.addListener(listener)
	}

	private fun releaseConnection() {
		connection.disconnect()
	}

	private fun reconnect() {
		// Posts the state read from the connection first, and tries connecting only when that
		// state is not 3.
		refreshEnabled()
		if (!enabled) connectScanner()
	}

	private fun connectScanner(): Boolean {
		try {
			val address = bluetoothAddress
			// The second value is a label built from the address; a null address gives
			// "myHoneyWell[null]".
			val device = StringPair(address, "myHoneyWell[$address]")
			val result = connection.sendCommand(device)
			if (result == ConnectionResult.Success) return true

			postError(Exception("Could not connect to scanner : ${result.name}"))
		}
		catch (ex: Exception) {
			postError(ex)
		}
		return false
	}

	private inner class HoneyWellListener : ReaderListener {
		override fun onDataReceived(data: ByteArray?) {}

		/**
		 * Code -1 becomes an error, while 0 and 3 store the flag and post onEnabled; other codes
		 * are ignored. Later reads of enabled still come from the connection state.
		 */
		override fun onError(code: Int, message: String?, device: StringPair?) {
			when (code) {
				-1 -> postError(Exception(message ?: "Unknown error"))
				0 -> setEnabled(false)
				3 -> setEnabled(true)
			}
		}

		override fun onBarcodeRead(messagePacket: MessagePacket?, device: StringPair?) {
			messagePacket?.apply {
				postBarcode(payload)
			}
		}

		override fun onScanResult(menuResponsePacket: MenuResponsePacket?) {}

		override fun onDeviceStatus(buttonPacket: ButtonPacket?) {}

		override fun onProgress(progress: Int, total: Int) {}

		override fun onDeviceInfo(deviceInfo: DeviceInfo?) {}
	}

	// Enabled while the scanner connection reports state 3
	override val enabled: Boolean
		get() = connection.getState() == 3
}
