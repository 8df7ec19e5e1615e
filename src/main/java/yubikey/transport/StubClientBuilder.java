/*
 * A builder typed with Void options whose buildClient never returns a client; every call ends in a
 * NullPointerException.
 */
package yubikey.transport;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

/**
 * Client builder that never builds a client: it always throws.
 */
final class StubClientBuilder extends Api.AbstractClientBuilder<SignInClientImpl, Void> {
    @Override
    public SignInClientImpl buildClient(
            Context context,
            Looper looper,
            ClientSettings settings,
            Void options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacksListener,
            GoogleApiClient.OnConnectionFailedListener connectionFailedHandler) {
        // Void has no instances, so options is always null and requireNonNull throws
        // NullPointerException on every call; the lines after it are never reached.
        java.util.Objects.requireNonNull(options);
        int versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        throw null;
    }
}
