/*
 * Base unchecked error for schema problems; being an IllegalArgumentException, it reaches callers
 * catching that type.
 */
package app.schema;

public abstract class SchemaException
  extends IllegalArgumentException
{
  public SchemaException(String message)
  {
    super(message);
  }
  
  public SchemaException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
