/*
 * Sends one message through MailSender and records the outcome in the EMAILHISTORY table, one row
 * per recipient. send builds the sender, attaches files that still exist, sends only when sync is
 * enabled, and maps each failure to a user-facing string, where an empty string means success.
 * That string picks recordSent or recordError. Each of these updates the row given by existingId,
 * or else looks up each recipient's row by destination, message type, operation and customer and
 * inserts one when none matches. No history is written when enabled is false.
 */
package email;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import fr.ralrevex.android.hm1.R;

import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.StringUtils;

public class EmailHistory {

    private final Context context;
    private final String[] recipients;
    private final String subject;
    private final String body;
    private final List<Attachment> attachments = new ArrayList<>();
    private final MessageType messageType;
    /**
     * Row id to update directly; 0 means rows are looked up per recipient instead.
     */
    private final int existingId;
    /**
     * When false, send still sends the mail but writes no history.
     */
    private final boolean enabled;
    private Integer customerNumber;
    private Integer operationNumber;

    public EmailHistory(MessageType messageType, Context context,
                        String[] recipients, String subject, String body, File... attachments) {

        // The delegated call receives an empty Attachment array, so the list ends up holding
        // exactly these files, in order, each with the default disposition.
        this(true, messageType, 0, context, recipients, subject, body);

        for (File attachment : attachments) {

            this.attachments.add(Attachment.fromFile(attachment));
        }
    }

    /**
     * Returns EMHIDMAIL of the first matching row, or -1 when none matches. Only the destination
     * is bound as a parameter; the other values are written into the SQL text.
     */
    private int findHistoryId(String destination, Integer customerNumber,
                              EmailHistory.MessageType messageType, Integer operationNumber) {

        int ret = -1;

        String req = "SELECT EMHIDMAIL FROM EMAILHISTORY " + "WHERE EMHDESTINATIONS = ? "
                + "AND EMHMESSAGETYPE = '" + messageType.toString() + "' "
                + "AND EMHNUMOPERATION = " + operationNumber + " " + "AND EMHNOCUSTOMER = "
                + customerNumber;

        Cursor cursor = DataBaseHelper.getDatabase(context).rawQuery(req, new String[]{String.valueOf(destination)});
        if (cursor.moveToFirst()) {

            ret = cursor.getInt(cursor.getColumnIndex("EMHIDMAIL"));
        }

        // The cursor is closed on both paths, found or not, before returning.
        cursor.close();

        return ret;
    }

    private void insertHistory(SendState state,
                               String destination) {

        final SQLiteDatabase db = DataBaseHelper.getDatabase(context);

        final ContentValues initialValues = new ContentValues();

        // Both dates get the current time because this row records the first attempt.
        initialValues.put("EMHINITIALSENDDATE", AppUtils.getCurrentDateTimeIso());
        initialValues.put("EMHLASTTRYDATE", AppUtils.getCurrentDateTimeIso());
        initialValues.put("EMHMESSAGETYPE", messageType.toString());
        initialValues.put("EMHSTATE", state.toString());
        initialValues.put("EMHMAILOBJECT", subject);
        initialValues.put("EMHMAILMESSAGE", body);
        initialValues.put("EMHNOCUSTOMER", customerNumber);
        initialValues.put("EMHNUMOPERATION", operationNumber);
        initialValues.put("EMHDESTINATIONS", destination);

        final StringBuilder builder = new StringBuilder();

        // Existing attachment paths joined with "|||"
        for (Attachment attachment : attachments) {

            // Files deleted since construction are left out, which matches what send actually
            // attaches.
            if (attachment != null && attachment.file.exists()) {

                if (builder.length() > 0) {

                    builder.append("|||");
                }

                builder.append(attachment.file.getAbsolutePath());
            }
        }

        // The attachment column stays unset when no attachment file exists.
        if (builder.length() > 0) {

            initialValues.put("EMHATTACHEMENTS", builder.toString());
        }

        // insertOrThrow lets a SQLException reach send's caller, whereas updateState logs and
        // continues.
        db.insertOrThrow("EMAILHISTORY", null, initialValues);
    }

    /**
     * Marks the send as ERROR. Example: with recipients a and b, where only a already has a row,
     * a's row is updated and a new row is inserted for b.
     */
    private void recordError(String message) {

        if (enabled) {

            final SendState state = SendState.ERROR;

            if (existingId != 0) {

                updateState(existingId, state);
            } else {

                for (String recipient : recipients) {

                    int id = findHistoryId(recipient, customerNumber, messageType, operationNumber);

                    if (id != -1) {

                        updateState(id, state);
                    } else {

                        insertHistory(state, recipient);
                    }
                }
            }
        }
    }

    /**
     * Same flow as recordError, but it stores SENT.
     */
    private void recordSent() {

        if (enabled) {

            final SendState state = SendState.SENT;

            if (existingId != 0) {

                updateState(existingId, state);
            } else {

                for (String recipient : recipients) {

                    int id = findHistoryId(recipient, customerNumber, messageType, operationNumber);

                    if (id != -1) {

                        updateState(id, state);
                    } else {

                        insertHistory(state, recipient);
                    }
                }
            }
        }
    }

    /**
     * Overwrites only the state and the last-try date, so the initial send date and the content
     * stay as first inserted.
     */
    private void updateState(int id, SendState state) {

        final String sql = "UPDATE EMAILHISTORY  SET EMHSTATE = '" + state.toString() + "', EMHLASTTRYDATE = '" + AppUtils.getCurrentDateTimeIso() + "' " + " WHERE EMHIDMAIL = " + id;

        try {
            DataBaseHelper.executeSql(context, sql);
        } catch (SQLException exception) {

            // Failures are logged and swallowed so that one failed update does not stop the
            // remaining recipients.
            AppUtils.logException(exception);
        }
    }

    /**
     * Returns an empty string on success, or else a message for the user. Send exceptions never
     * escape, but recording history can still throw.
     */
    public String send() {

        final MailSender sender = new MailSender(context, subject, body);

        sender.setRecipients(recipients);

        for (Attachment attachment : attachments) {
            // Attachments whose file is missing are skipped. One that fails to attach is logged,
            // and the mail still goes without it.
            if (attachment != null && attachment.file.exists()) {

                try {
                    sender.addAttachment(attachment);
                } catch (MessagingException exception) {
                    AppUtils.logException(exception);
                }
            }
        }

        String error = "";

        // Catch order matters: AuthenticationFailedException and SendFailedException extend
        // MessagingException, so they must come first to get their specific messages.
        try {

            // When sync is off, the network flag only picks which message explains the refusal.
            // Both cases land in the generic Exception handler, so the error gets the "Exception :
            // " prefix.
            if (AppUtils.isSyncEnabled(context)) {

                sender.send();
            } else if (AppUtils.networkUnavailable) {

                throw new Exception(context.getString(R.string.error_no_network));
            } else {

                throw new Exception(context.getString(R.string.error_sync_disabled));
            }

        } catch (AuthenticationFailedException exception) {

            error = context.getString(R.string.error_authentication_failed);
        } catch (SendFailedException exception) {
            if (exception.getMessage() != null) {

                // Messages containing this text get a localized message; any other message keeps
                // its raw text behind the class name.
                if (exception.getMessage().contains("Authentication Required")) {

                    error = context.getString(R.string.error_authentication_required);
                } else {

                    error = "SendFailedException : " + exception.getMessage();
                }
            } else {

                // A null message yields "SendFailedException : null".
                error = "SendFailedException : " + exception.getMessage();
            }
        } catch (MessagingException exception) {
            if (exception.getMessage() != null) {

                if (exception.getMessage().contains("Could not connect to SMTP host")) {

                    error = context.getString(R.string.error_smtp_connection);
                } else {

                    error = "MessagingException : " + exception.getMessage();
                }
            } else {

                error = "MessagingException : " + exception.getMessage();
            }
        } catch (Exception exception) {

            // Also catches MailSender's configuration errors, such as a missing host or an invalid
            // address, whose text is already localized.
            error = "Exception : " + exception.getMessage();
        }

        // Any non-empty error, including the no-network and sync-disabled cases, records ERROR.
        if (StringUtils.isNullOrEmpty(error)) {

            recordSent();
        } else {

            recordError(error);
        }

        return error;
    }

    public EmailHistory(boolean enabled, MessageType type, int existingId, Context context,
                        String[] recipients, String subject, String body, Attachment... attachments) {
        super();

        this.context = context;
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
        // A null attachment array becomes an empty list. Elements may still be null; sending and
        // recording skip them.
        this.attachments.addAll(Arrays.asList(attachments == null
                ? new Attachment[0]
                : attachments));
        this.messageType = type;
        this.existingId = existingId;
        this.enabled = enabled;
    }

    /**
     * The constant name, not the designation, is stored in EMHMESSAGETYPE, because the history
     * code uses toString().
     */
    public enum MessageType {

        OFFRE("Offre"),

        COMMANDE("Commande"),

        RESERVATION("Réservation"),

        OPERATION_LIVRAISON("Opération de livraison"),

        BLIVRAISON("Bon de livraison"),

        BNONLIVRAISON("Bon de non livraison"),

        BREPRISE("Reprise"),

        TICKET("Ticket"),

        FACTURE("Facture"),

        OUVERTURE_CAISSE("Ouverture de caisse"),

        CLOTURE_CAISSE("Clôture de caisse"),

        TICKET_RETOUR("Ticket retour"),

        AVOIR("Avoir"),

        BANDE_CONTRLE("Bande de controle"),

        LISTE_REGLEMENT("Liste des règlements"),

        CLOTURE_MENSUELLE("Clôture mensuelle"),

        CLOTURE_ANNUELLE("Clôture annuelle"),

        RAPPORT_CRASH("Rapport erreur"),

        PARTAGE_OPERATION("Partage opération"),

        TICKET_X("Ticket X");

        public final String designation;

        MessageType(String designation) {

            this.designation = designation;
        }
    }

    /**
     * Stored in EMHSTATE by constant name through toString().
     */
    public enum SendState {

        SENT("Envoyé"),

        ERROR("En erreur"),

        IGNORE("Ignoré");

        public final String designation;

        SendState(String designation) {

            this.designation = designation;
        }
    }
}
