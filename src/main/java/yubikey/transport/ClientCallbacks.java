package yubikey.transport;

import apis.ApiSpec;
import client.ResultCallback;

/**
 * Results from this client go to the callback given to setCallback.
 */
public interface ClientCallbacks extends ApiSpec.Client {
    /** Sets the callback of this client. */
    void setCallback(ResultCallback callback);

    void connect();
}
