package yubikey.transport;

import android.content.Context;
import android.os.Looper;

import apis.ApiConnection;
import apis.ApiSpec;
import client.ClientImpl;
import common.ClientSettings;

/**
 * Client builder that never builds a client: it always throws.
 */
final class StubClientBuilder extends ApiSpec.ClientFactory<ClientImpl, Void> {
    @Override
    public ClientImpl create(
            Context context,
            Looper looper,
            ClientSettings settings,
            Void options,
            ApiConnection.ConnectionFailedHandler connectionFailedHandler,
            ApiConnection.ConnectionCallbacksListener connectionCallbacksListener) {
        android.support.v4.media.session.b_2.a(options);
        int versionCode = ClientImpl.VERSION_CODE;
        // Throwing null raises a NullPointerException, so every call ends with that exception and
        // no client is returned.
        throw null;
    }
}
