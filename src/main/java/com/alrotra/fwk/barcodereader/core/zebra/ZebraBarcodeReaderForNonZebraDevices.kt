/*
 * A reader that does nothing: connect and disconnect both return false, and it never calls
 * setEnabled itself.
 */
package com.alrotra.fwk.barcodereader.core.zebra

import android.content.Context
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase

internal class ZebraBarcodeReaderForNonZebraDevices(pContext: Context) : BarcodeReaderBase(pContext) {
    override fun connect(): Boolean = false
    override fun disconnect(): Boolean = false
}
