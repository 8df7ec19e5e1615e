package com.honeywell.plugins;

/**
 * Told by PluginManager when a plugin view is registered or unregistered, and when a plugin asks
 * to close the preview.
 */
public interface PluginListener {

	void onPluginAdded(PluginView plugin);

	void onPluginRemoved(PluginView plugin);

	void onPluginClose();
}
