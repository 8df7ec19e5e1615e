package mail.store;

import javax.mail.QuotaAwareStore;
import javax.mail.Store;

/**
 * Base for stores that support quota queries.
 */
public abstract class QuotaMailStore extends Store implements QuotaAwareStore {

    // created without a session or URL name
    protected QuotaMailStore() {
        // Store receives a null Session and a null URLName, so subclasses start with neither.
        super(null, null);
    }

}
