package yubikey.transport;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.internal.zae;

/**
 * Results from this client go to the callback given to setCallback.
 */
public interface ClientCallbacks extends Api.Client {
    /** Sets the callback of this client. */
    void setCallback(zae callback);

    void connect();
}
