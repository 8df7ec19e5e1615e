/*
 * Forwards only the idle state to the reader. Other states are ignored, and so is a null status,
 * because ?. then yields null and the comparison fails.
 */
package zebralisteners

import com.alrotra.fwk.barcodereader.core.zebra.ZebraBarcodeReader
import com.symbol.emdk.barcode.Scanner
import com.symbol.emdk.barcode.StatusData

/** Arms the next read each time the scanner goes back to idle. */
internal class ZebraStatusListener(private val reader: ZebraBarcodeReader) : Scanner.StatusListener {
    override fun onStatus(statusData: StatusData?) {
        if (statusData?.state == StatusData.ScannerStates.IDLE) {
            reader.onIdle()
        }
    }
}
