package exceptions;

/**
 * Checked error raised by a data set callback; ClientDataSet and Record report its message.
 */
public class ValidationException2 extends Exception
{
	public ValidationException2(String message)
	{
		super(message);
	}
}
