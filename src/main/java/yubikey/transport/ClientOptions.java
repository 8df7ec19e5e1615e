/*
 * An immutable options value for the Google API client. The constructor discards its arguments, so
 * every field ends up false or null. As a result, DEFAULT and any other instance compare equal and
 * share one hash code.
 */
package yubikey.transport;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.signin.zaf;

/**
 * Options that may be used by the client. The constructor ignores its arguments, so every
 * instance holds the default values.
 */
public final class ClientOptions implements Api.ApiOptions.Optional {
    private final boolean secure;
    private final boolean trusted;
    private final boolean verified;
    private final boolean debugMode;
    private final String label;
    private final String token;
    private final String keyHandle;
    private final Long timeoutMillis;
    private final Long deadlineMillis;

    /**
     * The shared instance; its arguments are all false or null anyway, matching what every
     * instance holds.
     */
    public static final ClientOptions DEFAULT =
            new ClientOptions(false, false, null, false, null, null, false, null, null, null);

    ClientOptions(
            boolean secure,
            boolean trusted,
            String label,
            boolean verified,
            String token,
            String keyHandle,
            boolean debugMode,
            Long timeoutMillis,
            Long deadlineMillis,
            zaf callbacks) {
        // Every field keeps its default value, whatever is passed in.
        this.secure = false;
        this.trusted = false;
        this.verified = false;
        this.label = null;
        this.debugMode = false;
        this.token = null;
        this.keyHandle = null;
        this.timeoutMillis = null;
        this.deadlineMillis = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClientOptions)) {
            return false;
        }
        ClientOptions that = (ClientOptions) o;
        // Compares all nine fields, using null-tolerant Objects.equal for the reference fields.
        // Since every instance holds the same values, any two ClientOptions compare equal.
        return this.secure == that.secure
                && this.trusted == that.trusted
                && Objects.equal(this.label, that.label)
                && this.verified == that.verified
                && this.debugMode == that.debugMode
                && Objects.equal(this.token, that.token)
                && Objects.equal(this.keyHandle, that.keyHandle)
                && Objects.equal(this.timeoutMillis, that.timeoutMillis)
                && Objects.equal(this.deadlineMillis, that.deadlineMillis);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields, boxed into an array, in line with equals, so equal
        // instances get equal codes.
        return Objects.hashCode(new Object[]{secure, trusted, label, verified, debugMode, token, keyHandle,
                timeoutMillis, deadlineMillis});
    }
}
