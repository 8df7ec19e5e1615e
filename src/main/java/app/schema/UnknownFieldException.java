/*
 * Schema error for an unrecognised field; the int constructor puts the field index into the
 * message.
 */
package app.schema;

public final class UnknownFieldException
  extends SchemaException
{
  public UnknownFieldException(String message)
  {
    super(message);
  }
  
  public UnknownFieldException(int index)
  {
    this("An unknown field for index " + index);
  }
}
