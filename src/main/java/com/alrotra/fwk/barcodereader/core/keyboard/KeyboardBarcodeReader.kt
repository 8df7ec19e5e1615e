package com.alrotra.fwk.barcodereader.core.keyboard

import android.content.Context
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase

/**
 * Barcode reader that needs no connection; it is enabled as soon as it is created.
 */
internal class KeyboardBarcodeReader(pContext: Context) : BarcodeReaderBase(pContext) {
    /**
     * Enabled from construction, so connect and disconnect have nothing to change and always
     * succeed.
     */
    init {
        // There's nothing to set up here, so set it as enabled.
        setEnabled(true)
    }

    override fun connect(): Boolean = true
    override fun disconnect(): Boolean = true
}
