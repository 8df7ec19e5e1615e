/*
 * Static SQLite helpers that fetch the database from DataBaseHelper on each call and use it to
 * look up sectors, phases, lots, cultures and parameter designations. They also count lots and
 * events, and delete an event together with its stock records. Most lookups read only the first
 * row of their query. When nothing matches, they return an empty string, zero, false or an empty
 * list. The phase-id lists use the string form that countUnrealizedLots binds into its IN clause.
 * getCultureQuantities is the exception: it hands back an open cursor and does not read it.
 */
package app.culture;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.AppConfig;
import app.util.DataBaseHelper;
import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.List;

public abstract class StockQueries
{
	/**
	 * True when at least one SECTEUR row has this code; String.valueOf turns a null code into the
	 * text "null" rather than a null bind argument.
	 */
	public static boolean sectorExists(final Context context, final String code)
	{
		final String sectorParamQuery = "SELECT SECCODE FROM SECTEUR WHERE SECCODE = ?";

		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );
		final Cursor mCurSite = db.rawQuery( sectorParamQuery, new String[] { String.valueOf( code ) } );

		final boolean exists = mCurSite.moveToNext( );

		mCurSite.close( );
		return exists;
	}

	/**
	 * A lot counts when LOTREALISE is null or 0, or when it is 2 with a null or zero realised
	 * quantity, and its phase is in the list. The ids are bound in list order, one per
	 * placeholder.
	 */
	public static int countUnrealizedLots(final Context context, final List<String> phaseIds)
	{
		final StringBuilder connectorList = new StringBuilder( );
		for ( int i = 0; i < phaseIds.size( ); i++ )
		{
			// The first id gets a bare placeholder and later ones get a leading comma, so three
			// ids give "?,?,?" with no trailing separator.
			connectorList.append( i == 0 ? "?" : ",?" );
		}

		final String lotNbSQL = "SELECT COUNT(LOTIDLOTPROD) AS NbreLot FROM LOTPROD WHERE "
				+ "(coalesce(LOTREALISE,0) = 0 OR (LOTREALISE = 2 AND coalesce(LOTQTEREALISEE,0) = 0)) AND "
				+ "(LOTPROD.LOTIDPHASE IN (" + connectorList + "))";

		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );
		final Cursor mCurSearch = db.rawQuery( lotNbSQL, phaseIds.toArray( new String[ 0 ] ) );

		int nbLot = 0;
		if ( mCurSearch.moveToNext( ) )
		{
			nbLot = mCurSearch.getInt( mCurSearch.getColumnIndex( "NbreLot" ) );
		}

		mCurSearch.close( );

		return nbLot;
	}

	public static int countFabricationEvents(final Context context)
	{
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );

		// The fabrication label from resources is placed inside single quotes in the SQL, so it
		// must not itself contain a single quote.
		final String nbFabs = "SELECT COUNT(LEVIDLOTPROD) AS NbFab FROM  LIGEVENEMENT WHERE LEVTYPE = '"
				+ context.getString( R.string.lab_LevTypeFabrication ) + "'";

		final Cursor mCurTag = db.rawQuery( nbFabs, null );
		int nbLots = 0;
		if ( mCurTag.moveToNext( ) )
		{
			nbLots = mCurTag.getInt( mCurTag.getColumnIndex( "NbFab" ) );
		}

		mCurTag.close( );

		return nbLots;
	}

	/**
	 * Deletes the event line and every line pointing to it through either origin column. Then, for
	 * each lot that has a stock movement on this event, it removes or reverts the stock lot and
	 * deletes that lot's movements. Last, it deletes or reverts the culture. The movement select
	 * runs before any MVTSTOCK delete, so it still sees this event's rows.
	 */
	public static void deleteEventCascade(final Context context, final int evtId, final int cultureId)
	{
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );

		final String del = "DELETE FROM LIGEVENEMENT" //
				+ " WHERE LEVIDLIGEVENEMENT = " + evtId //
				+ " OR LEVIDEVENEMENTORIGIN = " + evtId //
				+ " OR LEVIDLIGEVENEMENTORIGIN = " + evtId;
		db.execSQL( del );
		final String selectLots = "SELECT MVSLOTSTOCK FROM MVTSTOCK WHERE MVSIDLIGEVENEMENT = " + evtId;
		final Cursor lotCursor = db.rawQuery( selectLots, null );
		while ( lotCursor.moveToNext( ) )
		{
			final int lotId = lotCursor.getInt( lotCursor.getColumnIndex( "MVSLOTSTOCK" ) );
			deleteLotStock( context, lotId );
			// Removes every movement of the lot, including movements recorded for other events on
			// the same lot.
			deleteMvtStock( context, lotId );
		}
		lotCursor.close( );

		deleteCulture( context, cultureId );

	}

	/**
	 * Culture rows with CULTYPEORIGINE 0 are deleted, while rows with origin 1 are kept with
	 * CULTYPE set to 1. Rows with any other origin value are left untouched.
	 */
	private static void deleteCulture(final Context context, final int cultureId)
	{
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );

		final String delCulture = "DELETE FROM CULTURE" //
				+ " WHERE CULCODE = " + cultureId //
				+ " AND CULTYPEORIGINE = 0";
		db.execSQL( delCulture );

		final String updateCulture = "UPDATE CULTURE" //
				+ " SET CULTYPE = 1" //
				+ " WHERE CULCODE = " + cultureId //
				+ " AND CULTYPEORIGINE  = 1";
		db.execSQL( updateCulture );
	}

	/**
	 * Stock lots with STOFORECASTORIGINE 0 are deleted, while those with origin 1 are kept with
	 * STOFORECAST set to 1. Other origin values are not touched.
	 */
	private static void deleteLotStock(final Context context, final int lotId)
	{
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );

		final String del = "DELETE FROM LOTSTOCK" //
				+ " WHERE STOIDLOTSTOCK = " + lotId //
				+ " AND STOFORECASTORIGINE = 0";
		db.execSQL( del );

		final String update = "UPDATE LOTSTOCK" //
				+ " SET STOFORECAST = 1" //
				+ " WHERE STOIDLOTSTOCK = " + lotId //
				+ " AND STOFORECASTORIGINE = 1";
		db.execSQL( update );
	}

	private static void deleteMvtStock(final Context context, final int lotId)
	{
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );
		final String del = "DELETE FROM MVTSTOCK" //
				+ " WHERE MVSLOTSTOCK = " + lotId;

		db.execSQL( del );
	}

	/**
	 * Joins the lot to its phase and to the phase's DESIGN4 and DESIGN5 parameters. Coalesce turns
	 * missing joins into empty strings, so a known lot with no parameters gives a single space,
	 * while an unknown lot id gives "".
	 */
	public static String getLotDesignations(final Context context, final int lotId)
	{
		String designations = "";

		final String querySectors = "SELECT coalesce(DESIGN4.PARDESIGNATION,'') AS PARDESIGNATION1, "
				+ "coalesce(DESIGN5.PARDESIGNATION,'')AS PARDESIGNATION2 "
				+ "FROM LOTPROD LEFT JOIN PHASE ON LOTIDPHASE = PHAIDPHASE "
				+ "LEFT JOIN DESIGN4 ON PHADS4CODE = DESIGN4.PARCODEPARAM "
				+ "LEFT JOIN DESIGN5 ON PHADS5CODE  = DESIGN5.PARCODEPARAM "
				+ "WHERE LOTIDLOTPROD=" + lotId;

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, null );
		if ( mcur.moveToNext( ) )
		{
			designations = mcur.getString( mcur.getColumnIndex( "PARDESIGNATION1" ) ) + " " //
					+ mcur.getString( mcur.getColumnIndex( "PARDESIGNATION2" ) );
		}
		mcur.close( );
		return designations;
	}

	/**
	 * Reads the DESIGN4 and DESIGN5 designations of the first culture row linked to the lot,
	 * joined by a space.
	 */
	public static String getCultureParamDesignations(final Context context, final int lotId)
	{
		String designations = "";

		final String querySectors = "SELECT coalesce(DESIGN4.PARDESIGNATION,'') AS CULDESIGNATION1 ,  "
				+ "coalesce(DESIGN5.PARDESIGNATION,'') As CULDESIGNATION2 "
				+ "FROM  CULTURE LEFT JOIN DESIGN4  ON CULDS4CODE  = DESIGN4.PARCODEPARAM "
				+ "LEFT JOIN DESIGN5  ON CULDS5CODE  = DESIGN5.PARCODEPARAM "
				+ "WHERE CULIDLOTPROD =" + lotId;

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, null );
		if ( mcur.moveToNext( ) )
		{
			designations = mcur.getString( mcur.getColumnIndex( "CULDESIGNATION1" )) + " " //
					+ mcur.getString( mcur.getColumnIndex( "CULDESIGNATION2" )) ;
		}
		mcur.close( );
		return designations;
	}

	/**
	 * Joins the three phase designations with spaces. For example, "A", NULL and "C" give "A  C",
	 * with two spaces, because coalesce turns the NULL into an empty string.
	 */
	public static String getPhaseDesignations(final Context context, final int lotId)
	{
		String designations = "";

		final String querySectors = "SELECT coalesce(PHADESIGNATION1,'') AS PHADESIGNATION1, " //
				+ "coalesce(PHADESIGNATION2,'') AS PHADESIGNATION2, " //
				+ "coalesce(PHADESIGNATION3,'') AS PHADESIGNATION3 " //
				+ "FROM  PHASE " //
				+ "LEFT JOIN LOTPROD " //
				+ "ON LOTIDPHASE = PHAIDPHASE " //
				+ "WHERE LOTIDLOTPROD=" + lotId;

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, null );
		if ( mcur.moveToNext( ) )
		{
			designations = mcur.getString( mcur.getColumnIndex( "PHADESIGNATION1" ) ) + " " //
					+ mcur.getString( mcur.getColumnIndex( "PHADESIGNATION2" ) ) + " " //
					+ mcur.getString( mcur.getColumnIndex( "PHADESIGNATION3" ) );
		}
		mcur.close( );
		return designations;
	}

	/**
	 * Same shape as the phase designations, but read from the first culture row whose CULIDLOTPROD
	 * is the lot id.
	 */
	public static String getCultureDesignations(final Context context, final int lotId)
	{
		String designations = "";

		final String querySectors = "SELECT coalesce(CULDESIGNATION1,'') AS CULDESIGNATION1 ,  "
				+ "coalesce(CULDESIGNATION2,'') As CULDESIGNATION2, "
				+ "coalesce(CULDESIGNATION3,'') AS CULDESIGNATION3 "
				+ "FROM  CULTURE WHERE CULIDLOTPROD =" + lotId;

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, null );
		if ( mcur.moveToNext( ) )
		{
			designations = mcur.getString( mcur.getColumnIndex( "CULDESIGNATION1" ) ) + " " //
					+ mcur.getString( mcur.getColumnIndex( "CULDESIGNATION2" ) ) + " " //
					+ mcur.getString( mcur.getColumnIndex( "CULDESIGNATION3" ) );
		}
		mcur.close( );
		return designations;
	}

	/**
	 * Returns the code of the first sector row for the site; the query has no ORDER BY, so with
	 * several sectors the row chosen is not fixed.
	 */
	public static String getSectorCode(final Context context, final String siteName)
	{
		String secCode = "";

		final String querySectors = "SELECT  SECCODE FROM SECTEUR WHERE  SECSITE= ?";

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, new String[] { String.valueOf( siteName ) } );
		if ( mcur.moveToNext( ) )
		{
			secCode = mcur.getString( mcur.getColumnIndex( "SECCODE" ) );
		}
		mcur.close( );

		return secCode;
	}

	/**
	 * The where argument is appended after a space and must carry its own WHERE keyword. For
	 * example, ("PHASE", "PHAAPPLYCPTAUTO", "WHERE PHAIDPHASE = 5") runs "SELECT PHAAPPLYCPTAUTO
	 * FROM PHASE WHERE PHAIDPHASE = 5". This overload binds no arguments, so where must not
	 * contain "?".
	 */
	public static String queryColumn(final Context context, final String tableName, final String columnName,
			final String where)
	{
		return queryColumn( context, tableName, columnName, where, null );
	}

	private static String queryColumn(final Context context, final String tableName, final String columnName,
			final String where, final String[] whereArgs)
	{
		String auto = "";

		// columnName is both the selected expression and the name looked up in the result, and an
		// empty where returns the value from the table's first row.
		final String querySectors = "SELECT " + columnName + " FROM " + tableName + " " + where;

		final SQLiteDatabase locSD = DataBaseHelper.getDatabase( context );
		final Cursor mcur = locSD.rawQuery( querySectors, whereArgs );

		if ( mcur.moveToNext( ) )
		{
			auto = mcur.getString( mcur.getColumnIndex( columnName ) );
		}
		mcur.close( );
		return auto;
	}


	/**
	 * Maps primitive class tokens to their wrappers, for example int.class to Integer.class. Any
	 * other class, including a wrapper, comes back unchanged.
	 */
	public static Class toBoxedClass(final Class primitiveClass)
	{

		if (primitiveClass == int.class) {
			return Integer.class;
		} else if (primitiveClass == float.class) {
			return Float.class;
		} else if (primitiveClass == byte.class) {
			return Byte.class;
		} else if (primitiveClass == double.class) {
			return Double.class;
		} else if (primitiveClass == long.class) {
			return Long.class;
		} else if (primitiveClass == char.class) {
			return Character.class;
		} else if (primitiveClass == boolean.class) {
			return Boolean.class;
		} else if (primitiveClass == short.class) {
			return Short.class;
		} else if (primitiveClass == void.class) {
			return Void.class;
		} else {
			return primitiveClass;
		}
	}

	/**
	 * Only the Integer, Long, Float and Double classes select a numeric getter, and its boxed
	 * result is cast to the type. Any other type, including int.class, reads the column with
	 * getString and casts the String. That cast succeeds for String or Object and throws
	 * ClassCastException for other types.
	 */
	public static <T> T getColumnValue(Class<T> type, Cursor cursor, String column){
		if (type == Integer.class) {
			return (T) toBoxedClass(type).cast(cursor.getInt(cursor.getColumnIndex(column)));
		} else if (type == Long.class) {
			return (T) toBoxedClass(type).cast(cursor.getLong(cursor.getColumnIndex(column)));
		} else if (type == Float.class) {
			return (T) toBoxedClass(type).cast(cursor.getFloat(cursor.getColumnIndex(column)));
		} else if (type == Double.class) {
			return (T) toBoxedClass(type).cast(cursor.getDouble(cursor.getColumnIndex(column)));
		}
		else {
			return (T) toBoxedClass(type).cast(cursor.getString(cursor.getColumnIndex(column)));
		}
	}


	/**
	 * Because LOTPROD, PHASE, DESIGN4 and DESIGN5 are all joined, columnName may name a column of
	 * any of them. The value comes from the first row, and "" means no lot matched.
	 */
	public static String getLotParamValue(final Context context, final String columnName, final String lotId)
	{
		String paramValue = "";

		final String querySectors = "SELECT  " + columnName
				+ " FROM LOTPROD LEFT JOIN PHASE ON LOTIDPHASE = PHAIDPHASE"
				+ " LEFT JOIN DESIGN4 ON PHADS4CODE = DESIGN4.PARCODEPARAM"
				+ " LEFT JOIN DESIGN5 ON PHADS5CODE  = DESIGN5.PARCODEPARAM"
				+ " WHERE LOTIDLOTPROD= ?";

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcur = dbi.rawQuery( querySectors, new String[] { String.valueOf( lotId ) } );
		if ( mcur.moveToNext( ) )
		{
			paramValue = mcur.getString( mcur.getColumnIndex( columnName ) );
		}
		mcur.close( );
		return paramValue;
	}

	public static String getParamDesignation(final SQLiteDatabase db, final String paramCode, final String tableName)
	{
		String designation = "";

		// Uses the caller's database, and the table name is concatenated into the SQL. The
		// designation is read by position, column 0, since it is the only column selected.
		final Cursor schemaCursor = db.rawQuery( "SELECT PARDESIGNATION FROM " + tableName
				+ " WHERE PARCODEPARAM = ?", new String[] { String.valueOf( paramCode ) } );

		if ( schemaCursor.moveToNext( ) )
		{
			designation = schemaCursor.getString( 0 );
		}
		schemaCursor.close( );

		return designation;

	}

	/**
	 * Renvoie le libellé d'un secteur de production à partir de son code.
	 *
	 * @param context  Current application context.
	 * @param sectorCode Sector code.
	 * @return Sector label.
	 */
	public static String getSectorLabel(final Context context, final String sectorCode)
	{

		final String query = " SELECT SECLIBELLE  FROM SECTEUR WHERE SECCODE = ?";

		final SQLiteDatabase locSD = DataBaseHelper.getDatabase( context );

		// Try-with-resources closes the cursor on the early return as well as on the fall-through.
		try (Cursor mcur = locSD.rawQuery( query, new String[] { String.valueOf( sectorCode ) } ))
		{
			if ( mcur.moveToNext( ) )
			{
				return mcur.getString( 0 );
			}
		}
		return "";
	}

	/**
	 * Lists every PHASE id as a string, in the order SQLite returns them.
	 */
	public static List<String> getPhaseIds(final Context context)
	{

		final List<String> phIds = new ArrayList<>( );

		final String querySearch = "SELECT PHAIDPHASE  FROM PHASE ";

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mCurSearch = dbi.rawQuery( querySearch, null );

		while ( mCurSearch.moveToNext( ) )
		{
			phIds.add( mCurSearch.getString( mCurSearch.getColumnIndex( "PHAIDPHASE" ) ) );
		}
		mCurSearch.close( );

		return phIds;
	}

	/**
	 * Lists the ids of phases whose PHATPHCODE equals the code; a null code is bound as the text
	 * "null".
	 */
	public static List<String> getPhaseIdsByCode(final Context context, final String tphCode)
	{
		final List<String> phIds = new ArrayList<>( );

		final String querySearch = "SELECT PHAIDPHASE  FROM PHASE  WHERE PHATPHCODE =?";
		final SQLiteDatabase db = DataBaseHelper.getDatabase( context );
		final Cursor mCurSearch = db.rawQuery( querySearch, new String[] { String.valueOf( tphCode ) } );

		while ( mCurSearch.moveToNext( ) )
		{
			phIds.add( mCurSearch.getString( mCurSearch.getColumnIndex( "PHAIDPHASE" ) ) );
		}
		mCurSearch.close( );

		return phIds;

	}

	/**
	 * The left join keeps the lot when it has no phase, so "" is returned only when no LOTPROD row
	 * has this id.
	 */
	public static String getLotUprCode(final Context context, final String lotId)
	{
		String uptCode = "";
		final String queryPart = "SELECT PHAUPRCODE FROM LOTPROD LEFT JOIN PHASE "
				+ "ON PHASE.PHAIDPHASE = LOTPROD.LOTIDPHASE WHERE LOTIDLOTPROD= ?";

		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );

		final Cursor mcur = dbi.rawQuery( queryPart, new String[] { String.valueOf( lotId ) } );
		if ( mcur.moveToNext( ) )
		{
			uptCode = mcur.getString( mcur.getColumnIndex( "PHAUPRCODE" ) );
		}
		mcur.close( );

		return uptCode;
	}

	public static String getSectorSite(final Context context, final String sectorCode)
	{

		String siteCode = "";
		final String querySearch = "SELECT  SECSITE FROM SECTEUR WHERE SECCODE= ?";

		final SQLiteDatabase locSD = DataBaseHelper.getDatabase( context );
		final Cursor mcur = locSD.rawQuery( querySearch, new String[] { String.valueOf( sectorCode ) } );

		if ( mcur.moveToNext( ) )
		{
			siteCode = mcur.getString( mcur.getColumnIndex( "SECSITE" ) );
		}
		mcur.close( );

		return siteCode;

	}


	/**
	 * Sums CULQTEPRELEVE over the cultures of origin lots linked to this lot through LIENLOT, but
	 * only when the lot's phase equals phaseId. Grouping by phase over a single lot yields at most
	 * one row, so the loop keeps that sum. The result is 0 when there is no link or the phase
	 * differs. A null lotId gives "= null", which matches nothing, so the result is also 0.
	 */
	public static float getTakenQuantity(final Context context, final Integer lotId, final String phaseId)
	{
		float val = 0;

		final String selectSQL = " SELECT  SUM(CULQTEPRELEVE) as CULQTEPRELEVE FROM LOTPROD "
				+ " LEFT JOIN LIENLOT on LIENLOT.LILIDLOTDESTINATION = LOTPROD.LOTIDLOTPROD "
				+ " INNER JOIN  CULTURE on CULTURE.CULIDLOTPROD = LIENLOT.LILIDLOTORIGINE "
				+ " LEFT JOIN LIGEVENEMENT ON LIGEVENEMENT.LEVIDLIGEVENEMENT = (SELECT MIN(L2.LEVIDLIGEVENEMENT) "
				+ " FROM LIGEVENEMENT L2 WHERE L2.LEVIDLOTPROD = LIENLOT.LILIDLOTORIGINE) "
				+ " WHERE LOTIDLOTPROD =" + lotId
				+ " AND  LILIDLOTORIGINE > 0  AND LOTIDPHASE = ? GROUP BY LOTIDPHASE";

		final SQLiteDatabase locSD = DataBaseHelper.getDatabase( context );
		try (Cursor mcur = locSD.rawQuery( selectSQL, new String[] { String.valueOf( phaseId ) } ))
		{
			while ( mcur.moveToNext( ) )
			{
				val = mcur.getFloat( mcur.getColumnIndex( "CULQTEPRELEVE" ) );
			}
		}

		return val;
	}

	/**
	 * All three conditions must hold: the phase flag reads "1", the culture flag reads "1", and
	 * the configuration flag accessLoss is set. Evaluation short-circuits, so the culture query
	 * runs only when the phase flag is "1". A missing row reads as "" and yields false.
	 */
	public static boolean isAutoCptEnabled(final Context context, final String phaseId, final String cultureId){

		//appliquer le comptage automatique ou non à partir de la phase
		return "1".equals( StockQueries
				.queryColumn( context, "PHASE", "PHAAPPLYCPTAUTO",
						"WHERE PHAIDPHASE = ?", new String[] { String.valueOf( phaseId ) } ) )
				//appliquer le comptage automatique ou non à partir de la culture
				&& "1".equals( StockQueries
				.queryColumn( context, "CULTURE", "CULAPPLYCPTAUTO",
						"WHERE CULCODE = ?", new String[] { String.valueOf( cultureId ) } ) )
				// comptage automatique autorisé dans les options
				&& AppConfig.getInstance( context ).accessLoss;
	}

	/**
	 * True when the culture has an event line other than evtId that does not come from evtId
	 * through either origin column. The ISNULL tests keep lines with no origin, because comparing
	 * NULL with <> is never true and would drop them.
	 */
	public static boolean hasOtherEvents(final Context context, final int cultureId, final int evtId){
		final String querySearch = "SELECT LEVIDLIGEVENEMENT FROM LIGEVENEMENT WHERE LEVCULCODE = "
				+ cultureId + " AND LEVIDLIGEVENEMENT <> "
				+ evtId + " AND (LEVIDEVENEMENTORIGIN ISNULL OR LEVIDEVENEMENTORIGIN <>" + evtId
				+ ") AND (LEVIDLIGEVENEMENTORIGIN ISNULL OR LEVIDLIGEVENEMENTORIGIN <>" + evtId + ")";
		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );
		final Cursor mcurSearch = dbi.rawQuery( querySearch, null );

		final boolean hasOtherEvents = mcurSearch.moveToNext( );
		mcurSearch.close( );
		return hasOtherEvents;
	}

	/**
	 * Tests if the BAF manufacture mode is set on entry 13 of the DEFSYS table
	 * @param context
	 *            Context
	 * @return true or false
	 */

	public static boolean hasBafDefSys(final Context context)
	{
		final String selectSQL = "Select DEFIDDEFSYS FROM DEFSYS WHERE DEFIDDEFSYS= 13 AND DEFMANUFACTURE = 'BAF'";


		final SQLiteDatabase locSD = DataBaseHelper.getDatabase( context );
		Cursor mCurSite = locSD.rawQuery( selectSQL, null );
		final boolean hasRow = mCurSite.moveToNext( );
		mCurSite.close();
		return hasRow;
	}


	public static boolean paramExists(final SQLiteDatabase db, final String paramCode, final String paramTable)
	{
		// Only row existence is used; the designation column is fetched but never read, and the
		// table name is concatenated into the SQL.
		final String paramQuery = "SELECT PARCODEPARAM, PARDESIGNATION FROM " + paramTable
				+ " WHERE PARCODEPARAM = ?";

		final Cursor mCurSite = db.rawQuery( paramQuery, new String[] { String.valueOf( paramCode ) } );

		final boolean exists = mCurSite.moveToNext( );
		mCurSite.close();
		return exists;
	}

	/**
	 * Returns the cursor unread and open, so the caller must move it to a row and close it.
	 * Coalesce maps null quantities to 0. Rows whose CULTYPE is 0 or NULL are excluded, since NULL
	 * <> 0 is not true.
	 */
	public static Cursor getCultureQuantities(final Context context, final int lotId)
	{
		String queryCulturePart = "SELECT " //
				+ "coalesce(CULNBPARUNITE, 0) AS CULNBPARUNITE, "
				+ " coalesce(CULQTE, 0) AS CULQTE, "
				+ " coalesce(CULQTEFAB, 0) AS CULQTEFAB "
				+ "FROM CULTURE"
				+ " WHERE CULIDLOTPROD=" + lotId + " AND CULTYPE <> 0";
		final SQLiteDatabase dbi = DataBaseHelper.getDatabase( context );

		return dbi.rawQuery( queryCulturePart, null );
	}
}
