/*
 * Defines the hooks a field definition runs. Each public entry calls fixed inner names in a fixed
 * order, so a subclass may override either level. By default every hook passes the value through
 * or accepts it.
 */
package listeners;

import android.content.Context;

import dataset.Record;

/**
 * Hooks of a field definition, called by DataField. Each hook hands on to the names some
 * listeners override instead.
 */
public abstract class FieldListener
{
	public boolean validate(Context context, String value)
	{
		// The && short-circuits: onBeforeEdit runs only when onValidate returned true, and either
		// one returning false rejects the value.
		return onValidate(context, value) && onBeforeEdit(context, value);
	}

	public boolean onValidate(Context context, String value)
	{
		return true;
	}

	public boolean onBeforeEdit(Context context, String value)
	{
		return true;
	}

	public void afterAssign(String value)
	{
		onSetText(value);
	}

	public void onSetText(String value) {}

	public String formatDisplay(String value, Record record)
	{
		// Read from the inside out: the value goes through onRead, formatText, getDisplayText and
		// format in turn, and each gets the previous result and the record.
		return format(getDisplayText(formatText(onRead(value, record), record), record), record);
	}

	public String onRead(String value, Record record)
	{
		return value;
	}

	public String formatText(String value, Record record)
	{
		return value;
	}

	public String getDisplayText(String value, Record record)
	{
		return value;
	}

	public String format(String value, Record record)
	{
		return value;
	}

	public void onChanged(Context context)
	{
		// onChange always runs before onFieldChanged.
		onChange(context);
		onFieldChanged(context);
	}

	public void onChange(Context context) {}

	public void onFieldChanged(Context context) {}

	public String parseInput(String value)
	{
		// Input goes the other way: onWrite runs first, then normalizeValue on its result.
		return normalizeValue(onWrite(value));
	}

	public String onWrite(String value)
	{
		return value;
	}

	public String normalizeValue(String value)
	{
		return value;
	}
}
