/*
 * Shows the pictures linked to one origin record in a swipeable pager and lets the user add,
 * replace, delete and annotate them. onCreate builds an ImageLinkEditor from the intent extras. It
 * shares that editor's imageTable cursor (dataHolder) with the pager adapter, the criteria gallery
 * and the three text fields, so each move of that cursor is followed by refresh calls on those
 * views. New and replacement photos go through the camera under REQUEST_IMAGE_CAPTURE, and
 * onActivityResult then stamps the file date, posts the row and shows its page. The editing flag
 * only switches which action-bar items onPrepareOptionsMenu shows, and leaving through goBack
 * returns RESULT_OK with a modified flag.
 */
package fr.ralrevex.android.hm1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.culture.AppHelper;
import app.culture2.GalleryDialog;
import app.grid.EventPagerAdapter;
import app.grid.PictureCriteriaView;
import app.indicator.PagerIndicator;
import app.stock.ImageLinkEditor;
import app.util.AppUtils;
import app.util.ImageRotation;
import app.util.KeyboardUtils;
import app.util.OrientationLock;
import dataset.ClientDataSet;

import fr.ralrevex.android.utilitaires.CustomViewPager;
import fr.ralrevex.android.utilitaires.viewpagerIndicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;

@SuppressLint("SimpleDateFormat")
public class Act_Picture extends AppCompatActivity implements ViewPager.OnPageChangeListener, TextView.OnEditorActionListener {
    /**
     * isStockPicture starts true and is cleared in onCreate when the intent marks an event
     * picture. It selects the title strings and the exported column, and keeps Add visible.
     * editing tracks whether a row is mid-edit and only drives menu visibility.
     */
    private boolean isStockPicture = true, editing;
    private Resources resources;
    public final int ZERO_INDEX = 0;
    /**
     * exportedKey names the linkTable column whose value 1 unlocks add, replace and delete.
     * onCreate switches it to the event column for event pictures.
     */
    private String designation, exportedKey = "SILISEXPORTED";
    private CustomViewPager viewPager;
    /**
     * Camera request code, matched in onActivityResult to run the capture handling.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1500;
    /**
     * Request code whose result carries a criteria string under Extra_SelectValue, which
     * onActivityResult writes into IMACRITERIA01.
     */
    public final int REQUEST_SELECT_CRITERIA = 1501;
    /**
     * The same column names serve as view tags in initViews and as field names in fillFields, so a
     * layout tag must equal its column name for the field to be found.
     */
    private final String designationKey = "IMADESIGNATION", pathKey = "IMAPATH", dateKey = "DateCreate";
    private TextView dateField;
    private final int zeroValue = 0;

    /**
     * Row index to return to after a Replace capture. -1 means none, so a capture from Add or
     * onCreate jumps to the last page instead.
     */
    private int pendingIndex = -1;
    /**
     * Set to true on every page change.
     */
    public boolean modified = false;

    private EventPagerAdapter pagerAdapter;
    private ClientDataSet dataHolder;
    private PictureCriteriaView topGallery;
    private EditText designationField, criteriaField;
    private ImageLinkEditor pictureModel;
    private LinearLayout topGalleryLayout;
    private LinearLayout loseFocusLayout;
    private TextView exportedLabel;
    private PagerIndicator pageIndicator;

    /**
     * Copies whatever row the dataHolder cursor points at into the three fields, so it must be
     * called after the cursor moves (goTo) or after a row is posted.
     */
    private void fillFields() {
        // Remplissage des valeurs récupérées en Base dans nos champs de texte
        dateField.setText(dataHolder.getField(dateKey).asString());
        criteriaField.setText(dataHolder.getField("IMACRITERIA01").asString());
        designationField.setText(dataHolder.getField(designationKey).asString());
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Needs resources and designation already set, which onCreate does before calling it. On
     * tablets the designation is formatted into the action-bar title. On phones the title is fixed
     * and the designation goes into a separate text view.
     */
    private void initViews() {
        setupActionBar();
        topGalleryLayout = findViewById(R.id.ll_TopGallery);
        loseFocusLayout = findViewById(R.id.ll_LoseFocus);
        // The empty layout is made focusable so it can take focus away from the edit fields,
        // keeping the keyboard from opening on an EditText at start and after page changes.
        loseFocusLayout.setFocusableInTouchMode(true);
        KeyboardUtils.takeFocus(loseFocusLayout);
        exportedLabel = findViewById(R.id.Tv_ExportedImg);
        TextView imageTitleView = findViewById(R.id.Tv_ImageName);
        if (OrientationLock.isTablet(this)) {
            if (isStockPicture) { // selon si on viens de LotStock ou Event, les titres sont différents
                getSupportActionBar().setTitle(String.format(resources.getString(R.string.Act_Label_LotStockPicture), designation));
            } else {
                getSupportActionBar().setTitle(String.format(resources.getString(R.string.Act_Label_SuiviCulturalPicture), designation));
            }
        } else {
            if (isStockPicture) { // selon si on viens de LotStock ou Event, les titres sont différents
                getSupportActionBar().setTitle(resources.getString(R.string.Act_Label_LotStockPicture));
            } else {
                getSupportActionBar().setTitle(resources.getString(R.string.Act_Label_SuiviCulturalPicture));
            }
            imageTitleView.setText(designation);
        }

        RelativeLayout dataLayout = findViewById(R.id.ll_LotStockPic);
        designationField = dataLayout.findViewWithTag(designationKey);
        criteriaField = dataLayout.findViewWithTag("IMACRITERIA01");
        dateField = dataLayout.findViewWithTag(dateKey);
    }

    /**
     * With a single row left, the activity closes without cancelling anything. Otherwise only an
     * EDIT or INSERT row is cancelled, which drops an appended row or reverts an edited one. The
     * adapter is then refreshed and the menu returns to browse mode.
     */
    private void cancelEdit() {
        // Si un seul enregistrement reste, fermer l'activité, car plus rien à afficher
        if (dataHolder.getRowCount() == 1) {
            finish();
            return;
        }

        // Nouvel enregistrement en cours de création => supprimé
        ClientDataSet.EditState currentState = dataHolder.getState();
        if (currentState == ClientDataSet.EditState.EDIT || currentState == ClientDataSet.EditState.INSERT) {
            dataHolder.cancel();
        }
        pagerAdapter.refresh();
        exitEditMode();

    }

    /**
     * The delete runs only when the user answers Yes; No has no listener, so it simply closes the
     * dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
        delDialog.setTitle(resources.getString(R.string.LotStockPic_DiagVDeletePic_Title));
        delDialog.setMessage(resources.getString(R.string.LotStockPic_DiagVDeletePic_Msg));
        delDialog.setNegativeButton(resources.getString(R.string.Btn_No), null);
        delDialog.setPositiveButton(resources.getString(R.string.Btn_Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dataHolder.delete();
                // Setting the adapter again rebuilds every page after the delete. When the last
                // row is gone, the pager is told so, the caller is told a change happened and the
                // activity closes.
                if (dataHolder.getRowCount() != 0) {
                    viewPager.setAdapter(pagerAdapter);
                    showPicture(dataHolder.getRowIndex());
                    refreshState();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                    Intent i = new Intent();
                    i.putExtra(resources.getString(R.string.Extra_Picture_IsModify), true);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
        delDialog.show();
    }

    /**
     * The photo file is named from the current row's designation plus ".jpg" and placed in the
     * folder of the row's stored path. For example, designation "A12" with path "/x/img/old.jpg"
     * gives folder "/x/img/" and file "A12.jpg". Each caller appends or edits a row first, so
     * onActivityResult has a pending row to post or cancel.
     */
    private void addPicture() {
        String idImg = dataHolder.getField(designationKey).asString() + ".jpg";
        String oldPath = dataHolder.getField(pathKey).asString();
        ImageRotation.startCameraCapture(this, new File(oldPath).getParent() + "/",
                idImg, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Any exported-column value other than 1 shows the label text, and 1 clears it.
     * invalidateOptionsMenu then reruns onPrepareOptionsMenu, which applies the same test to the
     * menu items.
     */
    private void refreshState() {
        int count = dataHolder.getRowCount();
        if (dataHolder != null && count != 0) {
            if (pictureModel.linkTable.getField(exportedKey).asInt() != 1) {
                exportedLabel.setText(resources.getString(R.string.LotStockPic_ExportedImg));
            } else {
                exportedLabel.setText("");
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Leaving edit mode switches the menu back to add, replace and delete, and refreshes the
     * exported label.
     */
    private void exitEditMode() {
        setEditing(false);
        refreshState();
    }


    // Au clic sur validation ou retour
    private void returnResult() {
        // Always RESULT_OK. Extra_Picture_IsModify carries the editor's dirty flag, so the caller
        // can decide whether to reload.
        Intent i = new Intent();
        i.putExtra(resources.getString(R.string.Extra_Picture_IsModify), pictureModel.dirty);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * notifyDataSetChanged runs before setCurrentItem, so a page just added (for example the
     * fourth, at index 3) already exists when the pager and the indicator move to it.
     */
    private void showPicture(int index) {
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(index);
        pageIndicator.setCurrentItem(index);
    }

    /**
     * mode 0 moves the cursor to the prior row and any other value moves it to the next row;
     * exitAfter true ends the activity instead of moving. For an EDIT or INSERT row, a dialog asks
     * first. Yes proceeds only if the post succeeds, while No cancels the row and then proceeds. A
     * row in any other state proceeds at once.
     */
    private void leaveWithValidation(final int mode, final boolean exitAfter) {
        // Passage à une autre image : image précédente=0, suivante=1
        pagerAdapter.notifyDataSetChanged();
        ClientDataSet.EditState currentState = dataHolder.getState();
        if (currentState == ClientDataSet.EditState.EDIT || currentState == ClientDataSet.EditState.INSERT) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(resources.getString(R.string.LotStockPic_DiagValidatePic_Title));
            dialog.setMessage(resources.getString(R.string.LotStockPic_DiagValidatePic_Msg));
            dialog.setPositiveButton(resources.getString(R.string.Btn_Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    boolean validate = validateEdits();
                    if (validate) {
                        if (!exitAfter) {
                            commitChanges(mode);
                        } else {
                            returnResult();
                        }
                    }
                }
            });
            dialog.setNegativeButton(resources.getString(R.string.Btn_No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dataHolder.cancel();
                    pagerAdapter.refresh();
                    if (!exitAfter) {
                        commitChanges(mode);
                    } else {
                        returnResult();
                    }
                }
            });
            // Not cancelable, so the dialog can only end through Yes or No, which both resolve the
            // pending row.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (!exitAfter) {
                commitChanges(mode);
            } else {
                returnResult();
            }
        }
    }

    /**
     * Moves the cursor only: 0 steps to the prior row and anything else to the next. It then
     * refreshes the adapter, the exported label and the menu.
     */
    private void commitChanges(int currentIndex) {
        // Remplissage des champs dans la page actuelle avec les données de la page suivante
        if (currentIndex == 0) {
            dataHolder.prior();
        } else {
            dataHolder.next();
        }

        pagerAdapter.refresh();
        refreshState();

    }

    /**
     * Stores the flag and invalidates the menu, so onPrepareOptionsMenu reflects the new mode.
     */
    public void setEditing(boolean value) {
        this.editing = value;
        invalidateOptionsMenu();
    }

    /**
     * Shared by the home button and the back key. exitAfter is true, so the mode argument is
     * ignored and the activity returns its result.
     */
    public void goBack() {
        leaveWithValidation(zeroValue, true);
        AppUtils.applyExitTransition(this);
    }

    /**
     * Leaves edit mode whether or not the post succeeds, and returns the post's result so callers
     * can stop on failure.
     */
    public boolean validateEdits() {
        boolean validation = dataHolder.post();
        exitEditMode();
        return validation;


    }

    /*****
     * EVENTS
     ****/

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    /**
     * A pending edit is posted before the cursor moves, and cancelled if the post fails, so no
     * unsaved row is carried to the new page. The cursor then goes to the selected page, the
     * fields, gallery and menu reload, the caret is put at the start of the designation, and focus
     * goes back to the empty layout.
     */
    @Override
    public void onPageSelected(int position) {
        // l'utilisateur a changé de page
        if (!dataHolder.post()) {
            dataHolder.cancel();
        }
        dataHolder.goTo(position);
        fillFields();
        designationField.setSelection(zeroValue, zeroValue);
        topGallery.refresh();
        refreshState();
        modified = true; // changement d'image
        pagerAdapter.refresh();
        designationField.clearFocus();
        KeyboardUtils.takeFocus(loseFocusLayout);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            int scale;
            String defaultScale = getString(R.string.pref_ImageScale_DefaultValue);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The scale is stored as a string preference, falling back to the resource default
            // when unset, and parsed with Integer.parseInt.
            scale = Integer.parseInt(settings.getString(getString(R.string.pref_ImageScale_Key), defaultScale));

            // Traitement de l'image prise et "stockage" de la photo
            boolean handleCameraResult = ImageRotation.onCaptureResult(this, resultCode, scale);

            // A capture counts as successful only when the camera returned RESULT_OK and
            // ImageRotation.onCaptureResult accepted the file.
            if (resultCode == RESULT_OK && handleCameraResult) {
                // With one row this is the first picture, so the criteria gallery becomes visible
                // and is bound now (the binder binds nothing while the table is empty).
                if (dataHolder.getRowCount() == 1) {
                    topGalleryLayout.setVisibility(View.VISIBLE);
                    topGallery.refresh();
                }
                setEditing(true);

                // Photos ajoutées en Base et affichées dans la galerie
                String path = dataHolder.getField(pathKey).asString();
                // The row's date is set from the file's modified time before the row is posted.
                dataHolder.getField(dateKey).setValue(AppUtils.getFileModifiedDate(path));

                // Validation automatique
                validateEdits();
                fillFields();

                // After a Replace, the view returns to the replaced row. Otherwise it shows the
                // last page, where the code places a row added through Add or onCreate.
                if (pendingIndex != -1) {
                    showPicture(pendingIndex);
                    pendingIndex = -1;
                } else {
                    showPicture(dataHolder.getRowCount() - 1);
                }
                pagerAdapter.refresh();

            } else {
                //On ne force pas à insèrer une image quand rien n'a été pris
                ClientDataSet.EditState currentState = dataHolder.getState();
                if (currentState == ClientDataSet.EditState.EDIT || currentState == ClientDataSet.EditState.INSERT) {
                    dataHolder.cancel();
                    pagerAdapter.refresh();
                }
                if (dataHolder.getRowCount() == 0) {
                    finish();
                }
            }
            // The camera reported RESULT_OK but the file could not be processed. The row has
            // already been cancelled above, and this dialog only informs the user.
            if (resultCode == RESULT_OK && !handleCameraResult) {
                AlertDialog.Builder alertMessageDialog = new AlertDialog.Builder(this);
                alertMessageDialog.setTitle(resources.getString(R.string.Diag_Save_Image_Cam_Title));
                alertMessageDialog.setMessage(resources.getString(R.string.Diag_Save_Image_Cam_Msg));
                alertMessageDialog.setPositiveButton(resources.getString(R.string.Btn_OK), null);
                alertMessageDialog.show();
            }
        } else if (requestCode == REQUEST_SELECT_CRITERIA && Data != null) {
            // On vient d'un critère de recherche (pour remplacer)
            String criteria = Data.getStringExtra(getString(R.string.Extra_SelectValue));
            // The row is put into edit and the criteria written straight into imageTable. It is
            // posted later through Validate, a page change or leaving.
            pictureModel.imageTable.edit();
            pictureModel.imageTable.getField("IMACRITERIA01").setValue(criteria);
            topGallery.refresh();
        } else {
            //On ne force pas à insèrer une image quand rien n'a été pris
            ClientDataSet.EditState currentState = dataHolder.getState();
            // Any other request discards a pending appended or edited row, as for a failed
            // capture.
            if (currentState == ClientDataSet.EditState.EDIT || currentState == ClientDataSet.EditState.INSERT) {
                dataHolder.cancel();
                pagerAdapter.refresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs only when extras are present. resources is assigned first because
        // initViews and refreshState read strings through it, and dataHolder is assigned before
        // fillFields reads from it.
        super.onCreate(savedInstanceState);
        AppHelper.requestStorageAccess(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_home);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            resources = getResources();
            int originId = extras.getInt(resources.getString(R.string.Extra_Picture_IdOrigine));
            isStockPicture = true;
            if (extras.getBoolean(resources.getString(R.string.Extra_Is_ImgEvent))) {
                isStockPicture = false;
                // Event pictures read their exported flag from a different column of linkTable.
                exportedKey = "LILISEXPORTED";
            }
            boolean isNewImage = extras.getBoolean(resources.getString(R.string.Extra_Is_NewPic));
            designation = extras.getString(resources.getString(R.string.Extra_Picture_DesignationOrigine));
            setContentView(R.layout.act_picture);
            String relativePath = extras.getString(resources.getString(R.string.Extra_ImgPath));
            pictureModel = new ImageLinkEditor(this, originId, isStockPicture, relativePath, designation);

            initViews();

            dataHolder = pictureModel.imageTable;
            fillFields();
            designationField.setSelection(zeroValue, zeroValue); // placer le curseur au début de la designation

            // Instantiation du PagerAdapter
            pagerAdapter = new EventPagerAdapter(this, dataHolder);
            viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // The page-change listener is registered on the indicator, which setViewPager has
            // wired to the pager.
            pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(this);

            // Gérer le Layout listant les criteria
            String[] criteriaViews = new String[]{"BtnSearchCriteria"};
            topGallery = new PictureCriteriaView(this, pictureModel.imageTable, findViewById(R.id.ll_TopGallery), pictureModel, exportedKey, criteriaViews);
            topGallery.refresh();


            refreshState();

            // With no stored picture, or when the caller asked for a new one, an empty row is
            // appended and the camera opens at once. If that capture is abandoned,
            // onActivityResult closes the activity.
            if (dataHolder.getRowCount() == 0 || isNewImage) {
                /***
                 * Soit le lot n'a pas d'image d'origine, soit on a clické sur l'icone fournir pour ajouter directement la photo
                 * On ajoute une image vide
                 */
                dataHolder.append();
                pagerAdapter.refresh();
                addPicture();
            }
        }

    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog id 0 is the gallery; onPrepareDialog reloads its image paths, starting at
        // ZERO_INDEX, each time it is shown.
        switch (id) {
            case 0:
                return new GalleryDialog(this, 100, 96);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.frag_lot_stock_picture, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            // A failure while closing the editor is only logged, so destruction still proceeds.
            pictureModel.close();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts either to a hardware Enter key-down or to the IME Done action delivered without
        // an event. It hides the keyboard and drops focus, and returns false so default editor
        // handling still runs.
        if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || ((event == null) && (actionId == EditorInfo.IME_ACTION_DONE))) {
            KeyboardUtils.hideKeyboard(this, v);
            v.clearFocus();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes through goBack, so a pending edit is resolved before the result is returned.
        // The method returns true for every key-up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        int id = item.getItemId();
        // Home returns true directly. Each other item falls through to the superclass result after
        // its action.
        if (id == android.R.id.home) {
            goBack();
            return true;
        } else if (id == R.id.ActionBar_ID_Replace) {
            // Modifier une photo : ajout d'une photo après un clic sur Remplacer
            dataHolder.edit();
            pendingIndex = dataHolder.getRowIndex();
            addPicture();
        } else if (id == R.id.ActionBar_ID_Delete) {
            confirmDelete();
        } else if (id == R.id.ActionBar_ID_Add) {
            dataHolder.append();
            pagerAdapter.refresh();
            addPicture();
        } else if (id == R.id.ActionBar_ID_Cancel) {
            cancelEdit();
        } else if (id == R.id.ActionBar_ID_Validate) {
            // Normalement l'utilisateur ne suit pas ce chemin car un changement de page = validation
            validateEdits();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 0:
                if (pictureModel != null) {
                    ((GalleryDialog) dialog).setImages(pictureModel.getImagePaths(), ZERO_INDEX);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Visibility is decided in three passes, and later passes override earlier ones. First the
     * editing flag picks Validate and Cancel against Add, Replace and Delete. Then an empty table
     * or an exported value other than 1 hides Add, Replace and Delete, while a value of 1 shows
     * all three, even while editing. Finally stock pictures always show Add. For example, editing
     * with a flag of 1 shows all five items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addPictureIcon = menu.findItem(R.id.ActionBar_ID_Add);
        MenuItem changePictureIcon = menu.findItem(R.id.ActionBar_ID_Replace);
        MenuItem deletePictureIcon = menu.findItem(R.id.ActionBar_ID_Delete);
        MenuItem cancelIcon = menu.findItem(R.id.ActionBar_ID_Cancel);
        MenuItem validateIcon = menu.findItem(R.id.ActionBar_ID_Validate);

        if (editing) {
            validateIcon.setVisible(true);
            cancelIcon.setVisible(true);
            addPictureIcon.setVisible(false);
            changePictureIcon.setVisible(false);
            deletePictureIcon.setVisible(false);
        } else {
            validateIcon.setVisible(false);
            cancelIcon.setVisible(false);
            addPictureIcon.setVisible(true);
            changePictureIcon.setVisible(true);
            deletePictureIcon.setVisible(true);
        }

        int count = dataHolder.getRowCount();
        if (dataHolder == null || count == 0) {
            changePictureIcon.setVisible(false);
            deletePictureIcon.setVisible(false);
            addPictureIcon.setVisible(false);
        } else if (pictureModel.linkTable.getField(exportedKey).asInt() != 1) {
            changePictureIcon.setVisible(false);
            deletePictureIcon.setVisible(false);
            addPictureIcon.setVisible(false);
        } else {
            changePictureIcon.setVisible(true);
            deletePictureIcon.setVisible(true);
            addPictureIcon.setVisible(true);
        }

        if (isStockPicture) {
            addPictureIcon.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Removes the framework's saved-dialogs entry from the bundle after the superclass has
        // restored state.
        savedInstanceState.remove("android:savedDialogs");
    }
}
