/*
 * Keeps process-wide static registries of plugin views and listeners, and routes camera frames,
 * decode results and lifecycle calls to the plugins. The active flag is set by startPlugins and
 * cleared by stopPlugins. It gates every preview, frame and result dispatch, and registerPlugin
 * resumes a newcomer only while it is set. Registering or unregistering a plugin notifies each
 * listener, and attachPluginViews builds the container that listeners place over the camera view.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

import app.scanner.ScanResult;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class PluginManager {
	/**
	 * Both lists are synchronized wrappers: single calls are locked but iteration is not, so the
	 * loops that walk them hold the list's own lock.
	 */
	private static List plugins = Collections.synchronizedList(new ArrayList());
	private static List listeners = Collections.synchronizedList(new ArrayList());
    private static PluginContainer container = null;   
    private static boolean active = false;
        
    public static PluginContainer attachPluginViews(Context context) {
    	try {
			// Plugins are detached from the previous container first because an Android view can
			// have only one parent. Adding one to the new container would fail otherwise.
			if (container != null) {
				Iterator iterator = plugins.iterator();
				while (iterator.hasNext()) {
					PluginView plugin = (PluginView) iterator.next();
					container.removeView(plugin);
				}			
			}

			container = new PluginContainer(context);
			// -1 is MATCH_PARENT, so each plugin view fills the container.
			android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);

			Iterator iterator = plugins.iterator();
			while (iterator.hasNext()) {
				PluginView plugin = (PluginView) iterator.next();
				container.addView(plugin, layoutParams);
			}
			return container;
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
    }
    
    public static void previewPlugins() {
		try {
			synchronized (plugins) {
				if (plugins != null) {
					Iterator iterator = plugins.iterator();
					while (iterator.hasNext()) {
						PluginView plugin = (PluginView) iterator.next();
						if (active) {
							plugin.onPreview();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
    
    public static void registerPlugin(PluginView view) {
    	try {
			// A view that is already registered is ignored, so listeners are never told about the
			// same view twice.
			if (!plugins.contains(view)) {
				plugins.add(view);
				// A plugin added while plugins are running is resumed at once, so it matches the
				// others.
				if (active) {
					view.onResume();
				}
				synchronized (listeners) {
					Iterator iterator = listeners.iterator();
					while (iterator.hasNext()) {
						PluginListener listener = (PluginListener) iterator.next();
						listener.onPluginAdded(view);
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
    }
    
    public static void addListener(PluginListener listener) {
    	try {
			listeners.add(listener);
		} catch (Exception e) {
			Logger.logException(e);
		}
    }
    
    public static void dispatchFrame(byte[] buffer, int width, int height) {
    	try {
			synchronized (plugins) {
				Iterator iterator = plugins.iterator();
				while (iterator.hasNext()) {
					PluginView plugin = (PluginView) iterator.next();
					// The active flag is read for each plugin, so once stopPlugins runs, frames
					// reach no plugin even though the loop still walks the list.
					if (active) {
						plugin.onFrame(buffer, width, height);						
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
    }

    public static void dispatchResults(ScanResult[] results) {
    	try {
			synchronized (plugins) {
				Iterator iterator = plugins.iterator();
				while (iterator.hasNext()) {
					PluginView plugin = (PluginView) iterator.next();
					if (active) {
						plugin.onResults(results);
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
    }
    
    public static void notifyPluginsClosed() {
    	try {
			// Each listener's onPluginClose runs here. The camera preview activity responds by
			// shutting down the engine, stopping the plugins and finishing.
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				PluginListener listener = (PluginListener) iterator.next();
				listener.onPluginClose();
			}
    	} catch (Exception e) {
    		Logger.logException(e);
		}
    }

    public static void unregisterPlugin(PluginView view) {
        try {       
            // The plugin's onPause hook runs first, whether or not plugins are active, before the
            // view leaves the list and the container.
            view.onPause();
            if (plugins == null) {
                return;
            }
            plugins.remove(view);
            if (container != null) {
              container.removeView(view);
            }
            synchronized (listeners) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    PluginListener listener = (PluginListener) iterator.next();
                    listener.onPluginRemoved(view);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

	public static void removeListener(PluginListener listener) {
		try {
			listeners.remove(listener);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	public static void startPlugins() {
		try {
			// active is set before the loop, so dispatches are allowed as soon as the first plugin
			// resumes.
			active = true;

			synchronized (plugins) {
				Iterator iterator = plugins.iterator();
				while (iterator.hasNext()) {
					PluginView plugin = (PluginView) iterator.next();
					plugin.onResume();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	public static void stopPlugins() {
		try {
			active = false;

			synchronized (plugins) {
				Iterator iterator = plugins.iterator();
				while (iterator.hasNext()) {
					PluginView plugin = (PluginView) iterator.next();
					plugin.onPause();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
