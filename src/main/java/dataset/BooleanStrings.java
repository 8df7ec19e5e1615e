/*
 * Converts a boolean to the strings "1" and "0", and tests whether a string is one of those two.
 */
package dataset;

public abstract class BooleanStrings 
{
	public static boolean parseBoolean(String booleanString)
	{
		return "1".equals(booleanString) || "0".equals(booleanString);
	}

	
	public static String formatBoolean(boolean boolValue)
	{
		String result = "0";
		
		if (boolValue == true)
		{
			result = "1";
		}

		return result;
	}
}
