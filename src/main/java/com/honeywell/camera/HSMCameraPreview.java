/*
 * Runs a full-screen activity that shows the decode component from the hsm_preview layout, keeps
 * the screen on and asks for camera permission when it is missing. The preview is turned on in
 * onResume and off in onStop. The activity listens to PluginManager only between onStart and
 * onStop. A plugin asking to close shuts down the decoder engine, stops all plugins and finishes
 * the activity, while Back only closes the engine and finishes.
 */
package com.honeywell.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginView;

import compat.PermissionHelper;

import engine.DecoderEngine;

import resources.R;

import scanner.ResourceHelper;

import logging.Logger;

public class HSMCameraPreview extends Activity implements PluginListener {
	
	HSMDecodeComponent decodeComponent;
	
	private void setupWindow() {
		Logger.logEntry();
		try {
			// Window features must be requested before setContentView, which is why onCreate calls
			// setupWindow ahead of inflateLayout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (PermissionHelper.checkPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	private void inflateLayout() {
		// The layout id is looked up by its name at run time instead of through a generated
		// constant.
		setContentView(ResourceHelper.getResourceId(getApplication(), "layout", "hsm_preview"));    	
	}

	@Override
	public void onPluginAdded(PluginView plugin) {
		// Ignore
	}
	
	@Override
	public void onPluginRemoved(PluginView plugin) {
		// Ignore
	}

	@Override
	public void onPluginClose() {
		DecoderEngine.getInstance(this).shutdown();
		PluginManager.stopPlugins();
		finish();
	}

    @Override
	public void onBackPressed(){
		Logger.logEntry();
		DecoderEngine.getInstance(getApplicationContext()).close();
		try {
			finish();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

    @Override
	public void onCreate(Bundle mySavedInstanceState) {
		Logger.logEntry();
		try {
			super.onCreate(mySavedInstanceState);				
			setupWindow();
			inflateLayout();  
			decodeComponent =(HSMDecodeComponent) findViewById(R.id.hsm_decodeComponent);
			
		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch (permsRequestCode) {
			// Code 0 matches the request made in setupWindow. On a grant the layout is inflated
			// again and the component is looked up anew. A denial, or an empty result as from a
			// cancelled request, closes the screen through onBackPressed.
			case 0:
				boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if ( cameraAccepted ) {
					inflateLayout();
					decodeComponent =(HSMDecodeComponent) findViewById(R.id.hsm_decodeComponent);
				} else {	// Close the preview if the camera permission was denied
					onBackPressed();
				}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		decodeComponent.setPreviewState(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		PluginManager.addListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		decodeComponent.setPreviewState(false);
		PluginManager.removeListener(this);
	}
}
