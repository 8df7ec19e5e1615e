/*
 * Contract for starting and stopping tag reading on an activity, with each discovered Tag handed
 * to a callback.
 */
package nfc;

import android.app.Activity;
import android.nfc.Tag;

public interface NfcReader {
	void startReading(Activity activity, NfcReaderOptions options, TagCallback callback);

	void stopReading(Activity activity);

	interface TagCallback {
		void onTagDiscovered(Tag tag);
	}
}
