package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Layer that holds the registered plugin views above the camera preview.
 */
public class PluginContainer extends FrameLayout {

	public PluginContainer(Context context) {
		super(context);
	}
}
