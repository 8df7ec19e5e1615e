package barcode.results;

import app.scanner.ScanResult;

/**
 * ResultsPlugin casts each registered listener to this type before delivering scan results.
 */
public interface ResultListener extends com.honeywell.plugins.ResultListener {
    /**
     * Called back whenever a scan is completed.
     * @param scanResults an array of scan results.
     */
    void onResults(final ScanResult[] scanResults);
}
