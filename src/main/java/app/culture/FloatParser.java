/*
 * Parses text to a Float, returning the given default whenever parsing throws, including on null
 * input.
 */
package app.culture;

public abstract class FloatParser
{
	public static Float parseFloatOrDefault(final String toParse, final float defaultValue){

		try{
			return Float.parseFloat( toParse );
		}catch (final Exception Ex){ return defaultValue;}
	}
}
