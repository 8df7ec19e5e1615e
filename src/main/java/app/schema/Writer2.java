package app.schema;

import app.codec.WriteRequest;
import app.descriptor.SchemaType;

/**
 * Encodes a value into a request according to the schema it reports.
 */
public interface Writer2 {
	SchemaType getSchema();

	void write(WriteRequest request, Object value);
}
