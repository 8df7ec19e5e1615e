/*
 * Scans with the phone camera by starting a helper activity that runs the zxing-android-embedded
 * ScanContract. startScanning stores a weak reference to the reader in the activity's companion
 * and then launches the activity. The activity starts the scan at once; on the result it posts a
 * barcode or an error, clears the reference and finishes. Only one reader is held at a time, so a
 * second start replaces the first.
 */
package com.alrotra.fwk.barcodereader.core.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import resources.R
import java.lang.ref.WeakReference

class CameraBarcodeReader(context: Context) : BarcodeReaderBase(context.applicationContext) {
	init {
		setEnabled(true)
	}

	override fun connect() = true
	override fun disconnect() = true

	/**
	 * Opens a scanning activity; the result is delivered back to this reader.
	 */
	override fun startScanning() {
		super.startScanning()
		ActivityContainer.register(WeakReference(this))

		val intent = Intent(context, ActivityContainer::class.java)
		// Needed because the base context is the application context, and starting an activity
		// from a non-activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}

	class ActivityContainer : AppCompatActivity() {
		companion object {
			/**
			 * Weak, so this static field does not keep the reader alive after its owner drops it.
			 */
			private var readerRef: WeakReference<CameraBarcodeReader>? = null

			fun register(reader: WeakReference<CameraBarcodeReader>) {
				readerRef = reader
			}

			private fun handleResult(container: ActivityContainer, result: ScanIntentResult) {
				val reader = readerRef?.get()
				// Null contents means the scan was cancelled; the error then names the missing
				// camera permission when the original intent carries that extra.
				if (result.contents != null) reader?.postBarcode(result.contents)
				else result.originalIntent?.apply {
					if (hasExtra("MISSING_CAMERA_PERMISSION"))
						reader?.postError(Exception("Cancelled due to missing camera permission"))
				} ?: reader?.postError(Exception("Cancelled"))

				readerRef?.clear()
				readerRef = null
				container.finish()
			}
		}

		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)

			// Registered in onCreate because the activity result API requires registration before
			// the activity reaches STARTED.
			registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
				handleResult(this, result)
			}.launch(ScanOptions().apply {
				setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
				setBeepEnabled(true)
				setOrientationLocked(false)
				setPrompt(getString(R.string.scan_prompt))
			})
		}
	}
}
