package session;

import com.google.android.gms.tasks.Task;

/**
 * Both calls hand back a pending AsyncResult instead of the value itself.
 */
public interface Handle {

    /**
     * Returns the id.
     * @return pending id result
     */
    Task getId();

    /**
     * @param value flag passed on with the request
     * @return pending result
     */
    Task open(boolean value);
}
