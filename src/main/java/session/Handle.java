package session;

import async.AsyncResult;

/**
 * Both calls hand back a pending AsyncResult instead of the value itself.
 */
public interface Handle {

    /**
     * Returns the id.
     * @return pending id result
     */
    AsyncResult getId();

    /**
     * @param value flag passed on with the request
     * @return pending result
     */
    AsyncResult open(boolean value);
}
