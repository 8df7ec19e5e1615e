/*
 * Reads scanning and display settings from the default SharedPreferences, looking up each key and
 * each compared value through string resources. Unset boolean flags read as false, and the
 * socket-mode check compares the value returned by getScanMode.
 */
package app.culture;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.ralrevex.android.hm1.R;

public abstract class ScanPreferences
{
	public static boolean isDateManagementEnabled(final Context _context){

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);

		return  sharedPref.getBoolean(_context
				.getString( R.string.pref_Gestion_Datekey ), false );
	}

	public static boolean isViableQuantityEntryEnabled(final Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );

		return sharedPref.getBoolean( context
				.getString( R.string.pref_Rebus_SaisieQuantityViableKey ), false );
	}

	public static boolean isScanSocketMode(final Context context){
		String modeScan = getScanMode( context );

		return modeScan.equals( context.getString( R.string.pref_Scan_Mode_Socket_Scan )  );
	}


	/**
	 * Returns a SQL column expression for the stock quantity, not a number. It gives the available
	 * column when the stored display choice equals the available-quantity value, which is also the
	 * default when nothing is stored. Any other stored value gives the physical-minus-available
	 * difference.
	 */
	public static String getAvailabilityQuantityColumn(final Context context){

		String  dispo = "STOSTOCKDISPO";
		String nonDispo = "STOSTOCKPHYSIQUE - STOSTOCKDISPO";

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );

		String pref = sharedPref.getString( context.getResources().getString( R.string.pref_AffichageQte_key), context.getResources().getString( R.string.value_affichage_Qte_Dispo) );
		if ( pref.equals( context.getResources().getString( R.string.value_affichage_Qte_Dispo ) ) )
		{
			return dispo;
		}

		return nonDispo;
	}

	public static String getScanMode(final Context context){

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );

		String defaultVal = context.getString( R.string.pref_Scan_Mode_DefaultValue_Aucun );
		String scanOption = sharedPref.getString(
				context.getString( R.string.pref_Scan_Mode_Key ),
				defaultVal );

		// Yields the stored mode, or the default resource value when the key is unset.
		return sharedPref.getString(
				context.getString( R.string.pref_Scan_Mode_Key ),
				defaultVal );

	}
}
