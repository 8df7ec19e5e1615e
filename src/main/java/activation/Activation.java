/*
 * Turns an activation id into an ActivationResult by asking the process's shared DecodeManager to
 * activate and reading back its integer answer; nothing is cached, so each call asks again.
 */
package activation;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;

/**
 * Activates the shared decoder with an activation id; the decoder decodes nothing before it is
 * activated.
 */
public final class Activation {

    private Activation() {
    }

    public static ActivationResult activate(Context context, String activationId) {
        int code = DecodeManager.getInstance(context.getApplicationContext()).activate(activationId);
        // Only an answer of exactly 1 counts as SUCCESS; any other code, 0 or negative included,
        // gives FAILURE.
        return code == 1 ? ActivationResult.SUCCESS : ActivationResult.FAILURE;
    }
}
