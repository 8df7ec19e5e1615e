/*
 * Connects MSAL's asynchronous client creation back to the blocking wait in MailSender. Once the
 * single-account client exists, it either fetches a token silently or signs out and then signs in
 * again. Every path ends by clearing the shared done flag, and only then does MailSender read the
 * shared error reference.
 */
package email;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AccountCreatedListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {

    final MailSender mailSender;
    final String[] scopes;
    final AtomicBoolean done;
    final AtomicReference error;

    AccountCreatedListener(MailSender mailSender, String[] scopes, AtomicBoolean wait, AtomicReference error) {

        this.mailSender = mailSender;
        this.scopes = scopes;
        this.done = wait;
        this.error = error;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {

        if (!mailSender.signOutFirst) {

            // Silent acquisition reuses the cached account, and its callback stores the access
            // token in mailSender.password.
            application.acquireTokenSilentAsync(scopes, "https://login.microsoftonline.com/common", new SilentTokenCallback(this));
        } else {

            // signOutFirst forces an interactive sign-in through SignOutHandler, which needs the
            // sender's context to be an Activity.
            application.signOut(new SignOutHandler(this, application));
        }
    }

    @Override
    public void onError(MsalException e) {

        // The error is set before done is cleared, because the polling loop in
        // MailSender.acquireToken reads error as soon as done turns false and throws it.
        error.set(e.getMessage());

        done.set(false);
    }
}
