/*
 * Builds a SignInClientImpl for the Google API client machinery from the context, looper,
 * settings, a bundle made from those settings and both callbacks. The ClientOptions argument is
 * not used.
 */
package yubikey.transport;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

/** This builds an instance of SignInClientImpl. */
final class ClientBuilder extends Api.AbstractClientBuilder<SignInClientImpl, ClientOptions> {
    @Override
    public SignInClientImpl buildClient(
            Context context,
            Looper looper,
            ClientSettings settings,
            ClientOptions options,
            GoogleApiClient.ConnectionCallbacks callbacksListener,
            GoogleApiClient.OnConnectionFailedListener failedHandler) {
        // Context, looper and callbacks are passed straight through, and the third argument is
        // always true.
        return new SignInClientImpl(
                context,
                looper,
                true,
                settings,
                SignInClientImpl.createBundleFromClientSettings(settings),
                callbacksListener,
                failedHandler);
    }
}
