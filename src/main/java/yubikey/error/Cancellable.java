package yubikey.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a cancellable task.
 */
public abstract class Cancellable {
    private static final Logger LOG = LoggerFactory.getLogger(Cancellable.class);
    /**
     * Only cancel writes this field, under the object's lock, and nothing shown resets it.
     */
    private boolean cancelled = false;

    /**
     * Marks the task as cancelled.
     */
    public synchronized final void cancel() {
        cancelled = true;

    }
}
