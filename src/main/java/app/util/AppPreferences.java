/*
 * Reads two settings from the app's default shared preferences, with keys taken from string
 * resources: a set of selected item strings and an enabled flag. Each call reads the stored value
 * again, so changes made elsewhere show up at once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import fr.ralrevex.android.hm1.R;

public final class AppPreferences {

	private Context context;
	private SharedPreferences preferences;
	
	AppPreferences(Context context)
	{
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static AppPreferences forContext(Context context)
	{
		AppPreferences pref = new AppPreferences(context);
		return pref;
	}
	
	public Set<String> getSelectedItems()
	{
		Set<String> defaultVal = new HashSet<String>();
		return preferences.getStringSet(context.getString(R.string.selectedItemsPrefKey), defaultVal);
	}
	
	public boolean isEnabled()
	{
		// Defaults to false when the key has never been written.
		return preferences.getBoolean(context.getString(R.string.enabledPrefKey), false);
	}
	
	
}
