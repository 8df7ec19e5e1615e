/*
 * Completes the silent token path. On success the access token becomes the sender's password; on
 * failure the MSAL message is stored as the error. Either way done is cleared, so MailSender's
 * polling loop exits.
 */
package email;

import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;

class SilentTokenCallback implements SilentAuthenticationCallback {

    final AccountCreatedListener listener;

    SilentTokenCallback(AccountCreatedListener listener) {

        this.listener = listener;
    }

    @Override
    public void onError(MsalException e) {

        // No interactive retry follows, so a silent failure ends the send with this message.
        listener.error.set(e.getMessage());

        listener.done.set(false);
    }

    @Override
    public void onSuccess(IAuthenticationResult iAuthenticationResult) {

        listener.mailSender.password = iAuthenticationResult.getAccessToken();

        listener.done.set(false);
    }
}
