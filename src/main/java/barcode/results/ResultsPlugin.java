package barcode.results;

import android.content.Context;

import logging.Logger;
import app.scanner.ScanResult;

public class ResultsPlugin extends com.honeywell.plugins.a_2 {

    public ResultsPlugin(Context context) {
        super(context);
    }


    /**
     * This method broadcasts the results of the decoder to all registered listeners.
     */
    private void notifyListeners(ScanResult[] scanResults) {
        try {
            b();
            // Each listener is cast to ResultListener. A listener of another type throws
            // ClassCastException, which is logged, and the remaining listeners are then not
            // called.
            for (com.honeywell.plugins.b_2 listener : getResultListeners ())
                ((ResultListener) listener).onResults (scanResults);
        }catch (Exception e){
            Logger.log (e);
        }
    }

    @Override
    protected void c(ScanResult[] scanResults)
    {
        // Exceptions from any step are logged and never rethrown, so a failure quietly ends
        // handling of this scan.
        try {
            super.c (scanResults);
            j ();
            m ();
            notifyListeners (scanResults);
        }catch (Exception e){
            Logger.log (e);
        }
    }


    @Override
    protected void d() {super.d();}

    @Override
    protected void e(byte[] bytes, int width, int height) {super.e(bytes, width, height);}

    @Override
    protected void f(){super.f();}

    @Override
    protected void g(){super.g();}
}
