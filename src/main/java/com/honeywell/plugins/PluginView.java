/*
 * Base view for scanner plugins. PluginManager calls its empty hooks for frames, results, preview,
 * resume and pause, and subclasses override the ones they need. It also keeps a per-plugin list of
 * result listeners and a type tag that defaults to DEFAULT.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

import app.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;

public abstract class PluginView extends FrameLayout {
	
	private List resultListeners;
	private PluginType pluginType;	
	
	public enum PluginType {
		DEFAULT,
		AR,
		PANAROMIC,
		WINDOWING_TARGETING,
		AR_STOCK,
		AR_PRICELABEL,
		ADVOCR
	}

	public PluginView(Context context) {
		super(context);
		this.resultListeners = new ArrayList();
		this.pluginType = PluginType.DEFAULT;
		// FrameLayout skips onDraw by default, and clearing willNotDraw lets subclasses draw
		// overlays.
		this.setWillNotDraw(false);
	}
	
	public final void addResultListener(ResultListener listener) {
		if (!resultListeners.contains(listener)) {
			resultListeners.add(listener);
		}
	}

	/**
	 * This notifies every PluginManager listener, not only this plugin's result listeners.
	 */
	protected final void closePlugin() {
		PluginManager.notifyPluginsClosed();
	}

	protected void onResults(ScanResult[] results) {
		
	}

	protected void onPreview() {
		
	}

	protected void onFrame(byte[] buffer, int width, int height) {
		
	}

	protected void onResume() {
		
	}

	protected void onPause() {
		
	}

	public PluginType getPlugInType() {
		return pluginType;
	}

	/**
	 * The live list is returned, so changes made by callers affect this plugin's listeners.
	 */
	public final List<ResultListener> getResultListeners() {
		return resultListeners;
	}
	
	public final void removeResultListener(ResultListener listener) {
		resultListeners.remove(listener);
	}

	protected void setPluginType(PluginType type) {
		this.pluginType = type;
	}


}
