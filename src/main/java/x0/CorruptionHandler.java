package x0;

import qc.Continuation;

/**
 * Called with corrupted data to supply a replacement value.
 */
public interface CorruptionHandler {
   Object handle(CorruptionException exception, Continuation continuation);
}
