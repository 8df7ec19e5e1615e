/*
 * Drives a CipherLab scanner through its barcode service. connect fetches the scanner and
 * registers a receiver for the service-connected broadcast. That broadcast configures the scanner,
 * turns it on, attaches the result callback and marks the reader enabled. Lifecycle resume and
 * pause register and unregister the receiver and switch the scanner and callback on and off.
 * Decoded strings go through postBarcode, so callbacks run on the main thread.
 */
package com.alrotra.fwk.barcodereader.core.cipherlab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import barcode.BarcodeScanner
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import config.ScannerSettings
import x2.DataInsertMode
import x2.InputChannel
import x2.KeyCode
import x2.TriState
import remote.ScanResultListener

class CipherLabBarcodeReader(context: Context) : BarcodeReaderBase(context.applicationContext) {
	private var scanner: BarcodeScanner? = null
	private var receiverRegistered = false

	private val callback = object : ScanResultListener() {
		override fun onBarcodeData(s: String) {
			postBarcode(s)
		}

		override fun asBinder(): IBinder? = null
	}

	private val connectReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (intent.action == "com.cipherlab.barcodebaseapi.SERVICE_CONNECTED") {
				val settings = ScannerSettings()
				scanner?.initSettings(settings)
				settings.apply {
					// Only these fields are overwritten here; the rest of the object is whatever
					// initSettings left in it when applySettings sends it.
					inputChannel = InputChannel.None
					dataInsertMode = DataInsertMode.Disable
					keyCode = KeyCode.None
					primaryFlag = TriState.FALSE
					secondaryFlag = TriState.FALSE
				}
				scanner?.applySettings(settings)
				scanner?.setEnabled(true)
				scanner?.setListener(callback)
				// Stores the flag and posts onEnabled(true) to the current callback, which also
				// lets startScanner and stopScanner act on later resumes and pauses.
				setEnabled(true)
			}
		}
	}

	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		super.onStateChanged(source, event)

		when (event) {
			Lifecycle.Event.ON_RESUME -> startScanner()
			Lifecycle.Event.ON_PAUSE -> stopScanner()
			else -> {}
		}
	}

	override fun connect(): Boolean {
		scanner = BarcodeScanner.getInstance(context)
		startScanner()
		return true
	}

	override fun disconnect(): Boolean {
		stopScanner()
		scanner?.close()
		return true
	}

	private fun startScanner() {
		val filter = IntentFilter()
		filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")
		context.registerReceiver(connectReceiver, filter, Context.RECEIVER_EXPORTED)
		receiverRegistered = true
		// Once a broadcast has enabled the reader, a resume turns the scanner and listener back on
		// directly instead of waiting for another broadcast.
		if (enabled) {
			scanner?.setEnabled(true)
			scanner?.setListener(callback)
		}
	}

	private fun stopScanner() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// it is only called while the receiver is registered.
		if (receiverRegistered) {
			context.unregisterReceiver(connectReceiver)
			receiverRegistered = false
		}
		// Mirrors startScanner: the scanner is switched off and the listener detached only when
		// the reader had been enabled.
		if (enabled) {
			scanner?.setEnabled(false)
			scanner?.setListener(null)
		}
	}
}
