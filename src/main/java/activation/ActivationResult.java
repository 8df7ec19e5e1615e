/*
 * Two-valued result that Activation.activate hands back to its callers.
 */
package activation;

/**
 * Outcome of the decoder's activation: SUCCESS when the decoder answered 1, FAILURE otherwise.
 */
public enum ActivationResult {
    SUCCESS,
    FAILURE
}
