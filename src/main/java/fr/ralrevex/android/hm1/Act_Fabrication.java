package fr.ralrevex.android.hm1;

import androidx.fragment.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.culture.AppHelper;
import app.culture.search.HomeMenuFragment;
import app.culture.search.DefaultFragment;
import app.culture.search.EventFragment;
import app.culture.search.LotListFragment;
import app.stock.FabricationRecords;

import dataset.ClientDataSet;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Point d'entrée de l'activité Fabrication.
 *
 * <p>Gère la navigation entre les fragments, la barre d'actions teintée
 * et l'accès centralisé au {@link FabricationRecords}.
 */
public class Act_Fabrication extends AppCompatActivity {

    public enum EditMode { CREATE, INSERT, BROWSE, UPDATE }

    private FabricationRecords controller;

    // =========================================================================
    // Cycle de vie
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.requestStorageAccess(this);
        setContentView(R.layout.act_fabrication);

        setupActionBar();

        // Gestion du mode édition transmis par l'intent
        Bundle extras = getIntent().getExtras();
        // A missing flag reads as false, so a normal start never reaches this branch.
        if (extras != null && extras.getBoolean(getString(R.string.Extra_isFabricationEdit))) {
            int eventLineId  = extras.getInt(getString(R.string.Extra_IdEventLine));
            ArrayList<Integer> lotIds = extras.getIntegerArrayList(
                    getString(R.string.Extra_AdapterLotStock_to_Counting_ListOfIds));
            // The lot id list must be present in the extras. An empty list still fails at get(0)
            // below.
            Objects.requireNonNull(lotIds);

            String filter = "AND LEVIDLIGEVENEMENT =" + eventLineId
                    + " AND LEVCULCODE ='" + lotIds.get(0).toString() + "'";
            EditMode mode = extras.getBoolean(getString(R.string.Extra_DisableEvent))
                    ? EditMode.BROWSE : EditMode.UPDATE;

            controller = new FabricationRecords(this);
            controller.setMode(mode);
            controller.loadFabrications(filter);

            Fragment fragEvents = EventFragment.newInstance(null);

            // edit() is called only when the record is in BROWSE state. This happens in both
            // BROWSE and UPDATE mode.
            if (controller.fabInput.getState() == ClientDataSet.EditState.BROWSE)
                controller.fabInput.edit();

            // Restored fragments took their controller before this one was loaded, so they are dropped.
            if (savedInstanceState != null)
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(fragEvents);
            // Returning here skips the default fragment.
            return;
        }

        // Démarrage normal : afficher le fragment par défaut
        if (savedInstanceState == null) {
            Fragment home = new DefaultFragment();
            showFragment(home);
        }
    }

    @Override
    public void onBackPressed() {
        // One entry is always kept, because showFragment puts even the first fragment on the back
        // stack. With one entry left, back finishes the activity.
        FragmentManager fm = getSupportFragmentManager();
        // Revient au fragment précédent ou termine l'activité si on est à la racine
        if (fm.getBackStackEntryCount() > 1) fm.popBackStack();
        else finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Gestionnaire de clic texte, sans action. */
    public void onClick_TextView(View v) { }

    // =========================================================================
    // Initialisation de la barre d'actions
    // =========================================================================

    private void setupActionBar() {
        setTheme(R.style.AppThemeGreen);
        ActionBar actionBar = getSupportActionBar();
        // This is the same color value tintButton applies.
        int colorCode    = HomeMenuFragment.colorFor(this, R.id.Btn_Home_Fabrication);
        ColorDrawable cd = new ColorDrawable(colorCode);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(cd);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_actionbar_arrow);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.ic_home);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    // =========================================================================
    // Navigation et accès au controller
    // =========================================================================

    /** Ferme l'activité de fabrication. */
    public void closeActivity() { finish(); }

    /**
     * Dépile les fragments jusqu'à {@link LotListFragment}
     * tant qu'il reste plus d'une entrée dans la pile.
     */
    public void popToRootFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_Container);
        // The loop ends when a LotListFragment is in the container or when the entry count is no
        // longer above one. If a LotListFragment is already showing, nothing happens.
        while (getSupportFragmentManager().getBackStackEntryCount() > 1 && !(current instanceof LotListFragment)) {
            getSupportFragmentManager().popBackStackImmediate();
            // current is re-read on every pass, so the instanceof test checks what the container
            // holds now.
            current = getSupportFragmentManager().findFragmentById(R.id.fragment_Container);
        }
    }

    /** Remplace le conteneur de fragments par le fragment donné et l'ajoute à la pile. */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_Container, fragment)
                .addToBackStack(null)
                .commit();
    }

    // =========================================================================
    // Accès centralisé au FabricationRecords
    // =========================================================================

    /**
     * Retourne le {@link FabricationRecords} de l'activité.
     * Créé avec un enregistrement vide au premier appel s'il n'existe pas encore.
     */
    public FabricationRecords getController() {
        // The empty record is appended only when no controller exists yet. The edit path builds
        // the controller in onCreate, so it never gets this extra record.
        if (controller == null) {
            controller = new FabricationRecords(this);
            controller.fabInput.append();
        }
        return controller;
    }

    // =========================================================================
    // Utilitaires d'affichage
    // =========================================================================

    /** Applique la couleur de fabrication sur le fond d'un bouton. */
    public void tintButton(Button btn) {
        Drawable background = btn.getBackground();
        // mutate() keeps the color filter on this button's drawable and off other views that share
        // the same drawable state. The button must have a background, or this fails.
        background.mutate().setColorFilter(
                HomeMenuFragment.colorFor(this, R.id.Btn_Home_Fabrication),
                PorterDuff.Mode.SRC_ATOP);
        btn.setBackground(background);
    }

    /** Met à jour le titre et le sous-titre de la barre d'actions. */
    public void setTitleAndSubtitle(String title, String subtitle) {
        // Without an action bar, neither the title nor the subtitle changes.
        if (getSupportActionBar() != null) {
            this.setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
    }
}
