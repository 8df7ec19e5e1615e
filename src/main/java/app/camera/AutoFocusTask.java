/*
 * Cancels any running autofocus on the controller's camera off the UI thread, waits 10 ms, then
 * starts a new autofocus cycle with no callback; any exception, including a missing camera, is
 * only logged.
 */
package app.camera;

import android.os.AsyncTask;
import logging.Logger;

class AutoFocusTask extends AsyncTask<Void, Void, Void> {

    /** Camera Controller*/
    private CameraController camera = null;

    public AutoFocusTask(CameraController camera) {
        super();
        this.camera = camera;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            camera.getCamera().cancelAutoFocus();
            Thread.sleep(10);
            camera.getCamera().autoFocus(null);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return null;
    }

}
