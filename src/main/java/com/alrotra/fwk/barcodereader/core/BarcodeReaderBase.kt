/*
 * Routes scan results, errors and enabled-state changes from a reader to one ScanCallback chosen
 * by lifecycle. The owner last seen at ON_RESUME becomes the target, and its entry is dropped at
 * ON_DESTROY. Subclasses call the protected post methods from any thread, and each one hops to the
 * main looper before it looks up the callback.
 */
package com.alrotra.fwk.barcodereader.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import scan.ScanCallback

abstract class BarcodeReaderBase(protected val context: Context) : LifecycleEventObserver {
	/**
	 * Lookups use the current source, so a callback registered for an owner that has not resumed
	 * yet gets nothing. After the current source is destroyed, deliveries find no entry and are
	 * dropped until another owner resumes.
	 */
	val listeners = HashMap<LifecycleOwner?, ScanCallback>()
	private var source: LifecycleOwner? = null
	var running = false
	private var enabledFlag: Boolean = false

	open val enabled: Boolean get() = enabledFlag

	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		when (event) {
			Lifecycle.Event.ON_RESUME -> this.source = source
			Lifecycle.Event.ON_DESTROY -> listeners.remove(source)
			else -> {}
		}
	}

	open fun startScanning() {}

	abstract fun connect(): Boolean

	abstract fun disconnect(): Boolean

	protected fun postError(pEx: Exception) {
		Handler(Looper.getMainLooper()).post { deliverError(this, pEx) }
	}

	protected fun postBarcode(pBarcode: String) {
		Handler(Looper.getMainLooper()).post { deliverBarcode(this, pBarcode) }
	}

	protected fun setEnabled(e: Boolean) {
		this.enabledFlag = e
		Handler(Looper.getMainLooper()).post { deliverEnabled(this, e) }
	}

	/**
	 * Re-posts the value of the enabled getter, which subclasses may override, so what is reported
	 * need not be the stored flag.
	 */
	fun refreshEnabled() {
		setEnabled(enabled)
	}

	companion object {
		private fun deliverError(reader: BarcodeReaderBase, pEx: Exception) {
			reader.listeners[reader.source]?.onError(pEx)
		}

		private fun deliverBarcode(reader: BarcodeReaderBase, pBarcode: String) {
			reader.listeners[reader.source]?.onBarcode(pBarcode)
		}

		private fun deliverEnabled(reader: BarcodeReaderBase, enabled: Boolean) {
			reader.listeners[reader.source]?.onEnabled(enabled)
		}
	}
}
