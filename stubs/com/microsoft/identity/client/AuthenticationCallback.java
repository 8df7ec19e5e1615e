// Stand-in for MSAL's AuthenticationCallback (sign-in library, not served).
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {

    void onCancel();
}
