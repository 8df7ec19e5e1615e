/*
 * Runs a device scanner through the EMDK manager, which arrives asynchronously after connect. When
 * the manager opens, the default barcode device is kept as the scanner. It is enabled right away
 * only if the lifecycle owner is already resumed; otherwise ON_RESUME enables it later. ON_PAUSE
 * disables it. The listener glue calls onScanned with decoded data and onIdle to re-enable the
 * scanner, which issues the next read. disconnect disables the scanner and releases both the
 * manager and the scanner.
 */
package com.alrotra.fwk.barcodereader.core.zebra

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import com.symbol.emdk.EMDKManager
import com.symbol.emdk.EMDKResults
import com.symbol.emdk.barcode.BarcodeManager
import com.symbol.emdk.barcode.Scanner
import zebralisteners.ZebraDataListener
import zebralisteners.ZebraStatusListener

internal class ZebraBarcodeReader(pContext: Context) : BarcodeReaderBase(pContext.applicationContext) {
    /* ---------------------------------------------------------------------
     *  EMDK contextualisation
     * ------------------------------------------------------------------ */
    private var emdkManager: EMDKManager? = null

    /** Barcode scanner, released in [disconnect]. */
    private var scanner: Scanner? = null

    /** True between ON_RESUME and ON_PAUSE of the observed owner. */
    private var ownerResumed = false

    /* ---------------------------------------------------------------------
     *  Callback helpers
     * ------------------------------------------------------------------ */
    private val dataListener: Scanner.DataListener = ZebraDataListener(this)
    /**
     * Both listeners are kept in fields so the same instances can be removed before they are
     * re-added.
     */
    private val statusListener: Scanner.StatusListener = ZebraStatusListener(this)

    /** Acquires the EMDK manager instance and propagates failures to [postError]. */
    private fun initEmdk() {
        // The returned status is checked synchronously, while onOpened may run later.
        val results = EMDKManager.getEMDKManager(context, object : EMDKManager.EMDKListener {
            override fun onOpened(em: EMDKManager?) {
                emdkManager = em
                // A null manager or a feature that is not a BarcodeManager gives null, which
                // reaches the else branch. A throw from getInstance or getDevice goes to
                // onFailure.
                runCatching { (em?.getInstance(EMDKManager.FEATURE_TYPE.BARCODE) as? BarcodeManager)?.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT) }
                    .onSuccess { objectList ->
                        if (objectList is Scanner) {
                            scanner = objectList
                            // This covers the case where ON_RESUME came before the manager opened.
                            if (ownerResumed) {
                                enableScanner()
                            }
                        } else {
                            postError(IllegalStateException("Cannot initialize scanner"))
                        }
                    }.onFailure { postError(Exception(it)) }
            }

            override fun onClosed() {
                // With the references cleared, enableScanner and disableScanner become no-ops
                // through the safe calls.
                scanner = null
                emdkManager = null
            }
        })

        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            postError(Exception(results.extendedStatusMessage))
        }
    }

    /** Starts or restarts scanning. */
    private fun enableScanner() {
        scanner?.apply {
            // Removing before adding keeps each onIdle call from registering duplicate listeners.
            removeDataListener(dataListener)
            removeStatusListener(statusListener)
            addDataListener(dataListener)
            addStatusListener(statusListener)

            // A failed enable is only logged. The read is started only if the scanner reports
            // enabled and has no read pending, so repeated calls do not stack reads.
            runCatching { enable() }.onFailure { Log.e("FWK_BarcodeReader", it.toString()) }
            if (isEnabled && !isReadPending) {
                runCatching { read() }.onFailure { Log.e("FWK_BarcodeReader", it.toString()) }
            }
        }
    }

    /** Entry points of the zebralisteners glue, which cannot reach the protected posts. */
    internal fun onScanned(data: String) = postBarcode(data)

    internal fun onIdle() = enableScanner()

    /** Stops scanning and detaches listeners. */
    private fun disableScanner() {
        scanner?.apply {
            // All four calls share one runCatching: if cancelRead throws, disable and the listener
            // removals are skipped.
            runCatching {
                cancelRead()
                disable()
                removeDataListener(dataListener)
                removeStatusListener(statusListener)
            }
        }
    }

    /* ---------------------------------------------------------------------
     *  Lifecycle hooks
     * ------------------------------------------------------------------ */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)

        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // The flag is set before enabling, so a scanner delivered later by onOpened is
                // also enabled.
                ownerResumed = true
                enableScanner()
            }
            Lifecycle.Event.ON_PAUSE -> {
                ownerResumed = false
                disableScanner()
            }
            else -> Unit
        }
    }

    /* ---------------------------------------------------------------------
     *  Connection management
     * ------------------------------------------------------------------ */
    override fun connect(): Boolean {
        // This returns true before the manager opens, and failures are reported through postError.
        initEmdk()
        return true
    }

    override fun disconnect(): Boolean {
        disableScanner()

        emdkManager?.release()
        emdkManager = null

        // A failed scanner release is only logged, and the field is cleared either way.
        runCatching { scanner?.release() }.onFailure {
            Log.e("FWK_BarcodeReader", it.toString())
        }
        scanner = null
        return true
    }
}
