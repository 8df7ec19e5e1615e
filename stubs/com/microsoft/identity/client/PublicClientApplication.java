// Stand-in for MSAL's PublicClientApplication (Microsoft sign-in library, not served by Maven Central).
// It answers as a device with no signed-in account: the application is created, but no token is
// ever given; every request reports an error to its callback.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static final String NO_ACCOUNT = "no_account_found";

    /**
     * Ignores configFileResourceId, which the real method reads its settings from.
     */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        callback.onError(new MsalException(NO_ACCOUNT, "No account is signed in on this device"));
    }

    @Override
    public void signOut(SignOutCallback callback) {
        callback.onError(new MsalException(NO_ACCOUNT, "No account is signed in on this device"));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        callback.onError(new MsalException("sign_in_unavailable", "Interactive sign-in is not available"));
    }
}
