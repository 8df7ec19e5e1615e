package fr.ralrevex.android.hm1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import app.culture.AppHelper;
import app.culture2.SyncDialogs;
import data.AppConfig;
import app.util.AppUtils;
import app.util.BackupActivity;

/**
 * Écran d'administration basé sur {@link BackupActivity}. Ajoute :
 * <ul>
 *   <li>"Executer requêtes" — navigation vers {@link Act_ExecuteQueries}.</li>
 * </ul>
 *
 * <p>{@link #onUpload} et {@link #onSendFtp} délèguent aux méthodes
 * statiques de {@link SyncDialogs}.
 */
public class Act_ManageData extends BackupActivity {

    private Button executeQueriesButton;
    private Context context;

    public Act_ManageData() {
        super();
        // context is this activity. The overrides below use it and ignore the Context they are
        // given.
        context = this;
    }

    //region setup

    private void setupButtons() {
        executeQueriesButton = createButton(R.string.Lab_Execute_Queries);
        executeQueriesButton.setOnClickListener(v -> {
            startActivity(new Intent(context, Act_ExecuteQueries.class));
            AppUtils.applyEnterTransition(this);
        });
    }

    //endregion setup

    //region surcharges

    /**
     * Délègue à {@link SyncDialogs#exportDatabase(Context)} avec le contexte de l'activité.
     */
    @Override
    public void onUpload(Context context) {
        SyncDialogs.exportDatabase(this.context);
    }

    /**
     * Délègue à {@link SyncDialogs#sendLogs(Context)} avec le contexte de l'activité.
     */
    @Override
    public void onSendFtp(Context context) {
        SyncDialogs.sendLogs(this.context);
    }

    //endregion surcharges

    //region cycle de vie

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.requestStorageAccess(this);
        setTheme(AppConfig.getInstance(this).themeId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_home);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The button has to be built before addButton, which would otherwise receive null.
        setupButtons();

        // Ajouter le bouton propre à cette activité
        addButton(column3, executeQueriesButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so both exits behave the same.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion cycle de vie
}
