/*
 * Drives a scanner control and turns its status events into barcodes for BarcodeReaderBase.
 * connect initializes the service manager, and its callback runs startScanning. That method opens,
 * claims and enables the device, and it marks the reader enabled only if every step succeeds.
 * ON_RESUME repeats startScanning and ON_PAUSE runs stopScanning. disconnect tears the device down
 * and then releases the service manager. Each status event reads the control's current scan data,
 * posts it, and then re-arms decoding for the next scan.
 */
package com.alrotra.fwk.barcodereader.core.hpscanner

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alrotra.fwk.barcodereader.R
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import events.JposDataEvent as ScannerDataEvent
import events.JposStatusListener as ScannerDataListener
import alririx.control.JposScannerControl
import alririx.control.JposException as ScannerException
import alririx.control.JposServiceManager as ScannerServiceManager

internal class HpBarcodeReader(pContext: Context) : BarcodeReaderBase(pContext.applicationContext) {
    private val scanner = JposScannerControl()

    private val listener = ScannerDataListener { handleScanData(it) }

    override fun startScanning() {
        scanner.apply {
            // Removing the listener before adding it keeps repeated calls, such as one from
            // connect and one from ON_RESUME, from registering it twice.
            removeStatusListener(listener)
            addStatusListener(listener)
        }

        try {
            scanner.open(context.getString(R.string.hp_scanner_name)) // may throw ScannerException
            scanner.claim(300)
            scanner.setFreezeEvents(false)
            scanner.setDeviceEnabled(true)
            scanner.setDecodeData(true)
            scanner.clearInput()
            setEnabled(true)
        } catch (ex: Exception) {
            // Error code 106 is ignored and leaves the enabled state as it is
            if (ex is ScannerException && ex.errorCode == 106) return
            // Any other failure, from open or any later step, leaves the reader disabled and posts
            // the exception.
            setEnabled(false)
            postError(ex)
        }
    }


    private fun stopScanning() {
        scanner.removeStatusListener(listener)
        // Each step is wrapped on its own, so a throwing call does not skip the later ones, and
        // setEnabled(false) always runs.
        runCatching { scanner.setDeviceEnabled(false) }
        runCatching { scanner.setDecodeData(false) }
        runCatching { scanner.release() }
        runCatching { scanner.close() }
        setEnabled(false)
    }

    private fun handleScanData(scanData: ScannerDataEvent) {
        try {
            // The bytes come from the control rather than from the event and are decoded with the
            // platform default charset.
            val raw = scanner.scanData
            val bcStr = String(raw)
            postBarcode(bcStr)
            // Clearing input and setting decode data again re-arms the scanner. If either call
            // throws after postBarcode, the barcode is still posted, followed by an error.
            scanner.clearInput()
            scanner.setDecodeData(true)
        } catch (ex: Exception) {
            postError(ex)
        }
    }

    /* ---------------------------------------------------------------------
     *  Lifecycle hooks
     * ------------------------------------------------------------------ */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        when (event) {
            Lifecycle.Event.ON_RESUME -> startScanning()
            Lifecycle.Event.ON_PAUSE -> stopScanning()
            else -> Unit
        }
    }

    /* ---------------------------------------------------------------------
     *  Connection management
     * ------------------------------------------------------------------ */
    override fun connect(): Boolean {
        // Scanning starts once the service manager calls back
        ScannerServiceManager.initialize(context) { startScanning() }
        // This returns true before the callback runs, so it does not report whether the scanner
        // opened.
        return true
    }

    override fun disconnect(): Boolean {
        stopScanning()
        ScannerServiceManager.release()
        return true
    }
}
