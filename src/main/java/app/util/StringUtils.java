/*
 * Null-tolerant string helpers for case-insensitive search and comparison, and for splitting on a
 * literal separator.
 */
package app.util;

import java.util.regex.Pattern;

public abstract class StringUtils {
	
	public static boolean containsIgnoreCase(CharSequence str, String search) 
	{
		if (str == null || search == null) 
			return false;

		// Lowercasing uses the default locale, so results can differ with the device locale.
		String strText = str.toString().toLowerCase();
		return strText.contains(search.toLowerCase());
	}
	
	public static int indexOfIgnoreCase(CharSequence str, String search)
	{
		if (str == null || search == null) 
			return -1;
		
		String strText = str.toString().toLowerCase();
		return strText.indexOf(search.toLowerCase());	
	}
	
	public static boolean equalsNullSafe(String str1, String str2) 
	{
    	// Two nulls are equal; a single null never equals a value.
    	return (str1 == null && str2 == null) || (str1 != null && str1.equals(str2));
	}
	
	public static boolean equalsIgnoreCaseNullSafe(CharSequence str1, String str2) 
	{
    	if(str1 == null && str2 == null)
    		return true;
    	else if(str1 == null || str2 == null)
    		return false;
    	else
    		return str1.toString().equalsIgnoreCase(str2);
	}
	
	public static boolean isNullOrEmpty(CharSequence str)
	{
		return str == null || str.toString().isEmpty();
	}
	
	public static String[] splitLiteral(String text, String split)
	{
		if(text == null)
			return new String[]{};
		
		if(split == null)
			return new String[]{ text };
		
		// Quoting makes regex characters literal, e.g. splitting a.b.c on "." gives three parts
		// instead of none; String.split drops trailing empty parts.
		split = Pattern.quote(split);
		return text.split(split);
	}
	
}
