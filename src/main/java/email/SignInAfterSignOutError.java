/*
 * Handles the sign-in started after the sign-out itself failed. It behaves exactly like
 * SignInAfterSignOut: it writes the token or an error message through the listener, then clears
 * done.
 */
package email;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import fr.ralrevex.android.hm1.R;

class SignInAfterSignOutError implements AuthenticationCallback {

    final SignOutHandler handler;

    SignInAfterSignOutError(SignOutHandler handler) {

        this.handler = handler;
    }

    @Override
    public void onCancel() {

        handler.listener.error.set(handler.listener.mailSender.context.getString(R.string.sign_in_cancelled));

        handler.listener.done.set(false);
    }

    @Override
    public void onError(MsalException exception) {

        handler.listener.error.set(exception.getMessage());

        handler.listener.done.set(false);
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {

        // The token overwrites the stored SMTP password, and MailSender uses it once acquireToken
        // returns.
        handler.listener.mailSender.password = authenticationResult.getAccessToken();

        handler.listener.done.set(false);
    }
}
