/*
 * Hosts the scanner UI as a full-size layout. It attaches the decoder engine's views, then adds a
 * container holding every registered plugin view, and rebuilds that stack whenever PluginManager
 * reports a plugin added or removed. It also fetches the shared DecodeManager and turns continuous
 * mode off at creation and on each freeze-mode change. Detaching from the window unregisters the
 * listener and releases the engine.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginView;

import engine.DecoderEngine;

public class HSMDecodeComponent extends FrameLayout implements PluginListener {
	
	private Context context;

	private DecoderEngine viewManager;
	private DecodeManager decodeManager = null;
	private FrameLayout.LayoutParams layoutParams;
	
	/**
	 * Every child is cleared first, so the engine view and a fresh plugin container are re-added
	 * in that order, and the plugin container is drawn above the engine view.
	 */
	private void rebuildLayout() {
		removeAllViews();
		viewManager = DecoderEngine.getInstance(context);
		viewManager.attach(this, layoutParams);
		addView(PluginManager.attachPluginViews(context.getApplicationContext()), layoutParams);
	}

	private void initView(Context context) {
		// In the layout editor only a placeholder label on a grey background is shown: no listener
		// is registered and no layout is built.
		if (isInEditMode()) {
			TextView tv = new TextView(context);
			tv.setText("HSM Decode Component");
			tv.setTextColor(0xffff0000);
			addView(tv);
			setBackgroundColor(0xffcccccc);
		} else {
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.context = context;
			PluginManager.addListener(this);
			
			// Restore the view
			rebuildLayout();
		}
		decodeManager = DecodeManager.getInstance(context.getApplicationContext());
		decodeManager.setContinuousMode(false);		
	}

	@Override
	public void onPluginClose() {
		// Ignore
		
	}

	public HSMDecodeComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	initView(context);
	}
	
	public void setFreezeMode(boolean blnEnable){
		decodeManager=DecodeManager.getInstance(this.context.getApplicationContext());
		decodeManager.setFreezeMode(blnEnable);
        decodeManager.setContinuousMode(false);

	}

	@Override
	public void onPluginAdded(PluginView plugin) {
		rebuildLayout();
	}

	@Override
	public void onPluginRemoved(PluginView plugin) {
		// The plugin view is removed from this layout before the rebuild, which then creates a new
		// plugin container from the current registry.
		removeView(plugin);
		rebuildLayout();
	}
       public void setPreviewState(Boolean enabled){
        viewManager.setPreviewState(enabled);
    }

    /**
	 * This method release the layout and removes listener on detach.
	 */
	@Override
	protected void onDetachedFromWindow() {
		PluginManager.removeListener(this);
		viewManager.release();
		removeAllViews();		
		super.onDetachedFromWindow();
	}


}
