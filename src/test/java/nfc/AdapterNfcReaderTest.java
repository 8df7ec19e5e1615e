/*
 * Runs the NFC reader over Robolectric's shadow adapter. Starting it puts the adapter in reader
 * mode with extras taken from default options. A tag dispatched by the shadow reaches the
 * callback, and stopping the reader leaves reader mode.
 */
package nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterNfcReaderTest {

    @Test
    public void readerModeStartsWithTheOptionsHandsATagToTheCallbackAndStops() {
        // Both the hardware flag and the NFC system feature are set so that getDefaultAdapter
        // gives an adapter for the reader to drive.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        List<Tag> tags = new ArrayList<>();
        NfcReader reader = new AdapterNfcReader(adapter);

        // The callback is the list's add method, so every tag handed over is recorded in arrival
        // order.
        reader.startReading(activity, new NfcReaderOptions(), tags::add);
        assertTrue(shadowOf(adapter).isInReaderMode());
        // 50 ms is the presence-check delay that a default NfcReaderOptions carries into the
        // reader-mode extras Bundle.
        assertEquals(50, shadowOf(adapter).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));

        Tag tag = ShadowNfcAdapter.createMockTag();
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertEquals(List.of(tag), tags);

        reader.stopReading(activity);
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}
