package exceptions;

/**
 * Checked error raised by a data set callback; ClientDataSet and Record report its message.
 * It is a ValidationException2, so the hooks that declare the latter may raise it too.
 */
public class ValidationException extends ValidationException2
{
	public ValidationException(String message)
	{
		super(message);
	}
}
