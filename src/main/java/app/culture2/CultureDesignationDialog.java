/*
 * Shows a dialog of checkboxes that choose which designation, criterion and culture columns are
 * displayed, and stores each choice as a boolean in the default shared preferences. The
 * constructor finds the views, reads every flag from preferences into a boolean field, pushes
 * those flags into the checkboxes, fills the labels from AppConfig and string resources, and then
 * shows itself. While the dialog is open, each checkbox change is copied into its matching boolean
 * by onCheckedChanged, so the fields and the screen stay in step. The validate button writes all
 * fields back in one editor, but only when at least one box is ticked. Close leaves preferences
 * untouched, and reset restores the defaults on screen without saving them.
 */
package app.culture2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import data.AppConfig;
import app.util.OrientationLock;
import fr.ralrevex.android.hm1.R;

/**
 * Preference dialog used to select which culture designation columns are displayed.
 */
public class CultureDesignationDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    
    /**
     * Context given to the constructor. It is used to load resources and preferences, to look up
     * AppConfig labels, to show the toast and to ask OrientationLock whether the device is a
     * tablet.
     */
    private final Context appContext;
    /**
     * Resources of appContext, used mainly to turn R.string ids into preference key strings.
     * loadPreferences and savePreferences use the same id for each flag, so a value written on
     * validate is read back the next time the dialog opens.
     */
    private final Resources res;
    /**
     * Default shared preferences of the context. They are read once, in the constructor through
     * loadPreferences, and written only by savePreferences when the user validates.
     */
    private final SharedPreferences sharedPref;

    // Designation column references
    private CheckBox         cbDes_Client_Des1;

    /**
     * Each CheckBox in this block is paired with the TextView after it. The box carries the on/off
     * choice and gets this dialog as its change listener in bindViews; the TextView only shows the
     * label set in bindLabelTexts.
     */
    private TextView         tvDes_Client_Des1;
    private CheckBox         cbDes_Client_Des2;

    private TextView         tvDes_Client_Des2;
    private CheckBox         cbDes_Client_Des3;

    private TextView         tvDes_Client_Des3;
    private CheckBox         cbDes_Client_Des4;

    private TextView         tvDes_Client_Des4;
    private CheckBox         cbDes_Client_Des5;

    private TextView         tvDes_Client_Des5;

    /**
     * The lot, serial, phase and type rows get fixed labels from string resources rather than from
     * AppConfig, and they default to unticked.
     */
    private CheckBox         cbDes_Client_IdLotProd;
    private TextView         tvDes_Client_IdLotProd;

    /**
     * In the layout this column uses the id Pref_Des_Client_NoSerie and is stored through
     * stateNoSerie and the NoSerie preference key; all of these names refer to this one column.
     */
    private CheckBox         cbDes_Client_serialNumber;
    private TextView         tvDes_Client_serialNumber;

    private CheckBox         cbDes_Client_LotIdPhase1;
    private TextView         tvDes_Client_LotIdPhase1;

    private CheckBox         cbDes_Client_typePhase;
    private TextView         tvDes_Client_typePhase;

    private CheckBox         cbDes_Client_LotIdPhase2;
    private TextView         tvDes_Client_LotIdPhase2;

    /**
     * The PhaDes1 to PhaDes5 rows reuse the labels of designations 1 to 5, followed by the
     * sale-phase suffix built in bindLabelTexts.
     */
    private CheckBox         cbDes_Client_PhaDes1;
    private TextView         tvDes_Client_PhaDes1;

    private CheckBox         cbDes_Client_PhaDes2;
    private TextView         tvDes_Client_PhaDes2;
    private CheckBox         cbDes_Client_PhaDes3;
    private TextView         tvDes_Client_PhaDes3;
    private CheckBox         cbDes_Client_PhaDes4;
    private TextView         tvDes_Client_PhaDes4;
    private CheckBox         cbDes_Client_PhaDes5;
    private TextView         tvDes_Client_PhaDes5;

    /**
     * Bound to layout id Pref_Des_Client_LotQteObjVente and saved under the LotQteObjVente
     * preference key.
     */
    private CheckBox         cbDes_Client_LotQteObj;
    private TextView         tvDes_Client_LotQteObj;

    // Criterion references
    private CheckBox         cbCriter1;
    /**
     * The eighteen criterion rows take their labels from the article labels in AppConfig
     * (getCriteria1 to getCriteria18) and default to unticked.
     */
    private TextView         tvCriter1;

    private CheckBox         cbCriter2;
    private TextView         tvCriter2;

    private CheckBox         cbCriter3;
    private TextView         tvCriter3;

    private CheckBox         cbCriter4;
    private TextView         tvCriter4;

    private CheckBox         cbCriter5;
    private TextView         tvCriter5;

    private CheckBox         cbCriter6;
    private TextView         tvCriter6;

    private CheckBox         cbCriter7;
    private TextView         tvCriter7;

    private CheckBox         cbCriter8;
    private TextView         tvCriter8;

    private CheckBox         cbCriter9;
    private TextView         tvCriter9;

    private CheckBox         cbCriter10;
    private TextView         tvCriter10;

    private CheckBox         cbCriter11;
    private TextView         tvCriter11;

    private CheckBox         cbCriter12;
    private TextView         tvCriter12;

    private CheckBox         cbCriter13;
    private TextView         tvCriter13;

    private CheckBox         cbCriter14;
    private TextView         tvCriter14;

    private CheckBox         cbCriter15;
    private TextView         tvCriter15;

    private CheckBox         cbCriter16;
    private TextView         tvCriter16;

    private CheckBox         cbCriter17;
    private TextView         tvCriter17;

    private CheckBox         cbCriter18;
    private TextView         tvCriter18;

    // Culture reference
    private CheckBox         cbCulDateDebut;
    private TextView         tvCulDateDebut;

    /**
     * The label view for this row is looked up with layout id Tv_CulUperCode in bindViews.
     */
    private CheckBox         cbCulUprCode;
    private TextView         tvCulUprCode;

    /**
     * The complement and seed-lot labels come from the title labels, while the date and UPR code
     * labels come from the article labels.
     */
    private CheckBox         cbCulComplement;
    private TextView         tvCulComplement;

    private CheckBox         cbCulSeedLot;
    private TextView         tvCulSeedLot;

    // Designation column states
    private boolean          stateDes1;
    /**
     * Working copy of the choices. The fields are filled by loadPreferences, updated by
     * onCheckedChanged and resetToDefaults, and read by applyCheckStates and savePreferences.
     * Until loadPreferences runs, they hold the Java default false.
     */
    private boolean          stateDes2;
    private boolean          stateDes3;
    private boolean          stateDes4;
    private boolean          stateDes5;
    private boolean          stateIdLotProd;
    private boolean          stateNoSerie;
    private boolean          stateLotIdPhase1;
    private boolean          stateTypePhase;
    private boolean          stateLotIdPhase2;
    private boolean          statePhaDes1;
    private boolean          statePhaDes2;
    private boolean          statePhaDes3;
    private boolean          statePhaDes4;
    private boolean          statePhaDes5;
    private boolean          stateLotQteObj;

    // Criterion states
    private boolean          stateCriter1;
    /**
     * When a key is missing, the criterion flags load as false, so a first opening shows every
     * criterion unticked.
     */
    private boolean          stateCriter2;
    private boolean          stateCriter3;
    private boolean          stateCriter4;
    private boolean          stateCriter5;
    private boolean          stateCriter6;
    private boolean          stateCriter7;
    private boolean          stateCriter8;
    private boolean          stateCriter9;
    private boolean          stateCriter10;
    private boolean          stateCriter11;
    private boolean          stateCriter12;
    private boolean          stateCriter13;
    private boolean          stateCriter14;
    private boolean          stateCriter15;
    private boolean          stateCriter16;
    private boolean          stateCriter17;
    private boolean          stateCriter18;

    // culture state
    private boolean          stateCulDateDebut;
    /**
     * This flag and stateCulDateDebut are loaded, toggled and saved like the others, but a reset
     * does not touch them, so after a reset they keep whatever their checkboxes last showed.
     */
    private boolean          stateCulUprCode;
    private boolean          stateCulComplement;
    private boolean          stateCulSeedLot;

    /**
     * Creates a culture designation preference dialog and displays it.
     *
     * @param context Context used to load resources and preferences.
     */
    public CultureDesignationDialog(Context context) {
        // INITIALIZATION
        super(context);
        // Setup order matters. bindViews must run first because every later step dereferences the
        // checkbox and label fields. loadPreferences must come before applyCheckStates, or the
        // boxes would show the Java default false. Listeners are already registered when
        // applyCheckStates runs, so its setChecked calls re-enter onCheckedChanged, which writes
        // back the same values. show() comes last, so constructing the dialog is enough to display
        // it.
        appContext = context;
        this.res = appContext.getResources();
        // The same default preferences object is used for both the load and the save.
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // CHARGE LE FICHIER DE LA VUE
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must be called before setContentView, because Android rejects
        // window feature requests once content has been added. This layout must hold every id
        // looked up in bindViews: findViewById returns null for a missing id, and the next
        // listener call would then throw.
        this.setContentView(R.layout.dialog_pref_designation_culture);
        // HORS TABLETTE, LA BOITE DE DIALOGUE EST CENTREE ET PREND TOUT L'ECRAN
        if (!OrientationLock.isTablet(appContext)) {
            // Only when OrientationLock.isTablet reports false: the window attributes are fetched,
            // their gravity is set to center, and they are written back, because changing the
            // returned object alone does not re-apply it to the window.
            Window window = this.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // MATCH_PARENT in both dimensions makes the dialog fill the screen on phones. On
            // tablets the dialog keeps the window's default size and position.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // CHARGE LES REFERENCES
        bindViews();
        // CHARGE LES SHARED PREF
        loadPreferences();
        // AFFICHE L'ETAT DES CHECKBOX SELON LES ETATS CHARGES
        applyCheckStates();
        // AFFICHE LE LIBELLE DES TEXTVIEW
        bindLabelTexts();
        // FORCE L'AFFICHAGE DE LA BOITE DE DIALOGUE
        this.show();
    }

    /**
     * Checks whether the user selected at least one designation field.
     *
     * @return true if at least one checkbox is checked.
     */
    private boolean hasAnySelection() {
        // Reads the checkboxes rather than the state fields. The two agree because
        // onCheckedChanged mirrors every change. The chain covers all 38 boxes and stops at the
        // first ticked one. It returns false only when every box is unticked, and that is the case
        // onClick uses to refuse validation. A box added to the layout has to be added here too,
        // or a selection made of that box alone would be rejected.
        return cbDes_Client_Des1.isChecked()
                || cbDes_Client_Des2.isChecked()
                || cbDes_Client_Des3.isChecked()
                || cbDes_Client_Des4.isChecked()
                || cbDes_Client_Des5.isChecked()
                || cbDes_Client_IdLotProd.isChecked()
                || cbDes_Client_serialNumber.isChecked()
                || cbDes_Client_LotIdPhase1.isChecked()
                || cbDes_Client_typePhase.isChecked()
                || cbDes_Client_LotIdPhase2.isChecked()
                || cbDes_Client_PhaDes1.isChecked()
                || cbDes_Client_PhaDes2.isChecked()
                || cbDes_Client_PhaDes3.isChecked()
                || cbDes_Client_PhaDes4.isChecked()
                || cbDes_Client_PhaDes5.isChecked()
                || cbDes_Client_LotQteObj.isChecked()

                || cbCriter1.isChecked()
                || cbCriter2.isChecked()
                || cbCriter3.isChecked()
                || cbCriter4.isChecked()
                || cbCriter5.isChecked()
                || cbCriter6.isChecked()
                || cbCriter7.isChecked()
                || cbCriter8.isChecked()
                || cbCriter9.isChecked()
                || cbCriter10.isChecked()
                || cbCriter11.isChecked()
                || cbCriter12.isChecked()
                || cbCriter13.isChecked()
                || cbCriter14.isChecked()
                || cbCriter15.isChecked()
                || cbCriter16.isChecked()
                || cbCriter17.isChecked()
                || cbCriter18.isChecked()

                || cbCulDateDebut.isChecked()
                || cbCulUprCode.isChecked()
                || cbCulComplement.isChecked()
                || cbCulSeedLot.isChecked();
    }

    /**
     * Finds checkbox and text label references and registers local listeners.
     */
    private void bindViews() {
        // Designations
        // Désignation Client 1 :
        this.cbDes_Client_Des1 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_Des1);
        // Registering this dialog as listener is what keeps stateDes1 in step with the box. A box
        // without a listener would still change on screen, but its field, and so the saved value,
        // would never change.
        this.cbDes_Client_Des1.setOnCheckedChangeListener(this);
        // The label view is bound separately from its box; its text is filled later by
        // bindLabelTexts, using the AppConfig designation name.
        this.tvDes_Client_Des1 = (TextView) this.findViewById(R.id.Tv_Des1);
        // Désignation Client 2 :
        this.cbDes_Client_Des2 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_Des2);
        this.cbDes_Client_Des2.setOnCheckedChangeListener(this);
        this.tvDes_Client_Des2 = (TextView) this.findViewById(R.id.Tv_Des2);
        // Désignation Client 3 :
        this.cbDes_Client_Des3 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_Des3);
        this.cbDes_Client_Des3.setOnCheckedChangeListener(this);
        this.tvDes_Client_Des3 = (TextView) this.findViewById(R.id.Tv_Des3);
        // Désignation Client 4 :
        this.cbDes_Client_Des4 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_Des4);
        this.cbDes_Client_Des4.setOnCheckedChangeListener(this);
        this.tvDes_Client_Des4 = (TextView) this.findViewById(R.id.Tv_Des4);
        // Désignation Client 5 :
        this.cbDes_Client_Des5 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_Des5);
        this.cbDes_Client_Des5.setOnCheckedChangeListener(this);
        this.tvDes_Client_Des5 = (TextView) this.findViewById(R.id.Tv_Des5);
        // IdLotProd
        this.cbDes_Client_IdLotProd = (CheckBox) this.findViewById(R.id.Pref_Des_Client_IdLotProd);
        // Same pattern for the lot, serial, phase and type rows: find the box, attach this dialog
        // as listener, then find its label.
        this.cbDes_Client_IdLotProd.setOnCheckedChangeListener(this);
        this.tvDes_Client_IdLotProd = (TextView) this.findViewById(R.id.Tv_IdLotProd);
        // serialNumber
        this.cbDes_Client_serialNumber = (CheckBox) this.findViewById(R.id.Pref_Des_Client_NoSerie);
        // The serial number box is looked up by the NoSerie id, which is also the case label
        // onCheckedChanged matches to update stateNoSerie.
        this.cbDes_Client_serialNumber.setOnCheckedChangeListener(this);
        this.tvDes_Client_serialNumber = (TextView) this.findViewById(R.id.Tv_NoSerie);
        // LOTIDPHASE 1
        this.cbDes_Client_LotIdPhase1 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_LotIdPhase1);
        this.cbDes_Client_LotIdPhase1.setOnCheckedChangeListener(this);
        this.tvDes_Client_LotIdPhase1 = (TextView) this.findViewById(R.id.Tv_LotIdPhase1);
        // typePhase
        this.cbDes_Client_typePhase = (CheckBox) this.findViewById(R.id.Pref_Des_Client_TypePhase);
        this.cbDes_Client_typePhase.setOnCheckedChangeListener(this);
        this.tvDes_Client_typePhase = (TextView) this.findViewById(R.id.Tv_TypePhase);
        // LotIdPhase2
        this.cbDes_Client_LotIdPhase2 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_LotIdPhase2);
        this.cbDes_Client_LotIdPhase2.setOnCheckedChangeListener(this);
        this.tvDes_Client_LotIdPhase2 = (TextView) this.findViewById(R.id.Tv_LotIdPhase2);
        // Pha Désignation Client 1 :
        this.cbDes_Client_PhaDes1 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_PhaDes1);
        // The phase designation boxes follow the same pattern, and their labels reuse designations
        // 1 to 5 with a suffix added in bindLabelTexts.
        this.cbDes_Client_PhaDes1.setOnCheckedChangeListener(this);
        this.tvDes_Client_PhaDes1 = (TextView) this.findViewById(R.id.Tv_PhaDes1);
        // Pha Désignation Client 2 :
        this.cbDes_Client_PhaDes2 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_PhaDes2);
        this.cbDes_Client_PhaDes2.setOnCheckedChangeListener(this);
        this.tvDes_Client_PhaDes2 = (TextView) this.findViewById(R.id.Tv_PhaDes2);
        // Pha Désignation Client 3 :
        this.cbDes_Client_PhaDes3 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_PhaDes3);
        this.cbDes_Client_PhaDes3.setOnCheckedChangeListener(this);
        this.tvDes_Client_PhaDes3 = (TextView) this.findViewById(R.id.Tv_PhaDes3);
        // Pha Désignation Client 4 :
        this.cbDes_Client_PhaDes4 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_PhaDes4);
        this.cbDes_Client_PhaDes4.setOnCheckedChangeListener(this);
        this.tvDes_Client_PhaDes4 = (TextView) this.findViewById(R.id.Tv_PhaDes4);
        // Pha Désignation Client 5 :
        this.cbDes_Client_PhaDes5 = (CheckBox) this.findViewById(R.id.Pref_Des_Client_PhaDes5);
        this.cbDes_Client_PhaDes5.setOnCheckedChangeListener(this);
        this.tvDes_Client_PhaDes5 = (TextView) this.findViewById(R.id.Tv_PhaDes5);
        // Qte Objectif de Vente
        this.cbDes_Client_LotQteObj = (CheckBox) this.findViewById(R.id.Pref_Des_Client_LotQteObjVente);
        // The box id and the label id both end in LotQteObjVente, matching the preference key used
        // for stateLotQteObj.
        this.cbDes_Client_LotQteObj.setOnCheckedChangeListener(this);
        this.tvDes_Client_LotQteObj = (TextView) this.findViewById(R.id.Tv_LotQteObjVente);

        // Criteria
        // Criterion 1
        this.cbCriter1 = (CheckBox) this.findViewById(R.id.Pref_Criter1);
        // Criterion boxes 1 to 18 are bound in the same way, and their ids Pref_Criter1 to
        // Pref_Criter18 are the case labels in onCheckedChanged.
        this.cbCriter1.setOnCheckedChangeListener(this);
        this.tvCriter1 = (TextView) this.findViewById(R.id.Tv_Criter1);
        // Criterion 2
        this.cbCriter2 = (CheckBox) this.findViewById(R.id.Pref_Criter2);
        this.cbCriter2.setOnCheckedChangeListener(this);
        this.tvCriter2 = (TextView) this.findViewById(R.id.Tv_Criter2);
        // Criterion 3
        this.cbCriter3 = (CheckBox) this.findViewById(R.id.Pref_Criter3);
        this.cbCriter3.setOnCheckedChangeListener(this);
        this.tvCriter3 = (TextView) this.findViewById(R.id.Tv_Criter3);
        // Criterion 4
        this.cbCriter4 = (CheckBox) this.findViewById(R.id.Pref_Criter4);
        this.cbCriter4.setOnCheckedChangeListener(this);
        this.tvCriter4 = (TextView) this.findViewById(R.id.Tv_Criter4);
        // Criterion 5
        this.cbCriter5 = (CheckBox) this.findViewById(R.id.Pref_Criter5);
        this.cbCriter5.setOnCheckedChangeListener(this);
        this.tvCriter5 = (TextView) this.findViewById(R.id.Tv_Criter5);
        // Criterion 6
        this.cbCriter6 = (CheckBox) this.findViewById(R.id.Pref_Criter6);
        this.cbCriter6.setOnCheckedChangeListener(this);
        this.tvCriter6 = (TextView) this.findViewById(R.id.Tv_Criter6);
        // Criterion 7
        this.cbCriter7 = (CheckBox) this.findViewById(R.id.Pref_Criter7);
        this.cbCriter7.setOnCheckedChangeListener(this);
        this.tvCriter7 = (TextView) this.findViewById(R.id.Tv_Criter7);
        // Criterion 8
        this.cbCriter8 = (CheckBox) this.findViewById(R.id.Pref_Criter8);
        this.cbCriter8.setOnCheckedChangeListener(this);
        this.tvCriter8 = (TextView) this.findViewById(R.id.Tv_Criter8);
        // Criterion 9
        this.cbCriter9 = (CheckBox) this.findViewById(R.id.Pref_Criter9);
        this.cbCriter9.setOnCheckedChangeListener(this);
        this.tvCriter9 = (TextView) this.findViewById(R.id.Tv_Criter9);
        // Criterion 10
        this.cbCriter10 = (CheckBox) this.findViewById(R.id.Pref_Criter10);
        this.cbCriter10.setOnCheckedChangeListener(this);
        this.tvCriter10 = (TextView) this.findViewById(R.id.Tv_Criter10);
        // Criterion 11
        this.cbCriter11 = (CheckBox) this.findViewById(R.id.Pref_Criter11);
        this.cbCriter11.setOnCheckedChangeListener(this);
        this.tvCriter11 = (TextView) this.findViewById(R.id.Tv_Criter11);
        // Criterion 12
        this.cbCriter12 = (CheckBox) this.findViewById(R.id.Pref_Criter12);
        this.cbCriter12.setOnCheckedChangeListener(this);
        this.tvCriter12 = (TextView) this.findViewById(R.id.Tv_Criter12);
        // Criterion 13
        this.cbCriter13 = (CheckBox) this.findViewById(R.id.Pref_Criter13);
        this.cbCriter13.setOnCheckedChangeListener(this);
        this.tvCriter13 = (TextView) this.findViewById(R.id.Tv_Criter13);
        // Criterion 14
        this.cbCriter14 = (CheckBox) this.findViewById(R.id.Pref_Criter14);
        this.cbCriter14.setOnCheckedChangeListener(this);
        this.tvCriter14 = (TextView) this.findViewById(R.id.Tv_Criter14);
        // Criterion 15
        this.cbCriter15 = (CheckBox) this.findViewById(R.id.Pref_Criter15);
        this.cbCriter15.setOnCheckedChangeListener(this);
        this.tvCriter15 = (TextView) this.findViewById(R.id.Tv_Criter15);
        // Criterion 16
        this.cbCriter16 = (CheckBox) this.findViewById(R.id.Pref_Criter16);
        this.cbCriter16.setOnCheckedChangeListener(this);
        this.tvCriter16 = (TextView) this.findViewById(R.id.Tv_Criter16);
        // Criterion 17
        this.cbCriter17 = (CheckBox) this.findViewById(R.id.Pref_Criter17);
        this.cbCriter17.setOnCheckedChangeListener(this);
        this.tvCriter17 = (TextView) this.findViewById(R.id.Tv_Criter17);
        // Criterion 18
        this.cbCriter18 = (CheckBox) this.findViewById(R.id.Pref_Criter18);
        this.cbCriter18.setOnCheckedChangeListener(this);
        this.tvCriter18 = (TextView) this.findViewById(R.id.Tv_Criter18);
        // culture
        // Date Debut de Culture
        this.cbCulDateDebut = (CheckBox) this.findViewById(R.id.Pref_CulDateDebut);
        // The four culture boxes are bound in the same way. Their ids are the last case labels
        // handled by onCheckedChanged.
        this.cbCulDateDebut.setOnCheckedChangeListener(this);
        this.tvCulDateDebut = (TextView) this.findViewById(R.id.Tv_CulDateDebut);
        // Code UPR de Culture
        this.cbCulUprCode = (CheckBox) this.findViewById(R.id.Pref_CulUprCode);
        this.cbCulUprCode.setOnCheckedChangeListener(this);
        // The label for the UPR code row is found under the layout id Tv_CulUperCode.
        this.tvCulUprCode = (TextView) this.findViewById(R.id.Tv_CulUperCode);

        // Complément de Culture
        this.cbCulComplement = (CheckBox) this.findViewById(R.id.Pref_cul_complement);
        // The complement box id is matched as Pref_cul_complement in onCheckedChanged; a mismatch
        // would leave stateCulComplement unchanged.
        this.cbCulComplement.setOnCheckedChangeListener(this);
        this.tvCulComplement = (TextView) this.findViewById(R.id.Tv_cul_complement);

        // Lot de semence de Culture
        this.cbCulSeedLot = (CheckBox) this.findViewById(R.id.Pref_cul_lot_semence);
        // The seed-lot box id is matched as Pref_cul_lot_semence in onCheckedChanged.
        this.cbCulSeedLot.setOnCheckedChangeListener(this);
        this.tvCulSeedLot = (TextView) this.findViewById(R.id.Tv_cul_lot_semence);

        // Buttons
        ImageButton imageBtn = (ImageButton) this.findViewById(R.id.Dialog_Btn_Close);
        // All three image buttons share this dialog as click listener, and onClick tells them
        // apart by view id. The local variable is reused for each lookup because only the listener
        // registration needs the reference.
        imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) this.findViewById(R.id.Dialog_Btn_Validate);
        imageBtn.setOnClickListener(this);
        imageBtn = (ImageButton) this.findViewById(R.id.Dialog_Btn_Reset);
        // The reset button gets the same listener; it changes only the on-screen state and the
        // fields, never the stored preferences.
        imageBtn.setOnClickListener(this);
    }

    /**
     * Reflects persisted boolean states into the corresponding checkboxes.
     */
    private void applyCheckStates() {
        // Désignations
        this.cbDes_Client_Des1.setChecked(this.stateDes1);
        // Called from the constructor after loadPreferences and from resetToDefaults. setChecked
        // calls the listener only when the box actually changes state, and the listener then
        // assigns the value just set, so the fields are not altered by this method.
        this.cbDes_Client_Des2.setChecked(this.stateDes2);
        this.cbDes_Client_Des3.setChecked(this.stateDes3);
        this.cbDes_Client_Des4.setChecked(this.stateDes4);
        this.cbDes_Client_Des5.setChecked(this.stateDes5);
        this.cbDes_Client_IdLotProd.setChecked(this.stateIdLotProd);
        this.cbDes_Client_serialNumber.setChecked(this.stateNoSerie);
        this.cbDes_Client_LotIdPhase1.setChecked(this.stateLotIdPhase1);
        this.cbDes_Client_typePhase.setChecked(this.stateTypePhase);
        this.cbDes_Client_LotIdPhase2.setChecked(this.stateLotIdPhase2);
        this.cbDes_Client_PhaDes1.setChecked(this.statePhaDes1);
        this.cbDes_Client_PhaDes2.setChecked(this.statePhaDes2);
        this.cbDes_Client_PhaDes3.setChecked(this.statePhaDes3);
        this.cbDes_Client_PhaDes4.setChecked(this.statePhaDes4);
        this.cbDes_Client_PhaDes5.setChecked(this.statePhaDes5);
        // This is the last designation row; the criterion and culture boxes below are updated in
        // the same field-to-box way.
        this.cbDes_Client_LotQteObj.setChecked(this.stateLotQteObj);

        // Criteria
        this.cbCriter1.setChecked(this.stateCriter1);
        // Criterion boxes take their ticked state from the criterion fields in the same way.
        this.cbCriter2.setChecked(this.stateCriter2);
        this.cbCriter3.setChecked(this.stateCriter3);
        this.cbCriter4.setChecked(this.stateCriter4);
        this.cbCriter5.setChecked(this.stateCriter5);
        this.cbCriter6.setChecked(this.stateCriter6);
        this.cbCriter7.setChecked(this.stateCriter7);
        this.cbCriter8.setChecked(this.stateCriter8);
        this.cbCriter9.setChecked(this.stateCriter9);
        this.cbCriter10.setChecked(this.stateCriter10);
        this.cbCriter11.setChecked(this.stateCriter11);
        this.cbCriter12.setChecked(this.stateCriter12);
        this.cbCriter13.setChecked(this.stateCriter13);
        this.cbCriter14.setChecked(this.stateCriter14);
        this.cbCriter15.setChecked(this.stateCriter15);
        this.cbCriter16.setChecked(this.stateCriter16);
        this.cbCriter17.setChecked(this.stateCriter17);
        this.cbCriter18.setChecked(this.stateCriter18);

        // Culture
        this.cbCulDateDebut.setChecked(this.stateCulDateDebut);
        // All four culture boxes are updated here, including the date and UPR code ones that a
        // reset leaves as they were, so their boxes simply show their current fields again.
        this.cbCulUprCode.setChecked(this.stateCulUprCode);
        this.cbCulComplement.setChecked(this.stateCulComplement);
        this.cbCulSeedLot.setChecked(this.stateCulSeedLot);
    }

    /**
     * Loads saved designation flags from shared preferences.
     */
    private void loadPreferences() {
        // Désignations
        this.stateDes1 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_Des1), true);
        // Each key string comes from a resource id, and the second argument is the value used when
        // the key has never been saved. Designations 1 to 5 default to true, so on a first opening
        // those five rows are ticked and the dialog already passes hasAnySelection. If a key holds
        // a value of another type, getBoolean throws ClassCastException.
        this.stateDes2 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_Des2), true);
        this.stateDes3 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_Des3), true);
        this.stateDes4 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_Des4), true);
        this.stateDes5 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_Des5), true);
        // From here on every designation flag defaults to false, matching the values
        // resetToDefaults assigns.
        this.stateIdLotProd = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_IdLotProd), false);
        this.stateNoSerie = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_NoSerie), false);
        this.stateLotIdPhase1 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_LotIdPhase1), false);
        this.stateTypePhase = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_TypePhase), false);
        this.stateLotIdPhase2 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_LotIdPhase2), false);
        this.statePhaDes1 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_PhaDes1), false);
        this.statePhaDes2 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_PhaDes2), false);
        this.statePhaDes3 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_PhaDes3), false);
        this.statePhaDes4 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_PhaDes4), false);
        this.statePhaDes5 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_PhaDes5), false);
        this.stateLotQteObj = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_LotQteObjVente), false);

        // Critères
        this.stateCriter1 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter1), false);
        // Criteria 2 to 18 follow criterion 1: false when no value is stored.
        this.stateCriter2 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter2), false);
        this.stateCriter3 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter3), false);
        this.stateCriter4 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter4), false);
        this.stateCriter5 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter5), false);
        this.stateCriter6 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter6), false);
        this.stateCriter7 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter7), false);
        this.stateCriter8 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter8), false);
        this.stateCriter9 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter9), false);
        this.stateCriter10 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter10), false);
        this.stateCriter11 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter11), false);
        this.stateCriter12 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter12), false);
        this.stateCriter13 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter13), false);
        this.stateCriter14 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter14), false);
        this.stateCriter15 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter15), false);
        this.stateCriter16 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter16), false);
        this.stateCriter17 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter17), false);
        this.stateCriter18 = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_criter18), false);

        // Culture
        this.stateCulDateDebut = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_culdatedebut), false);
        // The culture flags also default to false, so the date and UPR code rows start unticked
        // until a value has been saved.
        this.stateCulUprCode = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_culuprcode), false);
        this.stateCulComplement = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_cul_complement), false);
        this.stateCulSeedLot = sharedPref.getBoolean(res.getString(R.string
                .pref_dialog_designationCulture_cul_lot_semence), false);
    }

    /**
     * Copies configured designation labels into their text views.
     */
    private void bindLabelTexts() {
        // The suffix is built once with a leading space and appended to each phase row. For
        // example, if designation 1 is configured as "Size", the PhaDes1 row reads "Size", then a
        // space, then the sale-phase label.
        String phaVenteSuffix = " " + appContext.getString(R.string.lab_phase_vente);

        // The title labels supply designations 1 to 5 (used both alone and with the suffix) plus
        // the culture complement and seed-lot labels. The rows therefore show the configured names
        // rather than fixed text.
        AppConfig.TitleLabels titleLabels = AppConfig.getInstance(this.appContext).titleLabels;
        // Désignations client
        this.tvDes_Client_Des1.setText(titleLabels.getDesignation1());
        // The designation rows show the configured names directly, while the lot, serial, phase
        // and type rows below use fixed string resources.
        this.tvDes_Client_Des2.setText(titleLabels.getDesignation2());
        this.tvDes_Client_Des3.setText(titleLabels.getDesignation3());
        this.tvDes_Client_Des4.setText(titleLabels.getDesignation4());
        this.tvDes_Client_Des5.setText(titleLabels.getDesignation5());
        // IdLotProd
        this.tvDes_Client_IdLotProd.setText(appContext.getString(R.string.lab_LotProd));
        // NoSerie
        this.tvDes_Client_serialNumber.setText(appContext.getString(R.string.lab_NoSerie));
        // LotIdPhase1
        this.tvDes_Client_LotIdPhase1.setText(appContext.getString(R.string.lab_Phase));
        // typePhase
        this.tvDes_Client_typePhase.setText(appContext.getString(R.string.lab_TypePhase));
        // LotIdPhase2
        this.tvDes_Client_LotIdPhase2.setText(appContext.getString(R.string.lab_PhaseVente));
        // Phase client 1
        this.tvDes_Client_PhaDes1.setText(titleLabels.getDesignation1()+phaVenteSuffix);
        // Phase client 2
        this.tvDes_Client_PhaDes2.setText(titleLabels.getDesignation2()+phaVenteSuffix);
        // Phase client 3
        this.tvDes_Client_PhaDes3.setText(titleLabels.getDesignation3()+phaVenteSuffix);
        // Phase client 4
        this.tvDes_Client_PhaDes4.setText(titleLabels.getDesignation4()+phaVenteSuffix);
        // Phase client 5
        this.tvDes_Client_PhaDes5.setText(titleLabels.getDesignation5()+phaVenteSuffix);

        // AppConfig.getInstance is called a second time to reach the article labels, which supply
        // the eighteen criterion names and the culture start-date and UPR code labels.
        AppConfig.ArticleLabels articleLabels = AppConfig.getInstance(this.appContext).articleLabels;
        // Criterion 1
        this.tvCriter1.setText(articleLabels.getCriteria1());
        // Criterion 2
        this.tvCriter2.setText(articleLabels.getCriteria2());
        // Criterion 3
        this.tvCriter3.setText(articleLabels.getCriteria3());
        // Criterion 4
        this.tvCriter4.setText(articleLabels.getCriteria4());
        // Criterion 5
        this.tvCriter5.setText(articleLabels.getCriteria5());
        // Criterion 6
        this.tvCriter6.setText(articleLabels.getCriteria6());
        // Criterion 7
        this.tvCriter7.setText(articleLabels.getCriteria7());
        // Criterion 8
        this.tvCriter8.setText(articleLabels.getCriteria8());
        // Criterion 9
        this.tvCriter9.setText(articleLabels.getCriteria9());
        // Criterion 10
        this.tvCriter10.setText(articleLabels.getCriteria10());
        // Criterion 11
        this.tvCriter11.setText(articleLabels.getCriteria11());
        // Criterion 12
        this.tvCriter12.setText(articleLabels.getCriteria12());
        // Criterion 13
        this.tvCriter13.setText(articleLabels.getCriteria13());
        // Criterion 14
        this.tvCriter14.setText(articleLabels.getCriteria14());
        // Criterion 15
        this.tvCriter15.setText(articleLabels.getCriteria15());
        // Criterion 16
        this.tvCriter16.setText(articleLabels.getCriteria16());
        // Criterion 17
        this.tvCriter17.setText(articleLabels.getCriteria17());
        // Criterion 18
        this.tvCriter18.setText(articleLabels.getCriteria18());
        // Culture Date debut
        this.tvCulDateDebut.setText(articleLabels.getCulDateDebut());
        // Culture UPR Code
        this.tvCulUprCode.setText(articleLabels.getCulUprCode());
        // Culture complément
        this.tvCulComplement.setText(titleLabels.getSearchComplement());
        // Culture lot semence
        this.tvCulSeedLot.setText(titleLabels.getLotSeed());
    }

    /**
     * Restores the default designation column states; the culture start date and
     * UPR code choices are left unchanged.
     */
    private void resetToDefaults() {
        // Désignations
        this.stateDes1 = true;
        // These values match the defaults passed to getBoolean in loadPreferences for every flag
        // set here. Nothing is written to preferences; the new values persist only if the user
        // then validates, and closing after a reset keeps the stored choices.
        this.stateDes2 = true;
        this.stateDes3 = true;
        this.stateDes4 = true;
        this.stateDes5 = true;
        // Every designation row after the first five is cleared.
        this.stateIdLotProd = false;
        this.stateNoSerie = false;
        this.stateLotIdPhase1 = false;
        this.stateTypePhase = false;
        this.stateLotIdPhase2 = false;
        this.statePhaDes1 = false;
        this.statePhaDes2 = false;
        this.statePhaDes3 = false;
        this.statePhaDes4 = false;
        this.statePhaDes5 = false;
        this.stateLotQteObj = false;

        // Critères
        this.stateCriter1 = false;
        // All eighteen criteria are cleared.
        this.stateCriter2 = false;
        this.stateCriter3 = false;
        this.stateCriter4 = false;
        this.stateCriter5 = false;
        this.stateCriter6 = false;
        this.stateCriter7 = false;
        this.stateCriter8 = false;
        this.stateCriter9 = false;
        this.stateCriter10 = false;
        this.stateCriter11 = false;
        this.stateCriter12 = false;
        this.stateCriter13 = false;
        this.stateCriter14 = false;
        this.stateCriter15 = false;
        this.stateCriter16 = false;
        this.stateCriter17 = false;
        this.stateCriter18 = false;

        // Culture
        this.stateCulComplement = false;
        // Only the complement and seed-lot culture flags are cleared here.
        this.stateCulSeedLot = false;
        // Pushes the reset fields onto the boxes. Without this step the screen would still show
        // the old ticks, and hasAnySelection, which reads the boxes, would judge the old state.
        // Each box that changes fires onCheckedChanged, which writes back the same value.
        this.applyCheckStates();
    }

    /**
     * Stores the current dialog choices back into shared preferences.
     */
    private void savePreferences() {
        // enregistre dans les sharedPrefs
        SharedPreferences.Editor editor = this.sharedPref.edit();
        // Désignations
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_Des1), this.stateDes1);
        // Each put uses the same key resource id that loadPreferences reads, so the pairs must
        // stay aligned; writing a flag under another key would make it fall back to its default on
        // the next opening.
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_Des2), this.stateDes2);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_Des3), this.stateDes3);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_Des4), this.stateDes4);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_Des5), this.stateDes5);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_IdLotProd), this.stateIdLotProd);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_NoSerie), this.stateNoSerie);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_LotIdPhase1), this.stateLotIdPhase1);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_TypePhase), this.stateTypePhase);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_LotIdPhase2), this.stateLotIdPhase2);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_PhaDes1), this.statePhaDes1);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_PhaDes2), this.statePhaDes2);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_PhaDes3), this.statePhaDes3);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_PhaDes4), this.statePhaDes4);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_PhaDes5), this.statePhaDes5);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_LotQteObjVente), this.stateLotQteObj);
        // Criteria
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter1), this.stateCriter1);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter2), this.stateCriter2);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter3), this.stateCriter3);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter4), this.stateCriter4);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter5), this.stateCriter5);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter6), this.stateCriter6);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter7), this.stateCriter7);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter8), this.stateCriter8);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter9), this.stateCriter9);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter10), this.stateCriter10);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter11), this.stateCriter11);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter12), this.stateCriter12);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter13), this.stateCriter13);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter14), this.stateCriter14);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter15), this.stateCriter15);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter16), this.stateCriter16);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter17), this.stateCriter17);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_criter18), this.stateCriter18);
        // Culture
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_culdatedebut), this.stateCulDateDebut);
        // The culture flags are written here too, including the date and UPR code flags that a
        // reset does not touch.
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_culuprcode), this.stateCulUprCode);
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_cul_complement), this.stateCulComplement);
        // All puts go into one editor and are committed together by apply(), which updates the
        // in-memory preferences at once and writes to disk in the background without reporting
        // failure.
        editor.putBoolean(this.res.getString(R.string.pref_dialog_designationCulture_cul_lot_semence), this.stateCulSeedLot);
        // Save the edits !
        editor.apply();
    }

    /**
     * Mirrors every checkbox toggle into its state field. It fires for user taps and also for
     * setChecked calls from applyCheckStates, which always pass the field's own value. The switch
     * relies on the layout ids being compile-time constants.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // An id that no case matches falls through without effect, so a box added to the layout
        // without a case here would never reach the saved preferences.
        switch (buttonView.getId()) {
            // DESIGNATIONS CLIENT
            case R.id.Pref_Des_Client_Des1:
                // Designation boxes 1 to 5 map one-to-one to stateDes1 to stateDes5.
                this.stateDes1 = isChecked;
                break;
            case R.id.Pref_Des_Client_Des2:
                this.stateDes2 = isChecked;
                break;
            case R.id.Pref_Des_Client_Des3:
                this.stateDes3 = isChecked;
                break;
            case R.id.Pref_Des_Client_Des4:
                this.stateDes4 = isChecked;
                break;
            case R.id.Pref_Des_Client_Des5:
                this.stateDes5 = isChecked;
                break;
            // DES IdLotProd
            case R.id.Pref_Des_Client_IdLotProd:
                this.stateIdLotProd = isChecked;
                break;
            // DES SerialNum
            case R.id.Pref_Des_Client_NoSerie:
                // The NoSerie id feeds stateNoSerie, which is saved under the NoSerie key.
                this.stateNoSerie = isChecked;
                break;
            // DES LotIdPhase1
            case R.id.Pref_Des_Client_LotIdPhase1:
                this.stateLotIdPhase1 = isChecked;
                break;
            // DES TypePhase
            case R.id.Pref_Des_Client_TypePhase:
                this.stateTypePhase = isChecked;
                break;
            // DES LotIdPhase2
            case R.id.Pref_Des_Client_LotIdPhase2:
                this.stateLotIdPhase2 = isChecked;
                break;
            // DESIGNATION PHASE CLIENT
            case R.id.Pref_Des_Client_PhaDes1:
                // The phase designation boxes map to statePhaDes1 to statePhaDes5.
                this.statePhaDes1 = isChecked;
                break;
            case R.id.Pref_Des_Client_PhaDes2:
                this.statePhaDes2 = isChecked;
                break;
            case R.id.Pref_Des_Client_PhaDes3:
                this.statePhaDes3 = isChecked;
                break;
            case R.id.Pref_Des_Client_PhaDes4:
                this.statePhaDes4 = isChecked;
                break;
            case R.id.Pref_Des_Client_PhaDes5:
                this.statePhaDes5 = isChecked;
                break;
            // DES LotQteObjVente
            case R.id.Pref_Des_Client_LotQteObjVente:
                // The LotQteObjVente id feeds stateLotQteObj.
                this.stateLotQteObj = isChecked;
                break;

            // DESIGNATION CRITERES
            case R.id.Pref_Criter1:
                // Criterion boxes 1 to 18 map to stateCriter1 to stateCriter18.
                this.stateCriter1 = isChecked;
                break;
            case R.id.Pref_Criter2:
                this.stateCriter2 = isChecked;
                break;
            case R.id.Pref_Criter3:
                this.stateCriter3 = isChecked;
                break;
            case R.id.Pref_Criter4:
                this.stateCriter4 = isChecked;
                break;
            case R.id.Pref_Criter5:
                this.stateCriter5 = isChecked;
                break;
            case R.id.Pref_Criter6:
                this.stateCriter6 = isChecked;
                break;
            case R.id.Pref_Criter7:
                this.stateCriter7 = isChecked;
                break;
            case R.id.Pref_Criter8:
                this.stateCriter8 = isChecked;
                break;
            case R.id.Pref_Criter9:
                this.stateCriter9 = isChecked;
                break;
            case R.id.Pref_Criter10:
                this.stateCriter10 = isChecked;
                break;
            case R.id.Pref_Criter11:
                this.stateCriter11 = isChecked;
                break;
            case R.id.Pref_Criter12:
                this.stateCriter12 = isChecked;
                break;
            case R.id.Pref_Criter13:
                this.stateCriter13 = isChecked;
                break;
            case R.id.Pref_Criter14:
                this.stateCriter14 = isChecked;
                break;
            case R.id.Pref_Criter15:
                this.stateCriter15 = isChecked;
                break;
            case R.id.Pref_Criter16:
                this.stateCriter16 = isChecked;
                break;
            case R.id.Pref_Criter17:
                this.stateCriter17 = isChecked;
                break;
            case R.id.Pref_Criter18:
                this.stateCriter18 = isChecked;
                break;

            // DESIGNATION CULTURE
            case R.id.Pref_CulDateDebut:
                // The four culture boxes map to their state fields.
                this.stateCulDateDebut = isChecked;
                break;
            case R.id.Pref_CulUprCode:
                this.stateCulUprCode = isChecked;
                break;
            case R.id.Pref_cul_complement:
                // The complement and seed-lot flags are the only culture flags a reset clears.
                this.stateCulComplement = isChecked;
                break;
            case R.id.Pref_cul_lot_semence:
                this.stateCulSeedLot = isChecked;
                break;
        }
    }

    /**
     * Handles the three image buttons registered in bindViews, telling them apart by view id.
     */
    @Override
    public void onClick(View v) {
        // A click on any other view falls through with no effect.
        switch (v.getId()) {
            case R.id.Dialog_Btn_Close:
                // Dismisses without calling savePreferences, so every change made in this dialog,
                // including a reset, is dropped and the stored preferences keep their earlier
                // values.
                this.dismiss();
                break;
            // Validation is gated on hasAnySelection: with every box unticked, only a short toast
            // is shown, and the dialog stays open with nothing saved.
            case R.id.Dialog_Btn_Validate:
                // si rien n'est coché
                if (!this.hasAnySelection()) {
                    // informe l'utilisateur de sélectionner au moins 1 designation
                    Toast.makeText(appContext, res.getString(R.string.msg_dialogFilterNotSelected), Toast.LENGTH_SHORT).show();
                    // sinon valide le filtre
                } else {
                    // Saves before dismissing, so the preferences already hold the new flags by
                    // the time the dialog closes.
                    this.savePreferences();
                    this.dismiss();
                }
                // Without this break, control would fall through into the reset case and restore
                // the defaults right after saving.
                break;
            case R.id.Dialog_Btn_Reset:
                // Reset changes only the fields and the boxes; the dialog stays open, and the
                // defaults are stored only if the user then validates.
                this.resetToDefaults();
                break;
        }
    }
}
