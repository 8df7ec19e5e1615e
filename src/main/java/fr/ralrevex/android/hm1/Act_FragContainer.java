/*
 * Shows one fragment, picked from the FragContainerType in the intent extras, and sets the action
 * bar title to match. The task screens (imports, exports, logs) wrap a single BackgroundTask in a
 * TaskLogDialog with its own title, icon and completion strings. The AddLot and ChoixParam screens
 * send the user's choice back to the calling activity through setResult and then finish. The
 * fragment field built in onCreate is read again by onBackPressed, which refuses to leave while a
 * task is running and lets the lot dialog close its sliding layer first; the up arrow takes the
 * same path.
 */
package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.culture.AppHelper;
import app.culture2.LotDialogFragment;
import app.culture2.EventDetailsFragment;
import app.culture2.SettingsFragment;
import data.AppConfig;
import app.export.ExportEventsTask;
import app.export.DefaultLogExportTask;
import app.export.ExportTask;
import app.export.ImportPicturesTask;
import app.export.SyncTask;
import app.progress.FilterableSelectionDialog;
import app.progress.TaskLogDialog;
import app.util.AppUtils;
import data.export.BackgroundTask;
import ui.SupportFragmentBase;

import java.util.HashMap;

/**
 * Activité conteneur dédiée aux boîtes de dialogue, écrans de paramètres
 * et tâches de synchronisation.
 */
public class Act_FragContainer extends AppCompatActivity {

    /**
     * The one hosted fragment. It stays null, and the container stays empty, when there are no
     * extras, when the type matches no case, or when building an export task throws.
     */
    private SupportFragmentBase fragment;

    private FragContainerType containerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_frag_container);

        // Configuration de la barre d'actions
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_home);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // With no extras at all the screen keeps only its action bar: no fragment is built and no
        // title is set.
        if (extras == null) return;

        // Every type travels under this one key; a caller that passes extras must include it,
        // because a switch on a null enum throws.
        containerType = (FragContainerType) extras.getSerializable(
                getString(R.string.ExtraFragContainerTypeSynchro));

        switch (containerType) {

            case InfoParams:
                fragment = SettingsFragment.getInstance(this, false);
                setTitle(R.string.Act_Infos);
                break;

            // ImportData and ImportImage differ only in the task they run and the activity title;
            // they share the import title, the receive icon and the import completion strings.
            case ImportData:
                fragment = TaskLogDialog.newInstance(this, AppConfig.getInstance(this),
                        new BackgroundTask[]{ new SyncTask(this) },
                        false);
                setTitle(R.string.Btn_Synchronize_Data);
                ((TaskLogDialog) fragment).setTitleRes(R.string.Synchronize_Data_BeginSynch);
                ((TaskLogDialog) fragment).setIconRes(R.drawable.ic_action_receive);
                ((TaskLogDialog) fragment).setResultColors(
                        R.string.Synchronize_ImportComplete,
                        R.string.Synchronize_ImportNotComplete);
                break;

            case ImportImage:
                fragment = TaskLogDialog.newInstance(this, AppConfig.getInstance(this),
                        new BackgroundTask[]{ new ImportPicturesTask(this) },
                        false);
                setTitle(R.string.Btn_Synchronize_Images);
                ((TaskLogDialog) fragment).setTitleRes(R.string.Synchronize_Data_BeginSynch);
                ((TaskLogDialog) fragment).setIconRes(R.drawable.ic_action_receive);
                ((TaskLogDialog) fragment).setResultColors(
                        R.string.Synchronize_ImportComplete,
                        R.string.Synchronize_ImportNotComplete);
                break;

            case ExportDB:
                // The FTP configuration is loaded while the task is built, so a failure is caught
                // here. It is logged, the fragment stays null and setTitle is skipped, so the
                // activity opens empty.
                try {
                    fragment = TaskLogDialog.newInstance(this, AppConfig.getInstance(this),
                            new BackgroundTask[]{
                                    new ExportTask(this, AppHelper.loadFtpConfig(this)) },
                            false);
                    setTitle(R.string.Btn_Synchronize_DB_Sdcard);
                    ((TaskLogDialog) fragment).setTitleRes(R.string.Btn_Synchronize_DB_Sdcard);
                    ((TaskLogDialog) fragment).setIconRes(R.drawable.ic_action_send);
                    ((TaskLogDialog) fragment).setResultColors(
                            R.string.Synchronize_ExportComplete,
                            R.string.Synchronize_ExportNotComplete);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                break;

            case ExportLog:
                // Same guarded pattern as ExportDB, with a log export task, a log-specific dialog
                // title and the export completion strings.
                try {
                    fragment = TaskLogDialog.newInstance(this, AppConfig.getInstance(this),
                            new BackgroundTask[]{
                                    new DefaultLogExportTask(this,
                                            AppHelper.loadFtpConfig(this)) },
                            false);
                    setTitle(R.string.Btn_Synchronize_Logs);
                    ((TaskLogDialog) fragment).setTitleRes(R.string.Synchronize_SendLogs);
                    ((TaskLogDialog) fragment).setIconRes(R.drawable.ic_action_send);
                    ((TaskLogDialog) fragment).setResultColors(
                            R.string.Synchronize_ExportComplete,
                            R.string.Synchronize_ExportNotComplete);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                break;

            // This export needs no FTP configuration, so unlike ExportDB and ExportLog it is not
            // wrapped in a try block.
            case ExportEvent:
                fragment = TaskLogDialog.newInstance(this, AppConfig.getInstance(this),
                        new BackgroundTask[]{ new ExportEventsTask(this) },
                        false);
                setTitle(R.string.Btn_Synchronize_Event);
                ((TaskLogDialog) fragment).setTitleRes(R.string.Synchronize_SendEvents);
                ((TaskLogDialog) fragment).setIconRes(R.drawable.ic_action_send);
                ((TaskLogDialog) fragment).setResultColors(
                        R.string.Synchronize_ExportComplete,
                        R.string.Synchronize_ExportNotComplete);
                break;

            case AddLot:
                // The five description values come straight from the extras; any key the caller
                // left out is read as null.
                fragment = LotDialogFragment.create(this, false,
                        extras.getString(getString(R.string.ExtraFragContainer_AddLot_Des1)),
                        extras.getString(getString(R.string.ExtraFragContainer_AddLot_Des2)),
                        extras.getString(getString(R.string.ExtraFragContainer_AddLot_Des3)),
                        extras.getString(getString(R.string.ExtraFragContainer_AddLot_DesCode4)),
                        extras.getString(getString(R.string.ExtraFragContainer_AddLot_DesCode5))
                );

                ((LotDialogFragment) fragment).setSelectionListener(selectedLots -> {
                    // The selected lots go back unchanged under the selected-articles key with
                    // RESULT_OK, and finish then returns control to the caller.
                    setResult(Activity.RESULT_OK,
                            new Intent().putExtra(
                                    getString(R.string.Extra_AddLot_SelectedArticles),
                                    selectedLots));
                    finish();
                });
                setTitle(R.string.lab_DialogAddLotTitle);
                break;

            case ShowDetailsEvent:
                fragment = EventDetailsFragment.getInstance(this, false,
                        extras.getInt(getString(R.string.ExtraFragContainerIDEvent)));
                setTitle(R.string.lab_infoEvent);
                break;

            case ChoixParam:
                String table    = extras.getString(
                        getString(R.string.Extra_FragContainer_DChoixParam_Table));
                // Unchecked cast: the caller must store a HashMap under this key, or the cast
                // fails at runtime.
                HashMap<String, String> listOfField =
                        (HashMap<String, String>) extras.getSerializable(
                                getString(R.string.Extra_FragContainer_DChoixParam_ListOfField));
                String fieldName = extras.getString(
                        getString(R.string.Extra_FragContainer_DChoixParam_FieldCode));
                String title     = extras.getString(
                        getString(R.string.Extra_FragContainer_DChoixParam_Title));
                // Bundle.getInt returns 0 when this key is missing.
                int theme        = extras.getInt(
                        getString(R.string.Extra_FragContainer_DChoixParam_Layout));
                String filter    = extras.getString(
                        getString(R.string.Extra_FragContainer_DChoixParam_Filter));

                fragment = FilterableSelectionDialog.createFull(this, false,
                        table, listOfField, theme, title, filter, true);

                ((FilterableSelectionDialog) fragment).setSelectListener(fullValue -> {
                    // The chosen row is copied into a HashMap so it can be stored in the intent as
                    // a Serializable extra.
                    HashMap<String, String> dataSource = new HashMap<>(fullValue);
                    Intent resultIntent = new Intent();
                    // The single value handed back is the entry under fieldName; if the row has no
                    // such entry, the extra is null.
                    resultIntent.putExtra(
                            getString(R.string.Extra_SelectValue),
                            (String) fullValue.get(fieldName));
                    resultIntent.putExtra(
                            getString(R.string.Extra_SelectedFullValue),
                            dataSource);
                    setResult(Activity.RESULT_OK, resultIntent);
                    // The dismiss listener below calls finish without setResult, so a dismissal
                    // reaches the caller as the default cancelled result, while a selection
                    // returns RESULT_OK.
                    finish();
                });

                ((FilterableSelectionDialog) fragment).setDismissListener(() -> finish());
                setTitle(title);
                break;
        }

        if (fragment != null) {
            // commitNow attaches the fragment before onCreate returns. On recreation a new
            // fragment is built, and replace swaps it in for whatever was restored into the
            // container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.AContainer_FragContainer1, fragment)
                    .commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the task dialog reports it is running. Once it has stopped,
        // leaving always sets RESULT_OK, whatever the task's outcome.
        if (fragment instanceof TaskLogDialog) {
            if (((TaskLogDialog) fragment).isRunning()) {
                return;
            }
            setResult(Activity.RESULT_OK);
        }
        // If the lot dialog closes an open sliding layer, that press is used up and the activity
        // stays open.
        if (fragment instanceof LotDialogFragment && ((LotDialogFragment) fragment).closeSlidingLayerIfOpen()) {
            return;
        }
        finish();
        // The exit transition is applied right after finish so the screen leaves with the app's
        // transition.
        AppUtils.applyExitTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so the running-task and sliding-layer
            // checks apply to it as well.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =========================================================================
    // Enum des types de conteneur
    // =========================================================================

    /**
     * Identifiant sérialisable du contenu à afficher dans le conteneur,
     * transmis dans les extras de l'intent.
     */
    public enum FragContainerType {
        /**
         * Callers put one of these constants in the extras under ExtraFragContainerTypeSynchro;
         * onCreate has one case for each constant.
         */
        InfoParams,
        ImportData,
        ImportImage,
        ExportLog,
        ExportDB,
        ExportEvent,
        AddLot,
        ShowDetailsEvent,
        ChoixParam
    }
}
