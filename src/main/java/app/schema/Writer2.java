/*
 * Contract for writing a value to a kotlinx Encoder, described by the same schema descriptor.
 */
package app.schema;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface Writer2 {
	SerialDescriptor getSchema();

	void write(Encoder request, Object value);
}
