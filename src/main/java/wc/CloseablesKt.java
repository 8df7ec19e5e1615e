/*
 * Closes a resource after use without hiding an earlier failure: close errors are attached as
 * suppressed to the pending cause, or propagate when there is none.
 */
package wc;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public abstract class CloseablesKt {
   public static final void closeFinally(Closeable c, Throwable cause) {
      try {
         if (c != null) {
            if (cause == null) {
               c.close();
            } else {
               try {
                  c.close();
               } catch (Throwable closeException) {
                  // Keeps the original cause as the exception that propagates, recording the close
                  // failure on it.
                  ExceptionsKt.addSuppressed(cause, closeException);
               }

            }
         }
      } catch (IOException e) {
         // rethrown unchecked, the method declares no checked exception
         throw CloseablesKt.<RuntimeException>sneakyThrow(e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
