/*
 * Builds and sends an HTML mail over SMTP with JavaMail, reading server, sender and security
 * settings from the default shared preferences on every send. Attachments collect in a shared
 * multipart beforehand. send then calls createProperties, which validates the settings and, for
 * the Office 365 host, blocks on MSAL until an access token replaces the password. sendMessage
 * then puts the body first and hands the message to Transport. The class is its own Authenticator,
 * so the session asks it for credentials. send blocks the calling thread, including the 300 ms
 * polling while a token is fetched.
 */
package email;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.microsoft.identity.client.PublicClientApplication;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import fr.ralrevex.android.hm1.R;

import app.util.AppUtils;

public class MailSender extends Authenticator {

    private String username;
    /**
     * Package-visible so the MSAL callbacks can overwrite it with an access token, which is then
     * sent as the password.
     */
    String password;

    final Context context;
    /**
     * Read by AccountCreatedListener to force an interactive sign-in instead of a silent one.
     */
    final boolean signOutFirst;

    private boolean authRequired;
    private String fromAddress;
    /**
     * Collects attachments first; the body is inserted at index 0 when the message is sent.
     */
    private final Multipart parts;
    private final String subject;
    private final String body;
    private String[] recipients;

    public MailSender(final Context context, final boolean signOutFirst, final String subject,
                      final String body) {

        super();

        this.context = context;

        this.parts = new MimeMultipart();
        this.subject = subject;
        this.body = body;
        this.signOutFirst = signOutFirst;

        // Registers JavaMail's content handlers for text, multipart and rfc822 in the process-wide
        // default command map, so DataHandler can write these types. This runs on every
        // construction.
        final MailcapCommandMap mc = (MailcapCommandMap) CommandMap
                .getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    public MailSender(final Context context, final String subject, final String body) {

        this(context, false, subject, body);
    }

    /**
     * Starts MSAL client creation, whose callbacks run elsewhere, and polls the shared flag every
     * 300 ms until one of them clears it. The wait has no time limit. An error string set by any
     * callback becomes the thrown exception's message.
     */
    private void acquireToken() throws Exception {

        final String[] scopes = {"https://outlook.office.com/SMTP.Send"};

        AtomicBoolean wait = new AtomicBoolean(true);
        AtomicReference error = new AtomicReference();

        // The listener shares wait and error with every callback in the chain, and the raw
        // resource supplies the MSAL client settings.
        PublicClientApplication.createSingleAccountPublicClientApplication(context.getApplicationContext(), R.raw.msal_config, new AccountCreatedListener(this, scopes, wait, error));

        // Block until one of the MSAL callbacks reports completion
        while (wait.get()) {
            AppUtils.sleep(300L);
        }

        if (error.get() != null) {

            throw new Exception((String) error.get());
        }
    }

    /**
     * Validates the sender and then every recipient before sending. It throws on the first invalid
     * address, naming it, so one bad address cancels the whole message.
     */
    private void sendMessage(final Properties props) throws Exception {

        Session session = Session.getInstance(props, this);
        MimeMessage msg = new MimeMessage(session);

        if (AppUtils.isValidEmail(fromAddress)) {

            msg.setFrom(new InternetAddress(fromAddress));
        } else {

            throw new Exception(context.getString(R.string.invalid_email_address) + " : " + fromAddress);
        }

        InternetAddress[] addressTo = new InternetAddress[recipients.length];

        for (int i = 0; i < recipients.length; i++) {

            // Surrounding spaces are removed before validation, and the addresses keep the
            // recipients' order.
            final String to = recipients[i].trim();

            if (AppUtils.isValidEmail(to)) {

                addressTo[i] = new InternetAddress(to);
            } else {

                throw new Exception(context.getString(R.string.invalid_email_address) + " : " + to);
            }
        }

        msg.setRecipients(Message.RecipientType.TO, addressTo);

        msg.setSubject(subject);

        msg.setSentDate(new Date());

        MimeBodyPart bodyPart = new MimeBodyPart();

        bodyPart.setContent(body, "text/html; charset=utf-8");

        // Index 0 places the HTML body before the attachments added earlier.
        parts.addBodyPart(bodyPart, 0);

        msg.setContent(parts);

        // Transport.send connects using the session's properties and this authenticator. It throws
        // the MessagingException subclasses that EmailHistory.send maps to messages.
        Transport.send(msg);
    }

    /**
     * Checks preferences in a fixed order and throws a localized message at the first missing
     * value: sender, then password (only when authentication is on), then host, then port. It also
     * sets authRequired, fromAddress, username and password, which send and
     * getPasswordAuthentication read afterwards, so it must run first.
     */
    private Properties createProperties() throws Exception {

        final Properties props = new Properties();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        authRequired = preferences.getBoolean(context.getString(R.string.pref_smtp_auth), true);

        fromAddress = preferences.getString(context.getString(R.string.pref_sender_email), null);

        if (fromAddress != null) {

            fromAddress = fromAddress.trim();
        }

        if (fromAddress == null || "".equals(fromAddress)) {

            throw new Exception(context.getString(R.string.error_missing_sender));
        }

        // The username defaults to the trimmed sender address.
        username = preferences.getString(context.getString(R.string.pref_smtp_username), fromAddress);

        password = preferences.getString(context.getString(R.string.pref_smtp_password), null);

        if (authRequired) {

            // A stored password is required even for the token host, where the token replaces it
            // afterwards.
            if (password == null || "".equals(password)) {

                throw new Exception(context.getString(R.string.error_missing_password));
            }
        }

        final String smtpHost = preferences.getString(context.getString(R.string.pref_smtp_host), null);
        final String smtpPort = preferences.getString(context.getString(R.string.pref_smtp_port), null);

        if (smtpHost == null || "".equals(smtpHost)) {

            throw new Exception(context.getString(R.string.error_missing_host));
        }

        if (smtpPort == null || "".equals(smtpPort)) {

            throw new Exception(context.getString(R.string.error_missing_port));
        }

        // Only this exact host string triggers the token flow. XOAUTH2 makes JavaMail send the
        // token held in password as a bearer credential.
        if ("smtp.office365.com".equals(smtpHost)) {

            acquireToken();

            props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }

        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", smtpPort);
        // Both timeouts are in milliseconds: 15000 means 15 seconds.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "15000");
        props.put("mail.smtp.auth", String.valueOf(authRequired));

        final boolean isStartTrue = preferences.getBoolean(context.getString(R.string.pref_smtp_starttls), true);
        final boolean isSslCheck = preferences.getBoolean(context.getString(R.string.pref_smtp_ssl), true);

        // This is the fallback when no explicit security preference is stored. SSL wins if its
        // flag is on, otherwise STARTTLS if that flag is on, otherwise none. Example: ssl false
        // with starttls true gives STARTTLS. Both flags default to true, so the default is SSL.
        final String defaultSecurity = isSslCheck
                ? context.getString(R.string.security_ssl)
                : isStartTrue ? context.getString(R.string.security_starttls)
                : context.getString(R.string.security_none);

        final String security = preferences.getString(context.getString(R.string.pref_smtp_security), defaultSecurity);

        // A value matching none of these four options adds no security properties.
        if (context.getString(R.string.security_ssl).equals(security)) {

            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else if (context.getString(R.string.security_ssl_trust_all).equals(security)) {

            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.ssl.trust", "*");
        } else if (context.getString(R.string.security_starttls).equals(security)) {

            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.ssl.protocols", "TLSv1.2");
        } else if (context.getString(R.string.security_starttls_trust_all).equals(security)) {

            props.put("mail.smtp.starttls.enable", true);
            props.put("mail.smtp.ssl.trust", "*");
            props.put("mail.smtp.ssl.protocols", "TLSv1.2");
        }

        return props;
    }

    public void addAttachment(Attachment attachment) throws MessagingException {

        final MimeBodyPart messageBodyPart = new MimeBodyPart();

        // FileDataSource reads the file when the message is written, so the file must still exist
        // at send time.
        final FileDataSource dataSource = new FileDataSource(attachment.file);

        messageBodyPart.setDataHandler(new DataHandler(dataSource));

        messageBodyPart.setFileName(attachment.fileName);

        messageBodyPart.setDisposition(attachment.disposition);

        messageBodyPart.setHeader("Content-ID", "<" + attachment.fileName + ">");

        parts.addBodyPart(messageBodyPart);
    }

    /**
     * Returns false without sending when the username is empty, when authentication is on and the
     * password is empty, or when there are no recipients. setRecipients must be called first,
     * because recipients.length is read here.
     */
    public boolean send() throws Exception {

        final Properties props = createProperties();

        if (authRequired) {

            if (username != null && !username.equals("")) {

                if (password != null && !password.equals("")) {

                    if (recipients.length > 0) {

                        sendMessage(props);

                        return true;
                    }
                }
            }
        } else {

            if (username != null && !username.equals("")) {

                if (recipients.length > 0) {

                    sendMessage(props);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {

        // Called by JavaMail when the session needs credentials; password may hold an MSAL access
        // token.
        return new PasswordAuthentication(username, password);
    }

    public void setRecipients(String[] recipients) {

        this.recipients = recipients;
    }
}
