package app.schema;

import app.codec.ReadRequest;
import app.descriptor.SchemaType;

/**
 * Decodes a value from a request according to the schema it reports.
 */
public interface Reader2 {
	Object read(ReadRequest request);

	SchemaType getSchema();
}
