/*
 * Passes a decoded barcode through the plugin manager and checks that the text reaches a listener
 * registered on the scanner controller. Before that it checks that activation returns FAILURE for
 * an arbitrary id. Plugins must be started between registering the listener and dispatching
 * results, and stopped before the listener is removed. The collected line has the form symbology
 * name, a colon, then the raw bytes read as UTF-8.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.honeywell.plugins.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import activation.Activation;
import activation.ActivationResult;
import barcode.results.ResultListener;

/** The Honeywell decoder stack behind its licence: activation is refused; a decoded code reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class ScannerControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void activationIsRefusedAndADecodedCodeReachesTheResultListener() {
        // What SocketCamC860Controller checks before its failure branch (contact dialog).
        assertEquals(ActivationResult.FAILURE, Activation.activate(app, "any activation id"));

        List<String> read = new ArrayList<>();
        // Flattens each result into "name: text", so a single string comparison covers both the
        // symbology name and the payload.
        ResultListener listener = results -> {
            for (ScanResult result : results) {
                read.add(result.getText() + ": " + new String(result.getRawData(), StandardCharsets.UTF_8));
            }
        };
        // Registered before startPlugins, so the listener is in place when results are dispatched.
        ScannerController.getInstance(app).registerListener(listener);
        PluginManager.startPlugins();

        // A result as DecodeManager.decode builds it from the decoder: text bytes, length,
        // symbology name of the id, decode time, corners, symbology ids.
        byte[] data = "LOT-2024-0042".getBytes(StandardCharsets.UTF_8);
        // Only the first id is used, to look up the name passed as the result text, and the final
        // assertion shows which name it gives.
        long[] symIds = {16, 0, 0, 0, 0, 0, 0};
        // The corner array holds four x,y pairs inside a 320 by 240 frame, and 12.0 is the decode
        // time.
        PluginManager.dispatchResults(new ScanResult[]{new ScanResult(data, data.length,
                SymbologyTable.getSymbologyName(symIds[0]), 12.0,
                new CornerPoints(new int[]{40, 60, 280, 60, 40, 120, 280, 120}, 320, 240), symIds)});

        PluginManager.stopPlugins();
        ScannerController.getInstance(app).removeListener(listener);
        // Exactly one line is expected, so a duplicate delivery or a missing one fails the test.
        assertEquals(List.of("Code 128: LOT-2024-0042"), read);
    }
}
