// Stand-in for Zebra's EMDK (not served): the built-in scanner. A read is armed by read(); a code
// read by the device (trigger(String), which stands for the trigger press over a barcode) goes to
// the data listeners only while the scanner is enabled and a read is pending, then the scanner
// goes back to IDLE, as EMDK reports it.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

	public interface DataListener {
		void onData(ScanDataCollection collection);
	}

	public interface StatusListener {
		void onStatus(StatusData statusData);
	}

	private static final List<Scanner> OPEN = new ArrayList<>();

	private final List<DataListener> dataListeners = new ArrayList<>();
	private final List<StatusListener> statusListeners = new ArrayList<>();
	private boolean enabled;
	private boolean readPending;

	Scanner() {
		OPEN.add(this);
	}

	/** The device's trigger pressed over a barcode holding data. */
	public static void trigger(String data) {
		for (Scanner scanner : new ArrayList<>(OPEN)) {
			scanner.read(data);
		}
	}

	private void read(String data) {
		if (!enabled || !readPending) {
			return;
		}
		readPending = false;
		ScanDataCollection collection = new ScanDataCollection(data);
		for (DataListener listener : new ArrayList<>(dataListeners)) {
			listener.onData(collection);
		}
		status(StatusData.ScannerStates.IDLE);
	}

	private void status(StatusData.ScannerStates state) {
		StatusData statusData = new StatusData(state);
		for (StatusListener listener : new ArrayList<>(statusListeners)) {
			listener.onStatus(statusData);
		}
	}

	public void addDataListener(DataListener listener) {
		dataListeners.add(listener);
	}

	public void removeDataListener(DataListener listener) {
		dataListeners.remove(listener);
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	public void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
		readPending = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isReadPending() {
		return readPending;
	}

	public void read() {
		if (enabled) {
			readPending = true;
			status(StatusData.ScannerStates.WAITING);
		}
	}

	public void cancelRead() {
		readPending = false;
	}

	public void release() {
		disable();
		dataListeners.clear();
		statusListeners.clear();
		OPEN.remove(this);
	}
}
