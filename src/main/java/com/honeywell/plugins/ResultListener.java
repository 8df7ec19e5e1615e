package com.honeywell.plugins;

/**
 * A listener a plugin view hands its results to; the plugin decides how it is called
 * (barcode.results.ResultListener for ResultsPlugin).
 */
public interface ResultListener {
}
