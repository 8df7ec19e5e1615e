/*
 * Runs Android reader mode on an NfcAdapter for a given activity. A start always turns reader mode
 * off and then back on, polling NFC-A and NFC-B with flags taken from the options. A stop only
 * turns it off.
 */
package nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

public class AdapterNfcReader implements NfcReader {
	private final NfcAdapter adapter;

	public AdapterNfcReader(final NfcAdapter adapter) {
		this.adapter = adapter;
	}

	private void disableReader(final Activity activity) {
		adapter.disableReaderMode(activity);
	}

	private void enableReader(final Activity activity,
	                          final NfcReaderOptions options,
	                          final TagCallback callback) {
		final Bundle parameters = new Bundle();
		// The presence-check delay is in milliseconds, so a present tag is checked for every 50
		// ms.
		final int interval = 50;
		parameters.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, interval);

		int flags = NfcAdapter.FLAG_READER_NFC_A |
				NfcAdapter.FLAG_READER_NFC_B;

		if (options.isSilent()) {
			flags |= NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
		}

		if (options.isSkipNdef()) {
			flags |= NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
		}

		// The method reference adapts the TagCallback to the adapter's own reader callback.
		adapter.enableReaderMode(activity, callback::onTagDiscovered, flags, parameters);
	}

	@Override
	public void startReading(Activity activity,
	                         NfcReaderOptions options,
	                         TagCallback callback) {
		// Disabling first means every start begins with reader mode off for this activity.
		disableReader(activity);
		enableReader(activity, options, callback);
	}

	@Override
	public void stopReading(Activity activity) {
		disableReader(activity);
	}
}
