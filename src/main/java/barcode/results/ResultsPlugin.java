/*
 * Extends a viewfinder overlay so that each finished scan triggers a beep and a vibration if they
 * are enabled. It then closes the plugin and hands the results to every registered listener.
 * Exceptions are logged, not rethrown.
 */
package barcode.results;

import android.content.Context;

import logging.Logger;
import app.scanner.ScanResult;

public class ResultsPlugin extends com.honeywell.plugins.ViewfinderOverlay {

    public ResultsPlugin(Context context) {
        super(context);
    }


    /**
     * This method broadcasts the results of the decoder to all registered listeners.
     */
    private void notifyListeners(ScanResult[] scanResults) {
        try {
            closePlugin();
            // Each listener is cast to this package's ResultListener. One that does not implement
            // it throws ClassCastException, which the catch below logs, and the listeners after it
            // are then skipped.
            for (com.honeywell.plugins.ResultListener listener : getResultListeners ())
                ((ResultListener) listener).onResults (scanResults);
        }catch (Exception e){
            Logger.log (e);
        }
    }

    @Override
    protected void onResults(ScanResult[] scanResults)
    {
        try {
            super.onResults (scanResults);
            beepIfEnabled ();
            vibrateIfEnabled ();
            notifyListeners (scanResults);
        }catch (Exception e){
            Logger.log (e);
        }
    }


    @Override
    protected void onPreview() {super.onPreview();}

    @Override
    protected void onFrame(byte[] bytes, int width, int height) {super.onFrame(bytes, width, height);}

    @Override
    protected void onResume(){super.onResume();}

    @Override
    protected void onPause(){super.onPause();}
}
