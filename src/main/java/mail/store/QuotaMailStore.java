package mail.store;

import java.util.Properties;

import javax.mail.QuotaAwareStore;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Base for stores that support quota queries.
 */
public abstract class QuotaMailStore extends Store implements QuotaAwareStore {

    // created with an empty session and without a URL name
    protected QuotaMailStore() {
        // Store receives a Session with empty properties and a null URLName.
        super(Session.getInstance(new Properties()), null);
    }

}
