/*
 * Reads configuration and label data from the app's local SQLite database through the connection
 * inherited from BaseRepository, and turns it into Java objects. Most loaders follow the same
 * steps: build a SQL CASE that substitutes a localized string resource when a stored label is
 * empty, then walk the cursor and route each row to a setter by its code column. loadArticleDesign
 * fills one ArticleLabels from three tables by calling fillDesignCriteria and fillGeneralLabels
 * after its own query. Every cursor is closed in a finally block, so an exception in the row loop
 * does not leave it open.
 */
package app.stock;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fr.ralrevex.android.hm1.R;

import data.AppConfig;
import data.AppConfig.ArticleLabels;
import data.AppConfig.DesignationLabels;
import data.AppConfig.SearchLabels;
import data.AppConfig.StoCriteriaLabels;
import data.AppConfig.TitleLabels;
import repository.BaseRepository;
import app.ftp.FtpHelper;
import user.User;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataQueries extends BaseRepository {

    public DataQueries(Context context) {
        super(context);
    }

    /**
     * Returns true as soon as CULTURE holds at least one row; LIMIT 1 stops SQLite from reading
     * further rows.
     */
    public boolean hasCultures() {
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM CULTURE LIMIT 1", null);
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    public boolean isFtpReady() {
        // The file name passed on is the concatenation of two string resources. The boolean result
        // is whatever FtpHelper.sendLogFile returns for that name.
        Resources res = context.getResources();
        String getFileName = res.getString(R.string.Ftp_type_get) + res.getString(R.string.Ftp_Rep_App);
        return FtpHelper.sendLogFile(context,getFileName);
    }

    /**
     * whereClause is appended verbatim after the join, so it must be an empty string or a complete
     * trailing SQL fragment that starts with its own keyword, such as WHERE. Each result row
     * becomes one User, so a login that matches several PARAMHM1 rows appears several times in the
     * list.
     */
    public List listUsers(String whereClause) {
        List list = new ArrayList();
        String req = "SELECT SOFNAME, SOFPASSWORD, HM1IDTAB"
                + " FROM SOFTUSER LEFT JOIN PARAMHM1"
                + " ON PARAMHM1.HM1LOGIN = SOFTUSER.SOFNAME "
                + whereClause;
        // The tablet id configured in shared preferences, or the resource default when none is
        // stored. It is compared against each row's HM1IDTAB to set the User's boolean flag.
        String currTab = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_Tablet_Key)
                , context.getString(R.string.pref_Tablet_DefaultValue));
        Cursor cursor = getDatabase().rawQuery(req, null);
        try {
            while (cursor.moveToNext()) {
                String sofName = cursor.getString(cursor.getColumnIndex("SOFNAME"));
                String sofPsw = cursor.getString(cursor.getColumnIndex("SOFPASSWORD"));
                // Because of the LEFT JOIN, users with no PARAMHM1 row give a null here.
                // currTab.equals(null) is false, so such users get the flag set to false.
                String currentTab = cursor.getString(cursor.getColumnIndex("HM1IDTAB"));
                // The flag is true only when the row's tablet id equals the preference value
                // exactly. For example, a preference of "T2" with HM1IDTAB "T2" gives true, while
                // "t2" gives false.
                User b = new User(sofName, sofPsw, (currTab.equals(currentTab)));
                list.add(b);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public int countArticles() {
        int result = 0;
        // COUNT over a column counts only rows where ARTNOARTICLE is not NULL, and an aggregate
        // with no GROUP BY always returns exactly one row. The loop therefore runs once, and
        // result stays 0 only if no row comes back.
        String req = "SELECT  COUNT(ARTNOARTICLE) as nbr "
                + " FROM ARTICLE";
        Cursor cursor = getDatabase().rawQuery(req, null);
        try {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("nbr"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public int countCultures() {
        int result = 0;
        // Same single-row COUNT pattern as countArticles, applied to CULCODE in CULTURE, with its
        // own column alias.
        String req = "SELECT  COUNT(CULCODE) as nbre "
                + " FROM CULTURE";
        Cursor cursor = getDatabase().rawQuery(req, null);
        try {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("nbre"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public String getSocietyLogoName() {
        // Returns an empty string when there is no society row with number 1 or when its SOCLOGO
        // is NULL.
        String socLogoName = "";
        String req = " SELECT SOCLOGO "
                + " FROM SOCIETY "
                + " WHERE SOCNOSOCIETY = 1 ";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            if (c.moveToNext()) {
                String logoPath = c.getString(0);
                if (logoPath != null) {
                    // Backslashes are turned into forward slashes so File.getName can split
                    // Windows-style paths on Android. For example, "C:\logos\soc.png" becomes
                    // "C:/logos/soc.png", and getName returns "soc.png".
                    String normalized = logoPath.replace('\\', '/');
                    File f = new File(normalized);
                    socLogoName = f.getName();
                }
            }
        } finally {
            c.close();
        }
        return socLogoName;
    }

    public String getSocietyParam(String userName, String socParamCode) {
        // Returns "" when no row matches. If the matching row's SOCVALUE is NULL, the method
        // returns null instead.
        String socParamValue = "";
        String socParamCriteria = "";
        List<String> socParamArgs = new ArrayList<>();
        // A null userName drops the SOCUSER condition entirely, so the lookup then matches the
        // parameter code for any user.
        if (userName != null) {
            socParamCriteria = "SOCUSER = ? AND ";
            socParamArgs.add(userName);
        }
        // The selection string and the args list are built in step, so each "?" lines up with the
        // argument at the same index. With a user this gives "SOCUSER = ? AND SOCPARAM=?" with
        // args [userName, socParamCode].
        socParamCriteria += "SOCPARAM=?";
        socParamArgs.add(String.valueOf(socParamCode));
        Cursor cursor = getDatabase().query("PARAMSOC",
                new String[]{"SOCVALUE"},
                socParamCriteria, socParamArgs.toArray(new String[0]), null, null, null);
        try {
            // Only the first matching row is read; when several rows share the same user and code,
            // which one comes first is left to SQLite because no ORDER BY is given.
            if (cursor.moveToNext()) {
                socParamValue = cursor.getString(cursor.getColumnIndex("SOCVALUE"));
            }
        } finally {
            cursor.close();
        }
        return socParamValue;
    }

    /**
     * Loads the storage criteria labels, falling back to the localized defaults
     * when no designation is set.
     */
    public StoCriteriaLabels loadStorageCriteria(AppConfig aSource) {
        Resources res = context.getResources();
        // StoCriteriaLabels is an inner class of AppConfig, so it must be created through an
        // AppConfig instance with the qualified new syntax.
        StoCriteriaLabels labels = aSource.new StoCriteriaLabels();
        // Each WHEN branch keeps a non-empty stored designation, or otherwise puts in the
        // localized default for codes CR1 to CR5. The resource text is placed inside the SQL as a
        // quoted literal. A NULL PARDESIGNATION matches neither <> '' nor = '', so such a row
        // yields NULL for desig.
        String req = "SELECT PARCODEPARAM, "
                + " CASE "
                + " WHEN PARDESIGNATION <> '' THEN PARDESIGNATION||''  "
                + " WHEN PARCODEPARAM= 'CR1' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_StoCriteria1) + "'  "
                + " WHEN PARCODEPARAM= 'CR2' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_StoCriteria2) + "'  "
                + " WHEN PARCODEPARAM= 'CR3' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_StoCriteria3) + "'  "
                + " WHEN PARCODEPARAM= 'CR4' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_StoCriteria4) + "'  "
                + " WHEN PARCODEPARAM= 'CR5' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_StoCriteria5) + "'  "
                + " END AS PARDESIGNATION "
                + " FROM STODESIGNCRITERIA "
                + " ORDER BY PARCODEPARAM";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            while (c.moveToNext()) {
                String codePar = c.getString(c.getColumnIndex("PARCODEPARAM"));
                String desig = c.getString(c.getColumnIndex("PARDESIGNATION"));
                // Codes other than CR1 to CR5 fall to default and are ignored. If a code appears
                // more than once, the later row's value replaces the earlier one.
                switch (codePar) {
                    case "CR1":
                        labels.setCriteria1(desig);
                        break;
                    case "CR2":
                        labels.setCriteria2(desig);
                        break;
                    case "CR3":
                        labels.setCriteria3(desig);
                        break;
                    case "CR4":
                        labels.setCriteria4(desig);
                        break;
                    case "CR5":
                        labels.setCriteria5(desig);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            c.close();
        }
        return labels;
    }

    public TitleLabels loadGeneralDesignations(AppConfig aSource) {
        Resources res = context.getResources();
        TitleLabels labels = aSource.new TitleLabels();
        // Before each localized fallback is inserted as a SQL literal, every single quote is
        // doubled. For example, a resource reading l'article becomes 'l''article' in the query,
        // which SQLite reads back as l'article.
        String req = "SELECT FIELDNAME, "
                + " CASE "
                + " WHEN VALEUR <> '' THEN VALEUR  "
                + " WHEN FIELDNAME= 'DESIGNATION1' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.TitleDesignation1).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'DESIGNATION2' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.TitleDesignation2).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'DESIGNATION3' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.TitleDesignation3).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'DESIGNATION4' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.TitleDesignation4).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'DESIGNATION5' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.TitleDesignation5).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'CULDATEDEBUT'  "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lab_Search_CulDateDebut).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'CULUPRCODE'    "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lab_Search_CuluUprCode).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'CULCOMPLEMENT' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lab_Search_cul_complement).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'CULLOTSEMENCE' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lot_semence).replaceAll("'", "''") + "'  "
                + " END AS VALEUR "
                + " FROM PARAMLABEL"
                + " WHERE TABLENAME = 'GENERAL' "
                + " ORDER BY FIELDNAME";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            while (c.moveToNext()) {
                String fieldName = c.getString(c.getColumnIndex("FIELDNAME"));
                String desig = c.getString(c.getColumnIndex("VALEUR"));
                // Only DESIGNATION1 to DESIGNATION5, CULLOTSEMENCE and CULCOMPLEMENT are copied
                // into the TitleLabels. Any other FIELDNAME returned by the query is skipped by
                // the default branch.
                switch (fieldName) {
                    case "DESIGNATION1":
                        labels.setDesignation1(desig);
                        break;
                    case "DESIGNATION2":
                        labels.setDesignation2(desig);
                        break;
                    case "DESIGNATION3":
                        labels.setDesignation3(desig);
                        break;
                    case "DESIGNATION4":
                        labels.setDesignation4(desig);
                        break;
                    case "DESIGNATION5":
                        labels.setDesignation5(desig);
                        break;
                    case "CULLOTSEMENCE":
                        labels.setLotSeed(desig);
                        break;
                    case "CULCOMPLEMENT":
                        labels.setSearchComplement(desig);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            c.close();
        }
        return labels;
    }

    public ArticleLabels loadArticleDesign(AppConfig aSource) {
        Resources res = context.getResources();
        ArticleLabels labels = aSource.new ArticleLabels();
        // coalesce turns a NULL PARDESIGNATION into '' before the comparison, so a NULL label also
        // gets the localized default for the nine known codes. Any other code with an empty or
        // NULL label yields NULL.
        String req = " SELECT PARCODEPARAM, "
                + " CASE  "
                + " WHEN coalesce(PARDESIGNATION, '') <> '' THEN PARDESIGNATION||''  "
                + " WHEN PARCODEPARAM= 'GEN' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Sort) + "'  "
                + " WHEN PARCODEPARAM= 'ESP' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Species) + "'  "
                + " WHEN PARCODEPARAM= 'VAR' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Variety) + "'  "
                + " WHEN PARCODEPARAM= 'PRE' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Presentation) + "'  "
                + " WHEN PARCODEPARAM= 'TAI' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Size) + "'  "
                + " WHEN PARCODEPARAM= 'FAM' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_FamilyCode) + "'  "
                + " WHEN PARCODEPARAM= 'SFA' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_UnderFamily) + "'  "
                + " WHEN PARCODEPARAM= 'SUA' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_SurAppellation) + "'  "
                + " WHEN PARCODEPARAM= 'CPL' AND coalesce(PARDESIGNATION, '') ='' THEN '" + res.getString(R.string.Article_Label_Complement) + "'  "
                + " END AS PARDESIGNATION "
                + " FROM ARTDESIGNATION "
                + " ORDER BY PARCODEPARAM";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            // On an empty cursor, isAfterLast reports true immediately, so the loop body never
            // runs. On a non-empty cursor, moveToFirst places it on row 0 and each pass ends with
            // moveToNext.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String codePar = c.getString(c.getColumnIndex("PARCODEPARAM"));
                // Rows whose PARCODEPARAM is NULL are skipped, since a switch on a null String
                // would throw a NullPointerException.
                if (codePar != null) {
                    String desig = c.getString(c.getColumnIndex("PARDESIGNATION"));
                    switch (codePar) {
                        case "GEN":
                            labels.setSort(desig);
                            break;
                        case "ESP":
                            labels.setSpecies(desig);
                            break;
                        case "VAR":
                            labels.setVariety(desig);
                            break;
                        case "PRE":
                            labels.setPresentation(desig);
                            break;
                        case "TAI":
                            labels.setSize(desig);
                            break;
                        case "FAM":
                            labels.setFamilyCode(desig);
                            break;
                        case "SFA":
                            labels.setUnderFamily(desig);
                            break;
                        case "SUA":
                            labels.setSurAppellation(desig);
                            break;
                        case "CPL":
                            labels.setComplement(desig);
                            break;
                        default:
                            break;
                    }
                }
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        // Both calls write more fields into the same labels object: first the 21 criteria from
        // ARTDESIGNCRITERIA, then the CULDATEDEBUT and CULUPRCODE labels from PARAMLABEL. The
        // labels are therefore only complete after both have run.
        fillDesignCriteria(labels, res);
        fillGeneralLabels(labels, res);
        return labels;
    }

    /**
     * Public so callers can refill an existing ArticleLabels. It reuses the caller's Resources to
     * resolve the defaults and returns nothing because it only mutates labels.
     */
    public void fillDesignCriteria(ArticleLabels labels, Resources res) {
        // Covers 21 codes: CR1 to CR9, then C10 to C21. As in the storage criteria query, a NULL
        // PARDESIGNATION matches no branch and yields NULL.
        String req = " SELECT PARCODEPARAM, "
                + " CASE "
                + " WHEN PARDESIGNATION <> '' THEN PARDESIGNATION||''  "
                + " WHEN PARCODEPARAM= 'CR1' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria1) + "'  "
                + " WHEN PARCODEPARAM= 'CR2' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria2) + "'  "
                + " WHEN PARCODEPARAM= 'CR3' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria3) + "'  "
                + " WHEN PARCODEPARAM= 'CR4' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria4) + "'  "
                + " WHEN PARCODEPARAM= 'CR5' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria5) + "'  "
                + " WHEN PARCODEPARAM= 'CR6' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria6) + "'  "
                + " WHEN PARCODEPARAM= 'CR7' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria7) + "'  "
                + " WHEN PARCODEPARAM= 'CR8' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria8) + "'  "
                + " WHEN PARCODEPARAM= 'CR9' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria9) + "'  "
                + " WHEN PARCODEPARAM= 'C10' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria10) + "'  "
                + " WHEN PARCODEPARAM= 'C11' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria11) + "'  "
                + " WHEN PARCODEPARAM= 'C12' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria12) + "'  "
                + " WHEN PARCODEPARAM= 'C13' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria13) + "'  "
                + " WHEN PARCODEPARAM= 'C14' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria14) + "'  "
                + " WHEN PARCODEPARAM= 'C15' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria15) + "'  "
                + " WHEN PARCODEPARAM= 'C16' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria16) + "'  "
                + " WHEN PARCODEPARAM= 'C17' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria17) + "'  "
                + " WHEN PARCODEPARAM= 'C18' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria18) + "'  "
                + " WHEN PARCODEPARAM= 'C19' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria19) + "'  "
                + " WHEN PARCODEPARAM= 'C20' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria20) + "'  "
                + " WHEN PARCODEPARAM= 'C21' AND PARDESIGNATION ='' THEN '" + res.getString(R.string.Label_Criteria21) + "'  "
                + " END AS PARDESIGNATION "
                + " FROM ARTDESIGNCRITERIA "
                + " ORDER BY PARCODEPARAM";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            c.moveToFirst();
            // Uses the same moveToFirst and isAfterLast loop as loadArticleDesign. The text
            // ordering puts C10 to C21 before CR1, but this has no effect because each code goes
            // to its own setter.
            while (!c.isAfterLast()) {
                String codePar = c.getString(c.getColumnIndex("PARCODEPARAM"));
                String desig = c.getString(c.getColumnIndex("PARDESIGNATION"));
                // There is no null check on codePar here, unlike loadArticleDesign. Any code
                // outside the 21 listed ones is ignored.
                switch (codePar) {
                    case "CR1":
                        labels.setCriteria1(desig);
                        break;
                    case "CR2":
                        labels.setCriteria2(desig);
                        break;
                    case "CR3":
                        labels.setCriteria3(desig);
                        break;
                    case "CR4":
                        labels.setCriteria4(desig);
                        break;
                    case "CR5":
                        labels.setCriteria5(desig);
                        break;
                    case "CR6":
                        labels.setCriteria6(desig);
                        break;
                    case "CR7":
                        labels.setCriteria7(desig);
                        break;
                    case "CR8":
                        labels.setCriteria8(desig);
                        break;
                    case "CR9":
                        labels.setCriteria9(desig);
                        break;
                    case "C10":
                        labels.setCriteria10(desig);
                        break;
                    case "C11":
                        labels.setCriteria11(desig);
                        break;
                    case "C12":
                        labels.setCriteria12(desig);
                        break;
                    case "C13":
                        labels.setCriteria13(desig);
                        break;
                    case "C14":
                        labels.setCriteria14(desig);
                        break;
                    case "C15":
                        labels.setCriteria15(desig);
                        break;
                    case "C16":
                        labels.setCriteria16(desig);
                        break;
                    case "C17":
                        labels.setCriteria17(desig);
                        break;
                    case "C18":
                        labels.setCriteria18(desig);
                        break;
                    case "C19":
                        labels.setCriteria19(desig);
                        break;
                    case "C20":
                        labels.setCriteria20(desig);
                        break;
                    case "C21":
                        labels.setCriteria21(desig);
                        break;
                    default:
                        break;
                }
                c.moveToNext();
            }
        } finally {
            c.close();
        }
    }

    public void fillGeneralLabels(ArticleLabels labels, Resources res) {
        // Reads the same GENERAL rows as loadGeneralDesignations but provides defaults only for
        // the two fields this method copies. Quotes are doubled the same way before the literals
        // are inserted.
        String req = "SELECT FIELDNAME, "
                + " CASE "
                + " WHEN VALEUR <> '' THEN VALEUR"
                + " WHEN FIELDNAME= 'CULDATEDEBUT' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lab_Search_CulDateDebut).replaceAll("'", "''") + "'  "
                + " WHEN FIELDNAME= 'CULUPRCODE' "
                + " AND VALEUR ='' THEN '" + res.getString(R.string.lab_Search_CuluUprCode).replaceAll("'", "''") + "'  "
                + " END AS VALEUR"
                + " FROM PARAMLABEL"
                + " WHERE TABLENAME = 'GENERAL' "
                + " ORDER BY FIELDNAME";
        Cursor c = getDatabase().rawQuery(req, null);
        try {
            while (c.moveToNext()) {
                String nFieldName = c.getString(c.getColumnIndex("FIELDNAME"));
                String value = c.getString(c.getColumnIndex("VALEUR"));
                // Only CULDATEDEBUT and CULUPRCODE are copied into the ArticleLabels; every other
                // GENERAL field is left for the other loaders.
                switch (nFieldName) {
                    case "CULDATEDEBUT":
                        labels.setCulDateDebut(value);
                        break;
                    case "CULUPRCODE":
                        labels.setCulUprCode(value);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            c.close();
        }
    }

    public DesignationLabels loadDesignations(AppConfig aSource) {
        Resources res = context.getResources();
        DesignationLabels labels = aSource.new DesignationLabels();
        // Unlike the other GENERAL query, this one has no localized fallback and no ORDER BY.
        // Empty or missing values are screened in Java instead.
        String req = "SELECT FIELDNAME, "
                + " CASE "
                + "VALEUR  WHEN null THEN ''"
                + " ELSE VALEUR "
                + " END AS VALEUR "
                + " FROM PARAMLABEL"
                + " WHERE TABLENAME = 'GENERAL' ";

        Cursor c = getDatabase().rawQuery(req, null);
        try {
            while (c.moveToNext()) {
                String fieldName = c.getString(c.getColumnIndex("FIELDNAME"));
                String value = c.getString(c.getColumnIndex("VALEUR"));
                // A setter is called only when the value is neither null nor empty. For example,
                // DESIGNATION2 with VALEUR '' leaves the field at whatever value the new
                // DesignationLabels already holds.
                switch (fieldName) {
                    case "DESIGNATION1":
                        if (!StringUtils.isNullOrEmpty(value)) {
                            labels.setCodeDesignation1(value);
                        }
                        break;
                    case "DESIGNATION2":
                        if (!StringUtils.isNullOrEmpty(value)) {
                            labels.setCodeDesignation2(value);
                        }
                        break;
                    case "DESIGNATION3":
                        if (!StringUtils.isNullOrEmpty(value)) {
                            labels.setCodeDesignation3(value);
                        }
                        break;
                    case "DESIGNATION4":
                        if (!StringUtils.isNullOrEmpty(value)) {
                            labels.setCodeDesignation4(value);
                        }
                        break;
                    case "DESIGNATION5":
                        if (!StringUtils.isNullOrEmpty(value)) {
                            labels.setCodeDesignation5(value);
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            c.close();
        }
        return labels;
    }

    public SearchLabels loadLotCriteria(AppConfig aSource) {
        SearchLabels labels = aSource.new SearchLabels();
        // Reads the lot criteria labels stored under TABLENAME 'LOTDESIGNCRITERIA', with no
        // localized fallback.
        String req = "SELECT FIELDNAME, "
                + " CASE "
                + "VALEUR  WHEN null THEN ''"
                + " ELSE VALEUR "
                + " END AS VALEUR "
                + " FROM PARAMLABEL"
                + " WHERE TABLENAME = 'LOTDESIGNCRITERIA' ";

        Cursor c = getDatabase().rawQuery(req, null);
        try {
            while (c.moveToNext()) {
                String fieldName = c.getString(c.getColumnIndex("FIELDNAME"));
                String value = c.getString(c.getColumnIndex("VALEUR"));
                // Null or empty values are skipped before the switch, so no setter receives them.
                // Each such criterion keeps the value the new SearchLabels already holds.
                if (StringUtils.isNullOrEmpty(value)) {
                    continue;
                }
                // Only LOTCRITERIA1 to LOTCRITERIA5 are mapped; other field names under this table
                // name are ignored.
                switch (fieldName) {
                    case "LOTCRITERIA1":
                        labels.setCriteria1(value);
                        break;
                    case "LOTCRITERIA2":
                        labels.setCriteria2(value);
                        break;
                    case "LOTCRITERIA3":
                        labels.setCriteria3(value);
                        break;
                    case "LOTCRITERIA4":
                        labels.setCriteria4(value);
                        break;
                    case "LOTCRITERIA5":
                        labels.setCriteria5(value);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            c.close();
        }
        return labels;
    }

}
