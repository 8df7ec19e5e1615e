/*
 * Reads values from a stream and writes them to one in suspend style, and supplies a default
 * value.
 */
package x0;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.datastore.core.CorruptionException;
import kotlin.coroutines.Continuation;

public interface Serializer {
   /**
    * Unreadable input is reported as a CorruptionException.
    */
   Object readFrom(InputStream input, Continuation continuation) throws CorruptionException;

   Object writeTo(Object value, OutputStream output, Continuation continuation) throws IOException;

   Object getDefaultValue();
}
