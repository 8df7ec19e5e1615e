/*
 * Contract for reading a value from a kotlinx Decoder, described by getSchema.
 */
package app.schema;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

public interface Reader2 {
	Object read(Decoder request);

	SerialDescriptor getSchema();
}
