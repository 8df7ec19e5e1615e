package exceptions;

/**
 * Checked error raised by a data set callback; ClientDataSet and Record report its message.
 */
public class DataException extends Exception
{
	public DataException(String message)
	{
		super(message);
	}
}
