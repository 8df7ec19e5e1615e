package yubikey.transport;

import android.content.Context;
import android.os.Looper;

import apis.ApiConnection;
import apis.ApiSpec;
import client.ClientImpl;
import common.ClientSettings;

/** This builds an instance of ClientImpl. */
final class ClientBuilder extends ApiSpec.ClientFactory<ClientImpl, ClientOptions> {
    @Override
    public ClientImpl create(
            Context context,
            Looper looper,
            ClientSettings settings,
            ClientOptions options,
            ApiConnection.ConnectionFailedHandler failedHandler,
            ApiConnection.ConnectionCallbacksListener callbacksListener) {
        // The options argument is not passed on. The client options are rebuilt from the settings
        // instead.
        return new ClientImpl(
                context,
                looper,
                true,
                settings,
                ClientImpl.optionsFrom(settings),
                failedHandler,
                callbacksListener);
    }
}
