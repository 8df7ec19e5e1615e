/*
 * Forwards every entry of each batch of data the scanner delivers to the reader, in order; a null
 * batch or list forwards nothing.
 */
package zebralisteners

import com.alrotra.fwk.barcodereader.core.zebra.ZebraBarcodeReader
import com.symbol.emdk.barcode.ScanDataCollection
import com.symbol.emdk.barcode.Scanner

/** Hands each code the scanner read to the reader. */
internal class ZebraDataListener(private val reader: ZebraBarcodeReader) : Scanner.DataListener {
    override fun onData(collection: ScanDataCollection?) {
        collection?.scanData?.forEach { reader.onScanned(it.data) }
    }
}
