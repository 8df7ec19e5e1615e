/*
 * A process-wide controller that creates the decoder engine, the decode manager and one results
 * dispatcher plugin, and forwards camera settings such as facing and torch to the engine. All
 * result listeners are collected by that one ResultsPlugin: adding the first listener registers
 * the plugin, and removing the last one unregisters it. Registering a plugin also sets AR mode and
 * bound correction according to the plugin's type. Most public methods log and swallow exceptions,
 * but setRequestConfigurator lets them reach the caller.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;

import barcode.results.ResultListener;
import barcode.results.ResultsPlugin;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginView;
import settings.CameraSettings;
import engine.DecoderEngine;
import logging.Logger;

public class ScannerController {
    /**
     * The single shared controller, created by the first getInstance call and held in this static
     * field afterwards.
     */
    private static ScannerController instance = null;
    private Context context = null;
    private DecoderEngine engine = null;
    private Context appContext = null;
    private Long lastTime = 0L;
    private Intent previewIntent = null;
    private ResultsPlugin resultDispatcher = null;

    /**
     * Only the first caller's context is used; later calls return the existing controller and
     * ignore their argument.
     */
    public static ScannerController getInstance(Context context){
        if(instance == null){
            instance = new ScannerController(context);
        }
        return instance;
    }

    private ScannerController(Context context){
        Logger.trace();
        try{
            this.context = context;
            // The engine, decode manager, dispatcher and settings lookups all use the application
            // context rather than the caller's context.
            this.appContext = context.getApplicationContext();

            previewIntent = new Intent(this.context, HSMCameraPreview.class);

            engine = DecoderEngine.getInstance(appContext);
            // The returned instance is discarded; the call is made here, before any plugin
            // registration looks the manager up again.
            DecodeManager.getInstance(appContext);
            if (null == resultDispatcher)
                resultDispatcher = new ResultsPlugin(appContext);

        }catch(Exception ex){
            Logger.logError(ex);
        }}

    public void registerListener(ResultListener listener){
        try {
            Logger.trace();
            // The dispatcher is registered as a plugin before the listener is added, and only
            // while its list is empty, so the first listener activates it and later ones just join
            // the list.
            if (resultDispatcher.getResultListeners().size() == 0) registerPlugIn(resultDispatcher);


            resultDispatcher.addResultListener(listener);
        }catch(Exception ex){
            Logger.logError(ex);
        }
    }

    public boolean isRunning(){
        try {
            Logger.trace();
            // Returns false when the engine was never created or its query throws.
            if(engine != null) return engine.isRunning();
        }catch(Exception ex){
            Logger.logError(ex);
        }

        return false;
    }

    public void registerPlugIn(PluginView plugIn){
        try {
            Logger.trace();

            /*auto apply bound correction for AR_STOCK*/
            if(plugIn.getPlugInType() == PluginView.PluginType.AR_STOCK){
                // Bound correction is turned on here and set back to 0 only when an AR_STOCK
                // plugin is unregistered.
                DecodeManager.getInstance(appContext).SetBoundCorrection(1);
            }

            /*auto apply AR mode*/
            if(plugIn.getPlugInType() == PluginView.PluginType.AR){
                CameraSettings.getInstance(appContext).setArMode(true);
            }

            // Any type other than AR, including AR_STOCK, turns AR mode off, so the most recently
            // registered plugin decides the mode.
            if(plugIn.getPlugInType() != PluginView.PluginType.AR){
                CameraSettings.getInstance(appContext).setArMode(false);
            }

            PluginManager.registerPlugin(plugIn);
        }catch(Exception ex){
            Logger.logError(ex);
        }
    }

    public void removeListener(ResultListener listener){
        try {
            Logger.trace();
            // Removing a listener that is not in the list still runs the empty check below, so it
            // can unregister the dispatcher again.
            resultDispatcher.removeResultListener(listener);

            if(resultDispatcher.getResultListeners().size() == 0){
                unregisterPlugIn(resultDispatcher);
            }
        }catch(Exception ex){
            Logger.logError(ex);
        }
    }

    public void setCameraFacing(CameraFacing facing){
        try {
            Logger.trace();
            // Unlike setTorch there is no null check on engine; a missing engine causes an
            // exception that the catch below logs.
            engine.setCameraFacing(facing);
        }catch(Exception ex){
            Logger.logError(ex);
        }
    }

    public void setRequestConfigurator(CaptureRequestConfigurator configurator) {
        // There is no null check or try/catch, so an exception from the engine goes to the caller.
        engine.setRequestConfigurator(configurator);
    }

    public void setTorch(boolean value){
        try {
            Logger.trace();
            if(engine != null) engine.setTorch(value);
        }catch(Exception ex){
            Logger.logError(ex);
        }
    }

    public void unregisterPlugIn(PluginView plugIn){
        try {
            Logger.trace();

            /*auto unregister bound correction for AR_STOCK*/
            if(plugIn.getPlugInType() == PluginView.PluginType.AR_STOCK){
                DecodeManager.getInstance(appContext).SetBoundCorrection(0);
            }

            // AR mode set during registration is left unchanged when the plugin is unregistered.
            PluginManager.unregisterPlugin(plugIn);

        }catch(Exception ex){
            Logger.logError(ex);
        }
    }
}
