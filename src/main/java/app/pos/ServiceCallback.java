/*
 * Single hook that a caller passes to ServiceBinder.bind.
 */
package app.pos;

/**
 * Called on the main thread once the POS control Service is bound.
 */
public interface ServiceCallback {
    void onServiceConnected();
}
