/*
 * Holds the app-wide settings as one shared object. getInstance builds it the first time and
 * stores it in BaseConfig.instance. The constructor reads the saved preferences and resolves the
 * external storage folders. It then calls loadData, which reads the society and user parameters
 * and the label sets from the local database through DataQueries, and finally starts the scanner
 * managers. loadData can be called again later to refresh the same object. The inner label classes
 * are non-static, so each needs this config, and their defaults read resources, which must
 * therefore be set before any of them is created.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import base.BaseConfig;
import app.culture.ScanPreferences;
import fr.ralrevex.android.hm1.R;
import app.ftp.FtpHelper;
import scan.ScannerManager;
import app.stock.DataQueries;
import user.User;
import app.util.AppUtils;

/**
 * Keeps the only construction path private: callers go through getInstance, so every screen reads
 * and updates the same fields that loadData refreshes.
 */
public class AppConfig extends BaseConfig {
    /**
     * Read once from preferences in the constructor, falling back to a resource default.
     * reportCrash uses it both as a custom key and as the crash user id.
     */
    private String tabletId;
    private Resources resources;
    private String importDataDir;
    /**
     * Stays false until loadData finds a working connection. After that, later loadData calls skip
     * the connection check, so a forced sync can only be requested once per instance.
     */
    private boolean syncStarted;
    private String backupDir;
    private String eventDir;
    private String imageDir;
    private String imageTempDir;
    private String importImageDir;
    /**
     * Replaced by the user list that loadData reads, sorted by lower-cased SOFNAME. It stays empty
     * if the database block never runs.
     */
    private List sortedItems = new ArrayList();
    /**
     * Starts as a default User until loadData picks one from sortedItems. All user-specific
     * parameters are queried with this user's name, so it must be set before loadUserParams runs.
     */
    private User currentUser = new User();
    /**
     * Created lazily on the first loadData and kept across calls. The same object is closed at the
     * end of each pass that reaches the close call.
     */
    private DataQueries database;
    public String deviceId;
    /**
     * Both come from preferences in the constructor. An empty string is the default date, and the
     * default version comes from parsing a resource string.
     */
    public String dataDate;
    public float dataVersion;

    /**
     * These contact fields stay null unless the matching user parameter is non-empty. A reload
     * never clears them, so an earlier non-empty value survives if the parameter later becomes
     * empty.
     */
    public String email = null;
    public String website = null;
    public String phone1 = null;
    public String phone2 = null;
    public String mobilePhone = null;
    public String fax = null;
    public String facebook = null;
    public String twitter = null;

    /**
     * Holds the society parameter, or the resource constant when the stored value is empty (see
     * loadLotStockDate).
     */
    public String lotStockDispoDate;

    /**
     * Starts as an empty string rather than null, and is replaced only by a non-empty user
     * parameter.
     */
    public String defaultCriteriaImage = "";

    /**
     * Each label set is built by a DataQueries loader that receives this config. They stay null if
     * loadData takes the forced-sync path on the first call.
     */
    public TitleLabels titleLabels;
    public StoCriteriaLabels stoCriteriaLabels;
    public DesignationLabels designationLabels;
    public SearchLabels searchLabels;
    public ArticleLabels articleLabels;

    public boolean ready;
    public String concatenationBasePhase;
    public boolean ul1Prepared;
    public boolean accessLoss;

    /**
     * This initial value does not survive construction once loadUserParams runs: loadMaxCulCode
     * resets it to -9999999 before reading the stored value. The same holds for maxIdLotStock
     * below.
     */
    public int maxCulCode = -2_000_000_000;

    public int maxIdLotStock = -2_000_000_000;

    public String mappingArtPresentation;
    public String mappingArtSize;

    /**
     * One scanner manager per scanner type. initManagers fills this map and starts each manager as
     * soon as it is added.
     */
    public HashMap<ScannerManager.ScannerType, ScannerManager> managers = new HashMap<>();

    /**
     * Both counts are refreshed only on the non-forced-sync path of loadData and otherwise keep
     * their last values.
     */
    public int recordCount;
    public int secondaryCount;
    public boolean hasData;
    /**
     * Filled from the database's society logo name during loadData.
     */
    public String syncState;


    /**
     * Each step's order matters: resources must be assigned first because every later step reads
     * strings from it, and loadData must come after the directories and preferences are read.
     */
    private AppConfig(Context context)
    {
        this.themeId = R.style.AppThemeGreen;
        this.highlightColor = this.themeId;
        // Cached for the object's lifetime, and used by the loaders, the directory getters and the
        // inner label classes.
        resources = context.getResources();
        syncStarted = false;
        this.deviceId = AppUtils.getAndroidId(context);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string is stored when no data date was ever saved.
        this.dataDate = sharedPref.getString(resources.getString(R.string.pref_Saved_DataDate), "");
        // The default is parsed from a resource string on every construction. A value that is not
        // a valid float makes Float.parseFloat throw NumberFormatException out of the constructor.
        this.dataVersion = sharedPref.getFloat(resources.getString(R.string.pref_Saved_DataVersion), Float.parseFloat(resources.getString(R.string.VersionImport)));

        // The tablet id falls back to the resource default value when the preference is missing.
        tabletId = sharedPref.getString(resources.getString(R.string.pref_Tablet_Key), resources.getString(R.string.pref_Tablet_DefaultValue));
        setupCustomization(context);

        // These calls are made only for their caching side effect. Each getter fills its field
        // when external storage is available, so later calls return the cached path.
        getEventDir(context);
        getImageDir(context);
        getImageTempDir(context);
        getImportDataDir(context);
        getImportImageDir(context);
        getBackupDir(context);

        // Runs the first database load and can request a forced sync. Either way it ends with the
        // user parameters loaded for whichever user is current.
        loadData(context);
        placeholder();
        // Scanner managers start last, after all parameters are in place.
        initManagers(context);
    }

    private void placeholder() {

    }

    /**
     * Charge les différents paramètres d'un utilisateur
     */
    private void loadUserParams(Context context) {
        // The email through the twitter and facebook fields, together with the default criteria
        // image and the max counters, are queried with the current user's name. Only the FTP flag
        // is queried with an empty string. Call this only after currentUser has been chosen.
        loadEmail();
        loadDefaultCriteriaImage();
        loadWebsite();
        loadPhone1();
        loadPhone2();
        loadMobilePhone();
        loadFax();
        loadTwitter();
        loadFacebook();
        loadUseFlagFtp();
        loadMaxCulCode();
        loadMaxIdLotStock();
    }

    private void loadLotStockDate() {
        // If the society parameter is empty, the resource constant is used instead, so the field
        // ends up non-empty as long as that resource is non-empty.
        lotStockDispoDate = database.getSocietyParam("", resources.getString(R.string.CalculDateDispoLotStock));
        if (lotStockDispoDate.equals("")) {
            lotStockDispoDate = resources.getString(R.string.Const_CalculDateDispoLotStock_CULDATEDEBUT);
        }
    }

    private void loadUl1Prepared() {
        // Reset first so that a missing or empty parameter leaves the flag false. This differs
        // from the contact fields, which keep earlier values.
        ul1Prepared = false;
        String result = database.getSocietyParam("", resources.getString(R.string.SocParam_UL1Preparee));
        if (result != null) {
            if (!result.equals("")) {
                // Parsed as an integer rather than compared as text: "1" and "01" both give 1 and
                // set the flag, "2" leaves it false. A non-numeric value makes parseInt throw
                // NumberFormatException, which the IOException catch in loadData does not catch.
                int preparedId = Integer.parseInt(result);
                if (preparedId == 1) {
                    ul1Prepared = true;
                }
            }
        }
    }

    private void loadAccessLoss() {
        String result = database.getSocietyParam("", resources.getString(R.string.ParamSoc_AccessLossGenerationFromFabrication));
        // Compared as text, so only exactly "1" sets the flag. "01", null and an empty string all
        // give false, unlike the integer parse in loadUl1Prepared.
        accessLoss = "1".equals(result);
    }

    private void loadArtPresentation() {
        // Falls back to a resource constant when the parameter is empty. loadArtSize does the same
        // with its own constant.
        mappingArtPresentation = database.getSocietyParam("", resources.getString(R.string.SocParam_MappingArtPresentation));
        if (mappingArtPresentation.equals("")) {
            mappingArtPresentation = resources.getString(R.string.CONST_DES4);
        }
    }

    private void loadArtSize() {
        mappingArtSize = database.getSocietyParam("", resources.getString(R.string.SocParam_MappingArtSize));
        if (mappingArtSize.equals("")) {
            mappingArtSize = resources.getString(R.string.CONST_DES5);
        }
    }

    private void loadMaxCulCode() {
        // Reset on each load so that an empty parameter gives -9999999. For example, "1500" gives
        // 1500 and "" gives -9999999, while a non-numeric value makes parseInt throw.
        this.maxCulCode = -9999999;
        String maxCulCodeString = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.ParamSoc_HM1_MaxCulCode));
        if (!maxCulCodeString.equals("")) {
            this.maxCulCode = Integer.parseInt(maxCulCodeString);
        }
    }

    private void loadMaxIdLotStock() {
        // Same rule as loadMaxCulCode: reset to -9999999, then replaced by the parsed parameter
        // when the parameter is non-empty.
        maxIdLotStock = -9999999;
        String ParamSoc_MaxIdLotStockString = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.ParamSoc_MaxIdLotStock));
        if (!ParamSoc_MaxIdLotStockString.equals("")) {
            maxIdLotStock = Integer.parseInt(ParamSoc_MaxIdLotStockString);
        }
    }

    private void loadUseFlagFtp() {
        // Writes the inherited useFlagFtp field. It is reset to false first, then set only when
        // the parameter parses to exactly 1.
        useFlagFtp = false;
        String result = database.getSocietyParam("", resources.getString(R.string.SocParam_UseFlagFTP));
        if (!result.equals("")) {
            int flagUseFlag = Integer.parseInt(result);
            if (flagUseFlag == 1) {
                useFlagFtp = true;
            }
        }
    }

    private void loadWebsite() {
        // Queried with the current user's name. The field keeps its previous value, possibly null,
        // when the result is empty.
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Website));
        if (!param.equals(""))
            this.website = param;
    }

    private void loadEmail() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Email));
        if (!param.equals(""))
            this.email = param;
    }

    private void loadPhone1() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Phone1));
        if (!param.equals(""))
            this.phone1 = param;
    }

    private void loadPhone2() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Phone2));
        if (!param.equals(""))
            this.phone2 = param;
    }

    private void loadMobilePhone() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_MobilPhone));
        if (!param.equals(""))
            this.mobilePhone = param;
    }

    private void loadFax() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Fax));
        if (!param.equals(""))
            this.fax = param;
    }

    private void loadFacebook() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Facebook));
        if (!param.equals(""))
            this.facebook = param;
    }

    private void loadTwitter() {
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_Twitter));
        if (!param.equals(""))
            this.twitter = param;
    }

    private void loadDefaultCriteriaImage() {
        // Replaces the empty default only when the user parameter is non-empty.
        String param = database.getSocietyParam(currentUser.getName(), resources.getString(R.string.UserParam_defaultCriteriaImage));
        if (!param.equals(""))
            this.defaultCriteriaImage = param;
    }

    public static AppConfig getInstance(Context context) {
        // The instanceof test fails both when no instance exists and when BaseConfig.instance
        // holds another subclass, so either case builds a new AppConfig. The context is used only
        // on that first build and is ignored afterwards.
        if (!(BaseConfig.instance instanceof AppConfig)) {
            BaseConfig.instance = new AppConfig(context);
        }
        return (AppConfig) BaseConfig.instance;
    }

    private void initManagers(Context context) {
        // The camera manager is always created and started. The map keeps one entry per type, so a
        // second put for the same type would replace the earlier manager.
        managers.put(ScannerManager.ScannerType.CAMERA, new ScannerManager(context, ScannerManager.ScannerType.CAMERA));
        managers.get(ScannerManager.ScannerType.CAMERA).start();

        // The socket scanner is added only when the scan preferences select socket mode. Otherwise
        // get(SOCKET_SCAN) on this map returns null.
        if (ScanPreferences.isScanSocketMode(context)) {
            managers.put(ScannerManager.ScannerType.SOCKET_SCAN, new ScannerManager(context, ScannerManager.ScannerType.SOCKET_SCAN));
            managers.get(ScannerManager.ScannerType.SOCKET_SCAN).start();
        }
    }

    public void reportCrash(Throwable e) {
        // Any exception raised while reporting is swallowed, so reporting a crash never throws
        // back into the caller's error handling.
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            // The current user's name and the tablet id are attached as custom keys before the
            // exception is recorded, so they appear with that report.
            crashlytics.setCustomKey("User", this.currentUser.getName());
            crashlytics.setCustomKey("IdTablet", this.tabletId);
            crashlytics.setUserId(this.tabletId);
            crashlytics.recordException(e);
        } catch (Exception ignored) {}
    }

    public void setCurrentUser(User currentUser) {
        // Only swaps the user. The user-specific parameters still belong to the previous user
        // until loadData runs again.
        this.currentUser = currentUser;
    }

    public String getBackupDir(Context context) {
        // Computed once and cached. If external storage is unavailable, the field stays null, this
        // returns null, and the next call tries again.
        if (backupDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                // The absolute path gets a trailing "/" so callers can append a file name
                // directly. For example, a folder at path P becomes "P/". The other cached
                // directory getters below follow the same rule with their own resource folder
                // names.
                backupDir = context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_BUCKUP)).getAbsolutePath() + "/";
            }
        }
        return backupDir;
    }

    public String getEventDir(Context context) {
        if (eventDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                eventDir = context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_EVENT)).getAbsolutePath() + "/";
            }
        }
        return eventDir;
    }

    public String getImageDir(Context context) {
        if (imageDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                imageDir = context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_IMAGE)).getAbsolutePath() + "/";
            }
        }
        return imageDir;
    }

    public String getImageTempDir(Context context) {
        if (imageTempDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                imageTempDir = context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_IMAGE_TEMP)).getAbsolutePath() + "/";
            }
        }
        return imageTempDir;
    }

    public String getImportDataDir(Context context) {
        if (importDataDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                importDataDir = context.getExternalFilesDir(resources.getString(R.string.IMPORT_DIRECTORY_DATA)).getAbsolutePath() + "/";
            }
        }
        return importDataDir;
    }

    public String getImportImageDir(Context context) {
        if (importImageDir == null) {
            if (AppUtils.isExternalStorageAvailable()) {
                importImageDir = context.getExternalFilesDir(resources.getString(R.string.IMPORT_DIRECTORY_IMAGE)).getAbsolutePath() + "/";
            }
        }
        return importImageDir;
    }

    /**
     * The folder where the database and log exports build their zips, ending with "/".
     */
    public String getExportDirectory(Context context) {
        // Unlike the cached getters, this one recomputes the path on every call and does not check
        // whether external storage is available.
        return context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_EXPORT)).getAbsolutePath() + "/";
    }

    /**
     * The folder of the extra files the log export adds to its zip, ending with "/".
     */
    public String getExtraFilesDirectory(Context context) {
        // Also recomputed on every call, with a trailing "/" added to the absolute path.
        return context.getExternalFilesDir(resources.getString(R.string.EXPORT_PATH_EXTRA_FILES)).getAbsolutePath() + "/";
    }

    /**
     * The folder of the log zip sent with a crash report: the log export leaves it in the export
     * folder when it is not told to delete it.
     */
    public String getLogDir(Context context) {
        return getExportDirectory(context);
    }

    public User getCurrentUser() {
        // Returns the user chosen by the last loadData or set through setCurrentUser.
        return currentUser;
    }

    public List getSortedItems() {
        // Returns the field itself, so callers get whichever list the last loadData assigned.
        return sortedItems;
    }

    public void loadData(Context context) {
        try {
            // Creates the DataQueries object only once, and later calls reuse the same object.
            if (database == null)
                database = new DataQueries(context);

            // Only the first call with a working connection may trigger a forced sync
            boolean needForceSync = false;
            // The connection is checked only while no sync has started. Once the check succeeds,
            // syncStarted stays true, so later calls always take the database path below.
            if(!this.syncStarted) {
                if(FtpHelper.checkConnection(context)) {
                    this.syncStarted = true;
                    // When the FTP side is ready, the whole database block is skipped and its
                    // fields keep their previous values, or their defaults on the first call.
                    needForceSync = this.database.isFtpReady();
                }
            }
            if(!needForceSync) {
                this.hasData = database.hasCultures();

                // The ORDER BY clause sorts users case-insensitively by SOFNAME. The current user
                // is then picked from this sorted list, so the order can affect which user is
                // chosen.
                sortedItems = database.listUsers("ORDER BY LOWER(SOFNAME) ASC");
                currentUser = User.selectCurrent(sortedItems);
                recordCount = database.countArticles();
                this.secondaryCount = database.countCultures();
                // The label loaders receive this config because the label classes are inner
                // classes and need an enclosing AppConfig to be created.
                this.titleLabels = database.loadGeneralDesignations(this);
                this.stoCriteriaLabels = database.loadStorageCriteria(this);
                this.designationLabels = database.loadDesignations(this);
                this.searchLabels = database.loadLotCriteria(this);
                this.articleLabels = database.loadArticleDesign(this);
                // Stored as returned, with no fallback to a default when it is empty.
                this.concatenationBasePhase = database.getSocietyParam("", resources.getString(R.string.SocParam_ConcatenationBasePhase));
                // These helpers read society parameters with an empty string as the user argument
                // and apply their own defaults for empty results.
                this.loadUl1Prepared();
                this.loadLotStockDate();
                this.syncState = this.database.getSocietyLogoName();
                this.loadArtSize();
                this.loadArtPresentation();
                this.loadAccessLoss();
            }
            // Runs on both paths, so user parameters are refreshed even when a forced sync skipped
            // the database block. It relies on currentUser as it stands at this point.
            this.loadUserParams(context);

            // Reached only when nothing above throws. An IOException jumps to the catch, skips
            // this close, and leaves the fields partly updated.
            database.close();
        } catch (IOException e) {
            // Only IOException is caught and logged here. Runtime exceptions such as
            // NumberFormatException from the integer parsing propagate to the caller.
            AppUtils.logException(e);
        }
    }

    /**
     * Field initializers read the outer resources when an instance is created. The setters then
     * let the loader replace each default with a value from the database.
     */
    public class TitleLabels {

        private String designation1 = resources.getString(R.string.TitleDesignation1);
        private String designation2 = resources.getString(R.string.TitleDesignation2);
        private String designation3 = resources.getString(R.string.TitleDesignation3);
        private String designation4 = resources.getString(R.string.TitleDesignation4);
        private String designation5 = resources.getString(R.string.TitleDesignation5);
        private String searchComplement = resources.getString(R.string.lab_Search_cul_complement);
        private String lotSeed = resources.getString(R.string.lot_semence);

        public void setDesignation1(String designation1) {
            this.designation1 = designation1;
        }

        public void setDesignation2(String designation2) {
            this.designation2 = designation2;
        }

        public void setDesignation3(String designation3) {
            this.designation3 = designation3;
        }

        public void setDesignation4(String designation4) {
            this.designation4 = designation4;
        }

        public void setDesignation5(String designation5) {
            this.designation5 = designation5;
        }

        public void setSearchComplement(String searchComplement) {
            this.searchComplement = searchComplement;
        }

        public void setLotSeed(String lotSeed) {
            this.lotSeed = lotSeed;
        }

        public String getDesignation1() {
            return designation1;
        }

        public String getDesignation2() {
            return designation2;
        }

        public String getDesignation3() {
            return designation3;
        }

        public String getDesignation4() {
            return designation4;
        }

        public String getDesignation5() {
            return designation5;
        }

        public String getSearchComplement() {
            return searchComplement;
        }

        public String getLotSeed() {
            return lotSeed;
        }
    }

    public class StoCriteriaLabels {

        /**
         * Five storage criterion labels default to their resource strings, and each can be
         * replaced through its setter.
         */
        private String criteria1 = resources.getString(R.string.Label_StoCriteria1);
        private String criteria2 = resources.getString(R.string.Label_StoCriteria2);
        private String criteria3 = resources.getString(R.string.Label_StoCriteria3);
        private String criteria4 = resources.getString(R.string.Label_StoCriteria4);
        private String criteria5 = resources.getString(R.string.Label_StoCriteria5);

        public StoCriteriaLabels() {
        }

        public void setCriteria1(String criteria1) {
            this.criteria1 = criteria1;
        }

        public void setCriteria2(String criteria2) {
            this.criteria2 = criteria2;
        }

        public void setCriteria3(String criteria3) {
            this.criteria3 = criteria3;
        }

        public void setCriteria4(String criteria4) {
            this.criteria4 = criteria4;
        }

        public void setCriteria5(String criteria5) {
            this.criteria5 = criteria5;
        }

        public String getCriteria1() {
            return criteria1;
        }

        public String getCriteria2() {
            return criteria2;
        }

        public String getCriteria3() {
            return criteria3;
        }

        public String getCriteria4() {
            return criteria4;
        }

        public String getCriteria5() {
            return criteria5;
        }
    }

    public class DesignationLabels {

        private String phaseType = resources.getString(R.string.title_type_phase);
        /**
         * Uses the same format string and argument as codeDesignation4, but as a separate field,
         * so setCodeDesignation4 changes only codeDesignation4 and this Alt value keeps its
         * resource default. The same holds for the 5 pair.
         */
        private String codeDesignation4Alt = resources.getString(R.string.title_code_designation, "4");
        private String codeDesignation5Alt = resources.getString(R.string.title_code_designation, "5");
        private String productionUnit = resources.getString(R.string.title_unite_production);
        private String designation4Long = resources.getString(R.string.title_designation_design, "4");
        private String designation5Long = resources.getString(R.string.title_designation_design, "5");
        /**
         * The formatted resource strings insert each index, "1" to "5" or "1" to "18", as the
         * format argument, giving one label per number.
         */
        private String codeDesignation1 = resources.getString(R.string.title_code_designation, "1");
        private String codeDesignation2 = resources.getString(R.string.title_code_designation, "2");
        private String codeDesignation3 = resources.getString(R.string.title_code_designation, "3");
        private String codeDesignation4 = resources.getString(R.string.title_code_designation, "4");
        private String codeDesignation5 = resources.getString(R.string.title_code_designation, "5");
        private String criteria1 = resources.getString(R.string.title_code_critere, "1");
        private String criteria2 = resources.getString(R.string.title_code_critere, "2");
        private String criteria3 = resources.getString(R.string.title_code_critere, "3");
        private String criteria4 = resources.getString(R.string.title_code_critere, "4");
        private String criteria5 = resources.getString(R.string.title_code_critere, "5");
        private String criteria6 = resources.getString(R.string.title_code_critere, "6");
        private String criteria7 = resources.getString(R.string.title_code_critere, "7");
        private String criteria8 = resources.getString(R.string.title_code_critere, "8");
        private String criteria9 = resources.getString(R.string.title_code_critere, "9");
        private String criteria10 = resources.getString(R.string.title_code_critere, "10");
        private String criteria11 = resources.getString(R.string.title_code_critere, "11");
        private String criteria12 = resources.getString(R.string.title_code_critere, "12");
        private String criteria13 = resources.getString(R.string.title_code_critere, "13");
        private String criteria14 = resources.getString(R.string.title_code_critere, "14");
        private String criteria15 = resources.getString(R.string.title_code_critere, "15");
        private String criteria16 = resources.getString(R.string.title_code_critere, "16");
        private String criteria17 = resources.getString(R.string.title_code_critere, "17");
        private String criteria18 = resources.getString(R.string.title_code_critere, "18");

        public void setCodeDesignation1(String codeDesignation1) {
            this.codeDesignation1 = codeDesignation1;
        }

        public void setCodeDesignation2(String codeDesignation2) {
            this.codeDesignation2 = codeDesignation2;
        }

        public void setCodeDesignation3(String codeDesignation3) {
            this.codeDesignation3 = codeDesignation3;
        }

        public void setCodeDesignation4(String codeDesignation4) {
            this.codeDesignation4 = codeDesignation4;
        }

        public void setCodeDesignation5(String codeDesignation5) {
            this.codeDesignation5 = codeDesignation5;
        }

        /**
         * The phase type, production unit, long designations and all eighteen criteria have
         * getters but no setters, so they always keep their resource defaults.
         */
        public String getProductionUnit() {
            return productionUnit;
        }

        public String getDesignation5Long() {
            return designation5Long;
        }

        public String getCodeDesignation4() {
            return codeDesignation4;
        }

        public String getCriteria10() {
            return criteria10;
        }

        public String getCriteria11() {
            return criteria11;
        }

        public String getCriteria12() {
            return criteria12;
        }

        public String getCriteria13() {
            return criteria13;
        }

        public String getCriteria14() {
            return criteria14;
        }

        public String getCriteria15() {
            return criteria15;
        }

        public String getCriteria16() {
            return criteria16;
        }

        public String getCriteria17() {
            return criteria17;
        }

        public String getCriteria18() {
            return criteria18;
        }

        public String getCriteria1() {
            return criteria1;
        }

        public String getCriteria2() {
            return criteria2;
        }

        public String getCriteria3() {
            return criteria3;
        }

        public String getCriteria4() {
            return criteria4;
        }

        public String getCriteria5() {
            return criteria5;
        }

        public String getCriteria6() {
            return criteria6;
        }

        public String getCriteria7() {
            return criteria7;
        }

        public String getCriteria8() {
            return criteria8;
        }

        public String getCriteria9() {
            return criteria9;
        }

        public String getCodeDesignation4Alt() {
            return codeDesignation4Alt;
        }

        public String getCodeDesignation5Alt() {
            return codeDesignation5Alt;
        }

        public String getCodeDesignation1() {
            return codeDesignation1;
        }

        public String getCodeDesignation2() {
            return codeDesignation2;
        }

        public String getCodeDesignation3() {
            return codeDesignation3;
        }

        public String getPhaseType() {
            return phaseType;
        }
    }

    public class SearchLabels {
        /**
         * Serial number, lot id, sector code and start date have no setters and keep their
         * resource defaults. Only the five criteria can be replaced.
         */
        private String serialNumber = resources.getString(R.string.lab_NoSerie);
        private String lotId = resources.getString(R.string.lab_id_LotProd);
        private String sectorCode = resources.getString(R.string.lab_code_seccteur);
        private String culDateDebut = resources.getString(R.string.lab_Search_CulDateDebut);
        private String criteria1 = resources.getString(R.string.lab_Search_Criteria1);
        private String criteria2 = resources.getString(R.string.lab_Search_Criteria2);
        private String criteria3 = resources.getString(R.string.lab_Search_Criteria3);
        private String criteria4 = resources.getString(R.string.lab_Search_Criteria4);
        private String criteria5 = resources.getString(R.string.lab_Search_Criteria5);

        public String getCriteria1() {
            return criteria1;
        }

        public String getCriteria2() {
            return criteria2;
        }

        public String getCriteria3() {
            return criteria3;
        }

        public String getCriteria4() {
            return criteria4;
        }

        public String getCriteria5() {
            return criteria5;
        }

        public String getCulDateDebut() {
            return culDateDebut;
        }

        public String getLotId() {
            return lotId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getSectorCode() {
            return sectorCode;
        }

        public void setCriteria1(String criteria1) {
            this.criteria1 = criteria1;
        }

        public void setCriteria2(String criteria2) {
            this.criteria2 = criteria2;
        }

        public void setCriteria3(String criteria3) {
            this.criteria3 = criteria3;
        }

        public void setCriteria4(String criteria4) {
            this.criteria4 = criteria4;
        }

        public void setCriteria5(String criteria5) {
            this.criteria5 = criteria5;
        }
    }

    public class ArticleLabels {

        /**
         * Twenty-one criterion labels plus the article fields, each defaulting to a resource
         * string that the loader may replace through its setter.
         */
        private String criteria1 = resources.getString(R.string.Label_Criteria1);
        private String criteria2 = resources.getString(R.string.Label_Criteria2);
        private String criteria3 = resources.getString(R.string.Label_Criteria3);
        private String criteria4 = resources.getString(R.string.Label_Criteria4);
        private String criteria5 = resources.getString(R.string.Label_Criteria5);
        private String criteria6 = resources.getString(R.string.Label_Criteria6);
        private String criteria7 = resources.getString(R.string.Label_Criteria7);
        private String criteria8 = resources.getString(R.string.Label_Criteria8);
        private String criteria9 = resources.getString(R.string.Label_Criteria9);
        private String criteria10 = resources.getString(R.string.Label_Criteria10);
        private String criteria11 = resources.getString(R.string.Label_Criteria11);
        private String criteria12 = resources.getString(R.string.Label_Criteria12);
        private String criteria13 = resources.getString(R.string.Label_Criteria13);
        private String criteria14 = resources.getString(R.string.Label_Criteria14);
        private String criteria15 = resources.getString(R.string.Label_Criteria15);
        private String criteria16 = resources.getString(R.string.Label_Criteria16);
        private String criteria17 = resources.getString(R.string.Label_Criteria17);
        private String criteria18 = resources.getString(R.string.Label_Criteria18);
        private String criteria19 = resources.getString(R.string.Label_Criteria19);
        private String criteria20 = resources.getString(R.string.Label_Criteria20);
        private String criteria21 = resources.getString(R.string.Label_Criteria21);

        private String familyCode = resources.getString(R.string.Article_Label_FamilyCode);
        private String underFamily = resources.getString(R.string.Article_Label_UnderFamily);
        private String surAppellation = resources.getString(R.string.Article_Label_SurAppellation);
        private String complement = resources.getString(R.string.Article_Label_Complement);
        private String sort = resources.getString(R.string.Article_Label_Sort);
        private String species = resources.getString(R.string.Article_Label_Species);
        private String variety = resources.getString(R.string.Article_Label_Variety);
        private String presentation = resources.getString(R.string.Article_Label_Presentation);
        private String size = resources.getString(R.string.Article_Label_Size);
        /**
         * Reads the same resource as SearchLabels' culDateDebut, but this copy can be replaced
         * through setCulDateDebut without affecting the search labels.
         */
        private String culDateDebut = resources.getString(R.string.lab_Search_CulDateDebut);
        private String culUprCode = resources.getString(R.string.lab_Search_CuluUprCode);

        public String getCulDateDebut() {
            return culDateDebut;
        }

        public String getCulUprCode() {
            return culUprCode;
        }

        /**
         * complement, familyCode and underFamily have setters but no getters, so values written to
         * them cannot be read back through this class.
         */
        public void setComplement(String complement) {
            this.complement = complement;
        }

        public void setCriteria1(String criteria1) {
            this.criteria1 = criteria1;
        }

        public void setCriteria10(String criteria10) {
            this.criteria10 = criteria10;
        }

        public void setCriteria11(String criteria11) {
            this.criteria11 = criteria11;
        }

        public void setCriteria12(String criteria12) {
            this.criteria12 = criteria12;
        }

        public void setCriteria13(String criteria13) {
            this.criteria13 = criteria13;
        }

        public void setCriteria14(String criteria14) {
            this.criteria14 = criteria14;
        }

        public void setCriteria15(String criteria15) {
            this.criteria15 = criteria15;
        }

        public void setCriteria16(String criteria16) {
            this.criteria16 = criteria16;
        }

        public void setCriteria17(String criteria17) {
            this.criteria17 = criteria17;
        }

        public void setCriteria18(String criteria18) {
            this.criteria18 = criteria18;
        }

        public void setCriteria19(String criteria19) {
            this.criteria19 = criteria19;
        }

        public void setCriteria2(String criteria2) {
            this.criteria2 = criteria2;
        }

        public void setCriteria20(String criteria20) {
            this.criteria20 = criteria20;
        }

        public void setCriteria21(String criteria21) {
            this.criteria21 = criteria21;
        }

        public void setCriteria3(String criteria3) {
            this.criteria3 = criteria3;
        }

        public void setCriteria4(String criteria4) {
            this.criteria4 = criteria4;
        }

        public void setCriteria5(String criteria5) {
            this.criteria5 = criteria5;
        }

        public void setCriteria6(String criteria6) {
            this.criteria6 = criteria6;
        }

        public void setCriteria7(String criteria7) {
            this.criteria7 = criteria7;
        }

        public void setCriteria8(String criteria8) {
            this.criteria8 = criteria8;
        }

        public void setCriteria9(String criteria9) {
            this.criteria9 = criteria9;
        }

        public void setFamilyCode(String familyCode) {
            this.familyCode = familyCode;
        }

        public void setPresentation(String presentation) {
            this.presentation = presentation;
        }

        public String getCriteria1() {
            return criteria1;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getCriteria10() {
            return criteria10;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public String getCriteria11() {
            return criteria11;
        }

        public void setSpecies(String species) {
            this.species = species;
        }

        public String getCriteria12() {
            return criteria12;
        }

        public void setSurAppellation(String surAppellation) {
            this.surAppellation = surAppellation;
        }

        public String getCriteria13() {
            return criteria13;
        }

        public void setUnderFamily(String underFamily) {
            this.underFamily = underFamily;
        }

        public String getCriteria14() {
            return criteria14;
        }

        public void setVariety(String variety) {
            this.variety = variety;
        }

        public String getCriteria15() {
            return criteria15;
        }

        public void setCulDateDebut(String culDateDebut) {
            this.culDateDebut = culDateDebut;
        }

        public String getCriteria16() {
            return criteria16;
        }

        /**
         * Assigns its argument to culUprCode, whatever the argument's name suggests.
         */
        public void setCulUprCode(String codeSeccteur) {
            this.culUprCode = codeSeccteur;
        }

        public String getCriteria17() {
            return criteria17;
        }

        public String getCriteria18() {
            return criteria18;
        }

        public String getCriteria19() {
            return criteria19;
        }

        public String getCriteria2() {
            return criteria2;
        }

        public String getCriteria20() {
            return criteria20;
        }

        public String getCriteria21() {
            return criteria21;
        }

        public String getCriteria3() {
            return criteria3;
        }

        public String getCriteria4() {
            return criteria4;
        }

        public String getCriteria5() {
            return criteria5;
        }

        public String getCriteria6() {
            return criteria6;
        }

        public String getCriteria7() {
            return criteria7;
        }

        public String getCriteria8() {
            return criteria8;
        }

        public String getCriteria9() {
            return criteria9;
        }

        /**
         * Returns the resource default or the value last set. It is independent of the outer
         * mappingArtPresentation, which loadArtPresentation fills from a society parameter.
         */
        public String getPresentation() {
            return presentation;
        }

        public String getSize() {
            return size;
        }

        public String getSort() {
            return sort;
        }

        public String getSpecies() {
            return species;
        }

        public String getVariety() {
            return variety;
        }
    }
}
