/*
 * Builds a Play services sign-in client through ClientBuilder under Robolectric. It checks that
 * the client takes its account from the ClientSettings and requires sign-in. The connection
 * callbacks and the failure listener are empty because the client is only built and never
 * connected.
 */
package yubikey.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClientBuilderTest {

    @Test
    public void buildsASignInClientForTheAccountOfTheSettings() {
        // Only the account matters to this test; the remaining settings are empty, zero or null
        // apart from the package name.
        Account account = new Account("grower@example.org", "com.google");
        ClientSettings settings = new ClientSettings(account, Collections.emptySet(), Collections.emptyMap(),
                0, null, "fr.ralrevex.android.hm1", "fr.ralrevex.android.hm1", null);

        SignInClientImpl client = new ClientBuilder().buildClient(RuntimeEnvironment.getApplication(),
                Looper.getMainLooper(), settings, ClientOptions.DEFAULT,
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });

        // The account must be equal to the one in the settings, which shows the builder passed the
        // settings through to the client.
        assertEquals(account, client.getAccount());
        assertTrue(client.requiresSignIn());
    }
}
