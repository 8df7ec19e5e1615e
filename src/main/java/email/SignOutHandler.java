/*
 * Continues the sign-out-first path. Whether sign-out succeeds or fails, it starts an interactive
 * sign-in for the same scopes and picks the callback class by outcome, so both results reach the
 * listener's shared flag and error.
 */
package email;

import android.app.Activity;

import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

class SignOutHandler implements ISingleAccountPublicClientApplication.SignOutCallback {

    final AccountCreatedListener listener;
    final ISingleAccountPublicClientApplication application;

    SignOutHandler(AccountCreatedListener accountCreatedListener, ISingleAccountPublicClientApplication application) {

        this.listener = accountCreatedListener;
        this.application = application;
    }

    @Override
    public void onSignOut() {

        // The cast requires the sender's context to be an Activity, because interactive sign-in
        // shows UI; any other context type throws ClassCastException.
        application.signIn(((Activity) listener.mailSender.context), null, listener.scopes,
                new SignInAfterSignOut(this));
    }

    @Override
    public void onError(MsalException exception) {

        // A failed sign-out still proceeds to sign-in, so a token can still be obtained.
        application.signIn(((Activity) listener.mailSender.context), null, listener.scopes,
                new SignInAfterSignOutError(this));
    }
}
