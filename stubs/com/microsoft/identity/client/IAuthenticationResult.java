// Stand-in for MSAL's IAuthenticationResult (sign-in library, not served).
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();
}
