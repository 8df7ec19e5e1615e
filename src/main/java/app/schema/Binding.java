/*
 * Combines the writer and reader contracts into one type sharing a schema descriptor.
 */
package app.schema;

import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract interface Binding
  extends Writer2, Reader2
{
  @Override
  public abstract SerialDescriptor getSchema();
}
