/*
 * Shows and edits the control follow-up form for one culture, chosen from a list of codes passed
 * in the launching intent, with a two-page pager for its lots and its images. onCreate reads the
 * codes, the start index and two flags, then a LoadTask fills the ControlFollowUp dataset in the
 * background. After the first successful load it builds the form adapter and the pager, and later
 * loads reuse them. Every way out (back, home, swipe to another culture, taking a picture) sets
 * exitReason and goes through exitActivity, which asks about unsaved event edits before
 * performExit acts on that reason.
 */
package fr.ralrevex.android.hm1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.grid.SuiviFormAdapter;

import app.stock.ControlFollowUp;

import fr.ralrevex.android.fwk.graphique.SlidingTabLayout;
import fr.ralrevex.android.utilitaires.CustomViewPager;

import app.culture.AppHelper;
import app.culture.search.BaseFragment;
import app.culture.search.HomeMenuFragment;
import app.culture.search.CultureSearchFragment;
import app.culture.search.ImageGalleryFragment;
import app.culture.search.LotEventListFragment;
import app.culture.search.PictureGalleryFragment;
import app.culture.search.StockListFragment;
import app.culture2.CommentDialog;
import app.culture2.SondageDialog;
import data.AppConfig;
import dataset.ClientDataSet;

import java.io.IOException;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;
import app.util.ProgressTask;

/*
 Classe du controle de suivi controle
 */
public class Act_SuiviControle extends AppCompatActivity
{
    /**
     * Each value selects one branch of performExit, so a new reason needs a matching case there
     * and in any dialog logic of exitActivity that tests it.
     */
    public enum ExitReason{EXIT_BACK_PRESSED,EXIT_DISPLAY_NEW_CULTURE,EXIT_HOME_PRESSED,EXIT_NEW_PICTURE,EXIT_IMAGE_LOT}

    protected Context context;

    /**
     * Set just before exitActivity is called and read later by performExit and by the dialog
     * button handlers, so it must hold the intended reason until the dialog is answered.
     */
    protected ExitReason exitReason;

    /**
     * Null until the first LoadTask creates it in the background, so exitActivity,
     * onActivityResult and the survey button check for null before using it.
     */
    protected ControlFollowUp dataBase;
    /**
     * Created once in the first successful onPostExecute2; methods that run before that, such as
     * exitToPrevious, must guard against null.
     */
    private SuiviFormAdapter listController;
    private CustomViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * Culture codes from the intent extras, read as Integer; position indexes into it and is moved
     * by swipes.
     */
    private ArrayList idList;
    private int position;
    private boolean loaded;
    /**
     * Direction of the last swipe: true if position was increased. exitActivity uses it to undo
     * the change when the user cancels or the save fails.
     */
    private boolean forward;

    /**
     * Used as constant case labels in the pager adapter switches, which is allowed because they
     * are final and initialised with constants.
     */
    public final int lotsTabIndex=0;
    public final int imagesTabIndex=1;
    /**
     * Same value as imagesTabIndex, used when selecting the images page after a picture result.
     */
    public final int imagesPageIndex=1;


    /**
     * Vue individuelle des données de la culture courante.
     */
    private LinearLayout headerList;

    protected TextView viewTv_QteRestanteHorsUL1 ;
    protected TextView viewTv_CULUL1Prep ;
    protected TextView Tv_Reste ;
    protected TextView Tv_Ul1Prep ;

    /**
     * Derived in updateEditable; drives the form's enabled state and the visibility of the Reset,
     * Validate and Add-image menu items.
     */
    protected boolean canEdit;

    public static Act_SuiviControle instance;

    /**
     * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to measure a
     * swipe.
     */
    private float touchDownX;
    /**
     * Indication de balayage
     */
    private boolean swiped;

    /**
     * Fragment of the selected pager page, set by onPageSelected; the refresh helpers act only
     * when it has the expected type.
     */
    protected BaseFragment currentFragment;


    /**
     * Comes from the Extra_DisableEvent intent extra; when true, editing stays off whatever the
     * dataset allows.
     */
    private boolean eventDisabled;

    /**
     * Seuil pour déceler le balayage.
     */
    protected float swipeThreshold=-500;
    /**
     * Indication si le balayage est actif.
     */
    protected boolean swipeEnabled=true;

    /**
     * -1 means no particular event line; it is passed to setRowIndex on each load, and the culture
     * quantities are copied into the form only while it is zero or below.
     */
    private int eventLineId=-1;


    /**
     * Editing needs both the intent flag to allow it and the dataset's own permission; the result
     * is pushed to the form so both stay in step.
     */
    private void updateEditable() {

        canEdit = (!eventDisabled) && dataBase.isEditAllowed();
        listController.setFormEnabled(canEdit);

    }


    /**
     * Only a StockListFragment is reloaded; other page types are left as they are.
     */
    private void refreshCurrentFragment() {

            if( currentFragment instanceof StockListFragment )
                ((StockListFragment)currentFragment).reloadData();
    }

    /**
     * Turns on custom-view display in the action bar; the mask limits the change to that single
     * option.
     */
    private void configureActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private void setupSurveyButton() {

        // Kept so the click lambda can reach this activity's views and dataset.
        final Act_SuiviControle activity = this;
        Button btnSondage = (Button) findViewById(R.id.btn_sondage);
        btnSondage.setOnClickListener(v -> {
            // The quantity-per-unit field is focused before the dialog opens and given to it, so
            // the survey dialog has a target field.
            EditText et_QutParUnite = (EditText)activity.findViewById(R.id.Et_QutParUnite);
            et_QutParUnite.requestFocus();
            // Grid size for the survey dialog: tablets get 40 columns and other devices 80, each
            // column 60 wide.
            int columnCount =40;
            int columnWidth = 60;
            if (! OrientationLock.isTablet(activity) ) {
                columnCount = 80;
            }

            // Before the first load finishes the dataset does not exist yet, so the click does
            // nothing beyond focusing the field.
            if (activity.dataBase == null) {
                return;
            }
            // Units per lot from the loaded culture row, handed to the dialog along with the
            // screen type.
            Float nbreUnitsPerLot = activity.dataBase.cultureTable.getField("LOTNBPARUNITE").getFloat();

            SondageDialog sondageDialog = new SondageDialog(activity,et_QutParUnite, columnCount,columnWidth, CultureSearchFragment.ScreenType.SuiviControle,nbreUnitsPerLot);
            sondageDialog.show();
        });
    }

    private void setupPager() {

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (CustomViewPager) findViewById(R.id.ViewPager_Suivi);

        // Swipe paging is switched off; pages change through setCurrentItem calls in this class
        // and through the tab strip.
        viewPager.setEnableScroll( false );

        SuiviPagerAdapter pagerAdapter = new SuiviPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The adapter also listens to page changes so that onPageSelected can update
        // currentFragment.
        viewPager.addOnPageChangeListener(pagerAdapter);

        // Give the SlidingTabLayout the ViewPager
        tabLayout = (SlidingTabLayout) findViewById(R.id.pager_header);

        // Tabs share the strip width equally.
        tabLayout.setDistributeEvenly(true);

        tabLayout.setViewPager(viewPager);
    }

    /**
     * Binds the header views, wires the home icon to a home exit, and shows or hides the UL1
     * quantity rows according to the app configuration.
     */
    private void setupHeader() {

        headerList = (LinearLayout) findViewById(R.id.LlHeaderList);

        View.OnClickListener buttonListener;

        buttonListener=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Sur Clic image home
                {
                    exitReason = ExitReason.EXIT_HOME_PRESSED;
                    exitActivity();
                }
            }
        };

        // The home icon may be missing from some layouts, hence the null check.
        View v= findViewById(R.id.Iv_HomeActionBarre);
        if (v!=null) {
            v.setOnClickListener(buttonListener);
        }

        viewTv_QteRestanteHorsUL1 =(TextView) findViewById(R.id.Tv_QteRestanteHorsUL1);
        viewTv_CULUL1Prep =(TextView) findViewById(R.id.Tv_CULUL1Prep);
        Tv_Reste =(TextView) findViewById(R.id.Tv_TagQteRestanteHorsUL1);
        Tv_Ul1Prep =(TextView) findViewById(R.id.Tv_TagCULUL1Prep);


            // The two values and their two labels are shown or hidden together, so a row never
            // appears without its label.
            if ( AppConfig.getInstance(this).ul1Prepared ) {
                viewTv_CULUL1Prep.setVisibility(View.VISIBLE);
                Tv_Ul1Prep.setVisibility(View.VISIBLE);
                viewTv_QteRestanteHorsUL1.setVisibility(View.VISIBLE);
                Tv_Reste.setVisibility(View.VISIBLE);
            }else {
                viewTv_CULUL1Prep.setVisibility(View.GONE);
                Tv_Ul1Prep.setVisibility(View.GONE);
                viewTv_QteRestanteHorsUL1.setVisibility(View.GONE);
                Tv_Reste.setVisibility(View.GONE);
            }

        // In this screen the reason row is always hidden and the follow-up type row always shown.
        View btnMotif = findViewById(R.id.ll_Motif);
        btnMotif.setVisibility( View.GONE );

        View btnSuivi= findViewById(R.id.ll_TypeSuivi);
        btnSuivi.setVisibility( View.VISIBLE );
        setupSurveyButton();
    }

    /**
     * Hook called at the end of each successful load; empty here.
     */
    public void onDataLoaded(){

    }

    /** Sets the panel height to the list size; the phone layout overrides it. */
    public void updatePanelHeight() {
    }

    public void updateTitle(){

        // Title shows the 1-based position, e.g. position 2 in a list of 10 gives "label  3 / 10".
        getSupportActionBar().setTitle(getString(R.string.Act_Label_SuiviControle)+"  " +(position +1) +" / "+idList.size());
    }

    /**
     * Refreshes the gallery of the images page, whichever of the two gallery types is current;
     * other fragment types are ignored.
     */
    public void refreshSecondFragment() {

        BaseFragment fragment = currentFragment;

        if( fragment instanceof ImageGalleryFragment ){

            ((ImageGalleryFragment)fragment).refreshGallery();
        }
        else if( fragment instanceof PictureGalleryFragment ){
            ((PictureGalleryFragment)fragment).refreshGallery();
        }
    }

    /**
     * Refreshes the adapter of the lots page, whichever of the two list types is current; other
     * fragment types are ignored.
     */
    public void refreshFirstFragment() {

        BaseFragment fragment = currentFragment;

        if( fragment instanceof StockListFragment ){

            ((StockListFragment)fragment).refreshAdapter();
        }
        else if( fragment instanceof LotEventListFragment ){
            ((LotEventListFragment)fragment).refreshAdapter();
        }
    }

    /**
     * Supplies the two pages, tablet or phone variants chosen by OrientationLock.isTablet, and
     * tracks the selected one through its page-change callbacks.
     */
    private class SuiviPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Fragments by position, filled as getItem creates them; an entry is overwritten when the
         * pager asks for the same page again.
         */
        public SparseArray fragments;

        final int pageCount=2;

        public  SuiviPagerAdapter(FragmentManager fm) {

            super(fm);
            fragments = new SparseArray();
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public BaseFragment getItem(int position) {

            // Stays null for a position other than the two pages, and null is then stored and
            // returned.
            Fragment f=null;
            switch (position){
               case lotsTabIndex:

                   if (OrientationLock.isTablet(Act_SuiviControle.this))
                    f = StockListFragment.newInstance(Act_SuiviControle.this, dataBase, dataBase.stockTable);
                    else
                        f = LotEventListFragment.newInstance(Act_SuiviControle.this, dataBase);
                    break;

                case imagesTabIndex:
                    if (OrientationLock.isTablet(Act_SuiviControle.this))
                    f = ImageGalleryFragment.newInstance(Act_SuiviControle.this, dataBase.images);
                    else
                        f = PictureGalleryFragment.newInstance(Act_SuiviControle.this, dataBase.images);

                    break;

            }

            // Fragments are kept by position so that onPageSelected() can find the current one.
            fragments.put(position, f);

            // The first fragment created becomes current at once, since no page-selected event
            // arrives for the initial page.
            if( currentFragment == null ) {
                onPageSelected(position);
            }

            return (BaseFragment) f;
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager treat every page as gone on a data change, so its
            // fragments are destroyed and rebuilt from getItem.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch( position ){
                case lotsTabIndex:
                    if (OrientationLock.isTablet(Act_SuiviControle.this))
                    return getString(R.string.Lab_list_lots);
                    else
                        return getString(R.string.Lab_list_lots_Mob);
                case imagesTabIndex:
                    if (OrientationLock.isTablet(Act_SuiviControle.this))
                    return getString( R.string.Lab_list_Imgs );
                    else
                        return getString( R.string.Lab_list_Imgs_Mob );
            }

            // Fallback title for any position other than the two pages.
            return "";
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        /**
         * Page sélectionnée.
         */
        @Override
        public void onPageSelected(int position) {

            // Both refresh calls run, but each one acts only when the new current fragment has the
            // type it handles.
            currentFragment = (BaseFragment) fragments.get(position);
            refreshSecondFragment();
            refreshFirstFragment();
        }
    }

/**
 * Détection du balayage
 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent) {

        // Each event starts as not swiped; only ACTION_UP can set it, and only when there is a
        // list of codes and swiping is enabled.
        swiped = false;
        if( idList != null && !idList.isEmpty() && swipeEnabled ){
            switch  (touchEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = touchEvent.getX();
                    break;
                case MotionEvent.ACTION_UP: {
                    float currentX = touchEvent.getX();
                    // Positive when the finger moved left. E.g. down at 900, up at 300 gives 600,
                    // which exceeds 500, so position moves forward unless it is already on the
                    // last code.
                    float navigateX = touchDownX - currentX;
                    if( navigateX > 0 && navigateX > Math.abs(swipeThreshold) ){
                        if( position<idList.size() - 1 ){
                            position ++;
                            swiped = true;
                            forward = true;
                        }
                    }else if( navigateX < 0  && navigateX < swipeThreshold ){
                        if( position>0 ){
                            position --;
                            swiped = true;
                            forward = false;
                        }
                    }
                    break;
                }
            }
            // Position has already changed at this point, so exitActivity either loads the new
            // culture or, on cancel, restores the old position.
            if( swiped ){
                exitReason = ExitReason.EXIT_DISPLAY_NEW_CULTURE;
                exitActivity();
            }
        }
        // The event is always passed on, so child views still receive the touch that made the
        // swipe.
        return super.dispatchTouchEvent(touchEvent);
    }

    public void setExitReason(ExitReason reason){

        this.exitReason = reason;
    }

    /**
     * Focus is cleared and the keyboard hidden first, so the value being typed is committed before
     * the event is refreshed and posted; uploadData then reloads the current culture only if the
     * post succeeded.
     */
    private boolean saveData( boolean uploadData  ) {

        listController.clearFocus();
        this.refreshCurrentFragment();
        KeyboardUtils.hideKeyboard(this, headerList);

        this.dataBase.refreshEvent();
        boolean success = this.dataBase.eventTable.post();

        if (success && uploadData) {
            validateAndReload();
        }

        return success;
    }

    /**
     * Back path: the focused field is released and the list reloaded before exitActivity decides
     * whether to finish.
     */
    private void exitToPrevious(){

        exitReason = ExitReason.EXIT_BACK_PRESSED;
        if (listController != null) {
            listController.clearFocus();
        }
        refreshCurrentFragment();
        exitActivity();
        AppUtils.applyExitTransition(this);
    }

    /**
     * Resets the event line and row index to -1 before loading, so the newly shown culture does
     * not open the previous culture's event line.
     */
    private void reloadCurrent(){

            int code = (Integer)idList.get(position);
            eventLineId=-1;
            dataBase.setRowIndex(-1);
            new LoadTask(this, ProgressTask.ProgressMode.PROGRESS_ON, code ).execute("");
    }

    /**
     * Returns RESULT_OK with an empty intent to the caller.
     */
    private void finishWithResult(){

        Intent nIntent = new Intent();
        setResult(RESULT_OK, nIntent);
        finish();
    }

    /**
     * Unlike reloadCurrent, the event line id is kept, so the same line is loaded again after
     * validation.
     */
    private void validateAndReload(){

        Toast.makeText(Act_SuiviControle.this,R.string.Counting_toast_validateData,Toast.LENGTH_SHORT).show();
        int code = (Integer)idList.get(position);
        new LoadTask(this, ProgressTask.ProgressMode.PROGRESS_ON, code ).execute("");
    }

    /**
     * Reset reloads by the code of the culture currently in the dataset, not by the list entry.
     */
    private void loadLot(){
        new LoadTask(this, ProgressTask.ProgressMode.PROGRESS_ON, dataBase.cultureTable.getField("CULCODE").getInt()).execute("");
    }

    public void exitActivity(){

        // Without a dataset nothing can be pending, so only back and home can leave.
        if (this.dataBase == null) {
            if (exitReason == ExitReason.EXIT_BACK_PRESSED || exitReason == ExitReason.EXIT_HOME_PRESSED) {
                performExit();
            }
            return;
        }

        ClientDataSet.EditState eventState = this.dataBase.eventTable.getState();

        // Unsaved edits: the button labelled Yes saves and leaves, the one labelled Cancel stays,
        // and the one labelled No discards the edit and leaves. The dialog cannot be dismissed
        // without a choice.
        if (eventState == ClientDataSet.EditState.EDIT || eventState == ClientDataSet.EditState.INSERT) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Dialog_Title_DataWasNotSaved);
            builder.setMessage(R.string.Dialog_Msg_SaveDataBeforeExit);

            builder.setNegativeButton(R.string.Btn_Yes, (dialogInterface, i) -> {
                // If saving fails, a swipe's position change is rolled back so the title and the
                // next swipe still match the culture shown.
                boolean saved = saveData(false);
                if(saved){
                    performExit();
                }else if( exitReason == ExitReason.EXIT_DISPLAY_NEW_CULTURE ) {
                    if( forward )
                        position -- ;
                    else
                        position ++;
                }

            });

            builder.setPositiveButton(R.string.Btn_Cancel, (dialog, which) -> {

                // Cancelling keeps the current culture, so the swipe's position change is undone
                // in the same way.
                if( exitReason == ExitReason.EXIT_DISPLAY_NEW_CULTURE ) {
                    if( forward )
                        position -- ;
                    else
                        position ++;
                }

            });

            builder.setNeutralButton(R.string.Btn_No, (dialogInterface, i) -> {
                if( eventState == ClientDataSet.EditState.EDIT || eventState == ClientDataSet.EditState.INSERT ) {
                    Act_SuiviControle.this.dataBase.eventTable.cancel();
                }
                performExit();
            });

            builder.setCancelable(false);

            builder.show();
        }else {
            // With nothing pending and no event row, a picture exit first asks whether to post the
            // event; Yes refreshes and posts it and then leaves, No closes the dialog and stays.
            if( this.dataBase.eventTable.getRowCount() == 0 && ( exitReason == ExitReason.EXIT_NEW_PICTURE || exitReason == ExitReason.EXIT_IMAGE_LOT) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Dialog_Title_ValidateEventBeforeExit);
                builder.setMessage(R.string.Dialog_Msg_ValidateEventBeforeExit);

                builder.setPositiveButton(R.string.Btn_Yes, (dialogInterface, i) -> {
                    Act_SuiviControle.this.dataBase.refreshEvent();
                    Act_SuiviControle.this.dataBase.eventTable.post();
                    performExit();
                });

                builder.setNegativeButton(R.string.Btn_No, null);

                builder.show();
            }else
                performExit();
        }
    }

    /**
     * Carries out the action for exitReason; only the back case finishes this activity, the swipe
     * case reloads in place and the others start another screen.
     */
    public void performExit() {
        switch ( exitReason ){
            case EXIT_BACK_PRESSED:
                finishWithResult();
                break;
            case EXIT_DISPLAY_NEW_CULTURE :
                reloadCurrent();
                break;
            case EXIT_HOME_PRESSED:
                Intent accueil= new Intent(this, Act_Base.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing Act_Base instance and clears the
                // activities above it in the task.
                accueil.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(accueil);
                break;
            case EXIT_NEW_PICTURE:
                startEventPicture();
                break;
            case EXIT_IMAGE_LOT:
                startStockPicture();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // The fragment found by AppHelper may block leaving, e.g. while it shows a sub-view; then
        // only the title is refreshed and the activity stays.
        Fragment currentFragment = AppHelper.getCurrentFragment(this);

        if( currentFragment instanceof BaseFragment ) {

            boolean exitAllowed = ((BaseFragment) currentFragment).isNavigationAllowed();

            if( !exitAllowed ) {

                updateTitle();
                return;
            }
        }

        exitToPrevious();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

        MenuItem miReset = menu.findItem( R.id.ActionBar_ID_Reset);
        MenuItem miAdd = menu.findItem( R.id.ActionBar_ID_Add);
        MenuItem miValidate = menu.findItem( R.id.ActionBar_ID_Validate);
        MenuItem miAddImg = menu.findItem( R.id.ActionBar_ID_Add_Img);

        // Each item is looked up with a null check, since the inflated menu may not contain it.
        if( miReset != null )
            miReset.setVisible( canEdit );

        // Adding is never offered on this screen.
        if( miAdd != null )
            miAdd.setVisible( false );


        // Ajout d'image
        if( OrientationLock.isTablet(this) && miAddImg != null )
            miAddImg.setVisible( canEdit );

        if( miValidate != null )
            miValidate.setVisible( canEdit );

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Storage access is requested before the layout is set up.
        AppHelper.requestStorageAccess(this);

        context = this;

        // The header must be bound before the LoadTask result arrives, since onPostExecute2 uses
        // headerList.
        setContentView(R.layout.act_suivi_cultural);
        setupHeader();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            int color =  HomeMenuFragment.colorFor(this, R.id.Btn_Home_SuiviControle);
            actionBar.setBackgroundDrawable(new ColorDrawable( color) );
            actionBar.setLogo( R.drawable.ic_home );
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Makes the first successful load build the form and the pager.
        loaded = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            idList = b.getIntegerArrayList(getString(R.string.Extra_AdapterLotStock_to_Counting_ListOfIds));
            position = b.getInt(getString(R.string.Extra_AdapterLotStock_to_Event_PosInList));
            eventLineId = b.getInt(getString(R.string.Extra_IdEventLine));
            eventDisabled = b.getBoolean(getString(R.string.Extra_DisableEvent));

            // Without codes no load starts, so the dataset stays null; exitActivity then allows
            // only back and home.
            if (idList != null && !idList.isEmpty()) {
                int code = (Integer)idList.get(position);
                new LoadTask(this, ProgressTask.ProgressMode.PROGRESS_ON, code ).execute("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The dataset exists only if a load started, hence the null check; a close failure is
            // logged and destruction goes on.
            if (this.dataBase != null) {
                this.dataBase.close();
            }
        }
        catch(IOException io) { AppUtils.logException(io); }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Id 1 is the comment dialog for the current dataset; when it closes, the lots page is
        // refreshed to show the change. Other ids go to the default handler.
        switch (id) {
            case 1:
                final Dialog dialog = new CommentDialog(this, this.dataBase, 45, 40);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {

                        Act_SuiviControle.this.refreshFirstFragment();
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.act_event, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Chargement des données asynchrone
     *
     */
    class LoadTask extends ProgressTask {

        /**
         * Code of the culture to load, matched against CULCODE.
         */
        private int lotCode;
        public LoadTask(Context context, ProgressMode mode, int lotCode) {
            super(context, mode);
            this.lotCode = lotCode;
        }

        @Override
        protected String doInBackground2(Object... arg0) {
            super.doInBackground2(arg0);

            try {

                // The dataset is created on the first load only and reused afterwards.
                if ( dataBase == null )
                    dataBase = new ControlFollowUp(Act_SuiviControle.this);

                dataBase.setRowIndex(eventLineId);

                // Change events on all four tables are turned off while loading and turned back on
                // in onPostExecute2 once the form is ready.
                dataBase.eventTable.eventsEnabled=false;
                dataBase.cultureTable.eventsEnabled=false;
                dataBase.images.eventsEnabled=false;
                dataBase.stockTable.eventsEnabled=false;

                if( idList != null && !idList.isEmpty() ){
                    String[] pValues = { String.valueOf( lotCode ) };
                    dataBase.loadCulture("CULCODE = ?", pValues);



                    // Only when no event line was requested and all three control values are
                    // non-zero are they copied into the form's working fields, e.g. 120, 4 and 30
                    // fill TotalQty, NbreUnite and QutParUnite, leaving the culture table in edit
                    // state.
                    if ( ( eventLineId <=0 ) && ( dataBase.cultureTable.getField("CULQTESUIVICONTROLE").getInt()  != 0 )
                            && ( dataBase.cultureTable.getField("CULNBRUNITSUIVICONTROLE").getFloat()  != 0 )
                                    && ( dataBase.cultureTable.getField("CULQTEPARUNITESUIVICONTROLE").getFloat()  != 0 ))
                    {
                        dataBase.cultureTable.edit();
                        dataBase.cultureTable.getField("TotalQty").setInt(dataBase.cultureTable.getField("CULQTESUIVICONTROLE").getInt());
                        dataBase.cultureTable.getField("NbreUnite").setFloat(dataBase.cultureTable.getField("CULNBRUNITSUIVICONTROLE").getFloat());
                        dataBase.cultureTable.getField("QutParUnite").setFloat(dataBase.cultureTable.getField("CULQTEPARUNITESUIVICONTROLE").getFloat());
                    }
                }


                dataBase.loadImages();



                // An empty string means success; otherwise the error message is returned and shown
                // by onPostExecute2.
                return "";

            } catch (Exception e) {

                AppUtils.logException(e);
                return AppUtils.getErrorMessage(e);
            }
        }

        @Override
        protected void onPostExecute2(String result) {
            // On failure the error is shown and none of the form, pager or event setup runs.
            if (!result.equals("")) {
                Dialogs.showDialog( "Error", result, context);
            }
            else {

                // The form adapter and pager are built once; later loads only refresh them.
                if( !loaded){

                    try {

                        configureActionBar();
                        KeyboardUtils.hideOnOutsideTouch(headerList);
                        View header = findViewById(R.id.LlHeaderList);
                        // The search-type button is left out of the form adapter's handling.
                        String[] excludedViews = {"BtnSearchTypeSuivi"};
                        listController = new SuiviFormAdapter(Act_SuiviControle.this, dataBase.cultureTable, header, dataBase, true, excludedViews);
                        setupPager();
                        loaded=true;
                        invalidateOptionsMenu();
                    } catch (Exception ex) {
                        Dialogs.showDialog( "loadActivityCounting", ex.getMessage(), Act_SuiviControle.this);

                    }
                }

                // Editability is recomputed on each load, since the newly loaded dataset may allow
                // or forbid editing.
                updateEditable();
                invalidateOptionsMenu();
                // Events come back on only after the form exists, so loading does not fire change
                // handlers on half-built views.
                dataBase.cultureTable.eventsEnabled=true;
                dataBase.eventTable.eventsEnabled=true;
                dataBase.images.eventsEnabled=true;
                dataBase.stockTable.eventsEnabled=true;
                listController.refresh();

                    // Each load returns to the lots page and refreshes its list.
                    viewPager.setCurrentItem(lotsTabIndex);
                    refreshFirstFragment();


                // Same title format as updateTitle, e.g. "label  1 / 5" for the first of five
                // codes.
                setTitle( getString(R.string.Act_Label_SuiviControle)+"  " + (position +1) +" / "+idList.size());

                onDataLoaded();
                updatePanelHeight();
            }

            super.onPostExecute2(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the base task to the String-returning version above.
            return doInBackground2(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background step always returns a String, so the cast holds.
            onPostExecute2((String) result);
        }
    };

    private void startStockPicture(){

        if( AppUtils.isExternalStorageAvailable() ) {


            int idLine = dataBase.stockTable.getField("STOIDLOTSTOCK").getInt();

            // Non-empty article fields are joined with single spaces, e.g. sort "Rose", empty
            // species and variety "Red" give "Rose Red".
            String designationOrigine = dataBase.stockTable.getField("ARTSORT").getString()
                + (dataBase.stockTable.getField("ARTSPECIES").getString().isEmpty() ? "" : " " + dataBase.stockTable.getField("ARTSPECIES").getString())
                + (dataBase.stockTable.getField("ARTVARIETY").getString().isEmpty() ? "": " "+dataBase.stockTable.getField("ARTVARIETY").getString())
                + (dataBase.stockTable.getField("ARTPRESENTATION").getString().isEmpty() ? "": " "+dataBase.stockTable.getField("ARTPRESENTATION").getString())
                + (dataBase.stockTable.getField("ARTSIZE").getString().isEmpty() ? "": " "+dataBase.stockTable.getField("ARTSIZE").getString());

            Intent intent = new Intent(this, Act_Picture.class);

            intent.putExtra( getString(R.string.Extra_Picture_IdOrigine), idLine );
            intent.putExtra( getString(R.string.Extra_Picture_DesignationOrigine),designationOrigine );

            // Request code 1 marks a stock-lot picture in onActivityResult.
            startActivityForResult(intent,1);
        }
        else {
            Dialogs.showDialogByResIds(this, R.string.Error_SdCard_Title, R.string.msg_error_synch);
        }
    }


    protected void startEventPicture() {

        if( AppUtils.isExternalStorageAvailable() ) {

            // Stored in eventLineId so the event line id is kept for the picture and for later
            // loads.
            eventLineId = dataBase.eventTable.getField("LEVIDLIGEVENEMENT").getInt();

            Intent intent = new Intent(this, Act_Picture.class);
            // Culture designations and codes are joined the same way, skipping empty parts.
            String designationOrigine = dataBase.cultureTable.getField("CULDESIGNATION1").getString()
                    + (dataBase.cultureTable.getField("CULDESIGNATION2").getString().isEmpty() ? "" : " "+dataBase.cultureTable.getField("CULDESIGNATION2").getString())
                    + (dataBase.cultureTable.getField("CULDESIGNATION3").getString().isEmpty() ? "" : " "+dataBase.cultureTable.getField("CULDESIGNATION3").getString())
                    + (dataBase.cultureTable.getField("CULDS4CODE").getString().isEmpty() ? "" : " "+dataBase.cultureTable.getField("CULDS4CODE").getString())
                    + (dataBase.cultureTable.getField("CULDS5CODE").getString().isEmpty() ? "" : " "+dataBase.cultureTable.getField("CULDS5CODE").getString());

            intent.putExtra( getString(R.string.Extra_Picture_IdOrigine), eventLineId);
            intent.putExtra( getString(R.string.Extra_Picture_DesignationOrigine),designationOrigine);
            intent.putExtra( getString(R.string.Extra_Is_ImgEvent),true);
            intent.putExtra( getString(R.string.Extra_Is_NewPic),true);

            // Request code 0 marks an event picture in onActivityResult.
            startActivityForResult( intent, 0 );
        } else {

            Dialogs.showDialog( getString(R.string.Error_SdCard_Title), getString(R.string.msg_error_synch), this );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        if( resultCode == RESULT_OK  && dataBase != null &&
                (requestCode == 0 || requestCode == 1 ))
        {
            // Stays false when the result carries no extras, so nothing is reloaded.
            Boolean isModified = false;

            // récupérer un booléen depuis la capture
            Bundle  b = data.getExtras();

            if( b != null){

                isModified = b.getBoolean( getString(R.string.Extra_Picture_IsModify), false );

            }

            if( isModified ) {

                // A modified picture flags the event for recalculation and posts it, then reloads
                // only the data that the picture screen touched.
                dataBase.eventTable.edit();
                dataBase.eventTable.getField("LEVCONSOARECALCULER").setInt(1);
                dataBase.eventTable.post();

                // Code 0 reloads images and shows the images page; code 1 reloads lot stocks and
                // shows the lots page.
                if( requestCode == 0 ) {
                    dataBase.loadImages();

                    viewPager.setCurrentItem(imagesPageIndex);
                    refreshSecondFragment();
                }else{
                    dataBase.loadLotStocks();
                    viewPager.setCurrentItem(lotsTabIndex);
                    refreshFirstFragment();
                }
                updatePanelHeight();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return true;

            // Reset throws away form changes by reloading the current culture.
            case R.id.ActionBar_ID_Reset :
                loadLot();

                return true;


            case R.id.ActionBar_ID_Validate :
                // Validate saves and, if the post succeeds, reloads the same culture.
                saveData( true );
                return true;

            case R.id.ActionBar_ID_Add_Img :
                // A new picture goes through exitActivity, so unsaved edits or a missing event are
                // dealt with before the picture screen starts.
                exitReason = ExitReason.EXIT_NEW_PICTURE;
                exitActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        Bundle myBundle;
        myBundle = (Bundle) savedInstanceState;
        // Removes the stored managed-dialog state from the bundle after the default restore.
        myBundle.remove("android:savedDialogs");
    }
}
