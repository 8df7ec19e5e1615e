package app.schema;

import app.descriptor.SchemaType;

/**
 * Combines reading and writing; one getSchema serves both parent interfaces.
 */
public abstract interface Binding
  extends Writer2, Reader2
{
  @Override
  public abstract SchemaType getSchema();
}
