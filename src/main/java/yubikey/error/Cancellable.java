package yubikey.error;

import tracing.Tracer;
import tracing.TracerFactory;

/**
 * Represents a cancellable task.
 */
public abstract class Cancellable {
    private static final Tracer LOG = TracerFactory.forClass(Cancellable.class);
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
