/*
 * Shows either a login fragment or a home menu fragment, depending on AppConfig's ready flag, next
 * to a side drawer whose options come from menuAdapter's populate, are filtered by accept and are
 * handled by onSelect. Most drawer choices push a fragment through addFragment, which tags each
 * back-stack entry with a hash of the fragment class. getCurrentFragment reads that top tag, or
 * the home menu tag when the stack is empty, and the touch, back, activity-result and drawer-icon
 * logic all act on the fragment it returns. On tablets the home menu and login use separate
 * containers; on phones they share one and replace each other. onCreate builds menuAdapter and
 * dataHelper before setupFragments, because the fragment setup reloads the adapter.
 */
package fr.ralrevex.android.hm1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.binding.OptionListAdapter;
import app.culture.AppHelper;
import app.culture.StockQueries;
import data.AppConfig;
import app.ftp.FtpHelper;
import compat.PermissionHelper;
import app.culture.search.BaseFragment;
import app.culture.search.HomeMenuFragment;
import app.culture.search.CultureSearchFragment;
import app.culture.search.EventsEncoursFragment;
import app.culture.search.LoginFragment;
import app.culture2.SettingsFragment;
import app.stock.DeviceStatus;
import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.Dialogs;
import app.util.KeyboardUtils;
import app.util.OrientationLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* Activité d'accueil :
 * l'authentification avec LoginFragment,
 * le menu d'accueil et le menu latéral des fonctionnalités
 */
public class Act_Base extends AppCompatActivity implements LoginFragment.LoginListener,
        OptionListAdapter.OptionSelectListener, OptionListAdapter.OptionFilter {

    //region attributes
    private FragmentManager fragmentManager;
    /**
     * Visible only while AppConfig is ready; setupFragments hides it until refreshMainView
     * decides.
     */
    private TextView lastSyncView;
    private HomeMenuFragment homeMenuFragment;
    private LoginFragment loginFragment;
    /**
     * Both tags let the fragment manager find a login or home menu fragment that is still attached
     * when the matching field is null.
     */
    private final String loginTag = "FragLogin";
    private final String homeMenuTag = "FragHomeMenu";
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;

    /**
     * Replaced each time synchronize or settings is chosen; requests are sent with code 1234.
     */
    public PermissionHelper permissionManager;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer item list adapter.
     */
    public OptionListAdapter menuAdapter;
    /**
     * Opened in onCreate and closed in onDestroy; accept asks it whether the events option has
     * valid events.
     */
    public DeviceStatus dataHelper;
    /**
     * The complete synchronisation that the login starts.
     */
    public final Synchronizer synchronizer = new Synchronizer(this);

    //endregion attributes

    //region private methods

    private void refreshMainView() {

        // The ready flag drives both the last-sync label and the choice of fragment below.
        lastSyncView.setVisibility(AppConfig.getInstance(this).ready ? View.VISIBLE : View.GONE);

        if (loginFragment != null)
            loginFragment.refreshLogo();

        if (AppConfig.getInstance(this).ready) {
            showHomeMenu();
        } else {
            showLoginFragment();
        }
    }

    private void openInfoScreen() {
        // Tablets show the settings fragment inside this activity; phones open a container
        // activity, with the InfoParams type passed under the ExtraFragContainer key.
        if (OrientationLock.isTablet(this)) {
            SettingsFragment.getInstance(this).showInActivity(this);
        } else {
            Intent i = new Intent(this, Act_FragContainer.class);
            i.putExtra(getString(R.string.ExtraFragContainer), Act_FragContainer.FragContainerType.InfoParams);
            startActivity(i);
            AppUtils.applyEnterTransition(this);
        }
    }

    private void showHomeMenu() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // On tablets the home menu already sits in its own container from setupFragments, so it is
        // only refreshed by calling onResume directly.
        if (OrientationLock.isTablet(this)) {
            if (homeMenuFragment != null)
                homeMenuFragment.onResume();
        } else {

            // On phones any earlier home menu, from the field or found by tag, is removed, and a
            // fresh one replaces the content of the shared login container.
            if (homeMenuFragment != null) {
                transaction.remove(homeMenuFragment);
            } else {
                Fragment oldFragment = fragmentManager.findFragmentByTag("FragHomeMenu");
                if (oldFragment != null) {
                    transaction.remove(oldFragment);
                }
            }

            homeMenuFragment = (HomeMenuFragment) BaseFragment.newInstance(this, HomeMenuFragment.class);
            transaction.replace(R.id.AHome_FragLoginContainer, homeMenuFragment, homeMenuTag);

            transaction.commit();
        }

        TextView txtNumVer = (TextView) findViewById(R.id.Tv_Version);
        if (txtNumVer != null) {
            txtNumVer.setText(getString(R.string.Lab_version) + " " + AppUtils.getVersionName(this));
        }

        // Makes onCreateOptionsMenu run again, so the disconnect item follows the ready flag.
        invalidateOptionsMenu();
    }

    private void showLoginFragment() {

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The old login fragment, from the field or found by tag, is removed in the same
        // transaction that adds the new one, so two never share the container.
        if (loginFragment != null) {
            transaction.remove(loginFragment);
        } else {
            if (fragmentManager == null)
                fragmentManager = getSupportFragmentManager();
            Fragment oldFragment = fragmentManager.findFragmentByTag(loginTag);
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
        }

        loginFragment = (LoginFragment) BaseFragment.newInstance(this, LoginFragment.class);

        // Tablets add into the login container; phones replace, which also removes a home menu
        // shown there.
        if (OrientationLock.isTablet(this)) {
            transaction.add(R.id.AHome_FragLoginContainer, loginFragment, loginTag);
        } else {
            transaction.replace(R.id.AHome_FragLoginContainer, loginFragment, loginTag);
        }
        transaction.commit();

        loginFragment.showLoginPanel();
        // Reloading reruns populate; while not ready it lists only the home and synchronize
        // options.
        menuAdapter.reload();
        invalidateOptionsMenu();
    }

    /**
     * Builds the first fragments; the disconnect menu item calls it again after clearing ready.
     * Tablets get a home menu in the menu-button container plus a login fragment, phones get only
     * the login fragment. Then refreshMainView adjusts the view: on a phone with ready true,
     * showHomeMenu at once replaces the login fragment added here with the home menu.
     */
    private void setupFragments() {

        lastSyncView = findViewById(R.id.TvDateLastSynch);
        lastSyncView.setVisibility(View.GONE);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (loginFragment != null) {
            transaction.remove(loginFragment);
        } else {
            Fragment oldFragment = fragmentManager.findFragmentByTag(loginTag);
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
        }

        loginFragment = (LoginFragment) BaseFragment.newInstance(this, LoginFragment.class);

        if (OrientationLock.isTablet(this)) {
            if (homeMenuFragment != null) {
                transaction.remove(homeMenuFragment);
            } else {
                if (fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                Fragment oldFragment = fragmentManager.findFragmentByTag(homeMenuTag);
                if (oldFragment != null) {
                    transaction.remove(oldFragment);
                }
            }

            homeMenuFragment = (HomeMenuFragment) BaseFragment.newInstance(this, HomeMenuFragment.class);
            transaction.add(R.id.AHome_FragMenuButtonContainer, homeMenuFragment, homeMenuTag);
            transaction.add(R.id.AHome_FragLoginContainer, loginFragment, loginTag);
        } else {
            transaction.add(R.id.AHome_FragLoginContainer, loginFragment, loginTag);
        }
        transaction.commit();

        refreshMainView();
    }

    //endregion private methods

    //region public methods

    /**
     * Réglage de l'icone de menu en fabrication
     */
    public void setFabIcon() {
        // Options use their drawable id as their id (see populate), so selecting ic_fab picks the
        // fabrication entry; the setters below work the same way.
        this.menuAdapter.select(R.drawable.ic_fab);
    }

    /**
     * Réglage de l'icone de menu en perte
     */
    public void setLossIcon() {
        this.menuAdapter.select(R.drawable.ic_loss);
    }

    /**
     * Réglage de l'icone de menu en comptage
     */
    public void setCountingIcon() {
        this.menuAdapter.select(R.drawable.ic_counting);
    }

    /**
     * Réglage de l'icone de menu en mouvement
     */
    public void setMovementIcon() {
        this.menuAdapter.select(R.drawable.ic_movement);
    }

    /**
     * Réglage de l'icone de menu en suivi contrôle
     */
    public void setSuiviControleIcon() {
        this.menuAdapter.select(R.drawable.ic_suivi_con);
    }

    /**
     * Réglage de l'icone de menu en sortie
     */
    public void setSortieIcon() {
        this.menuAdapter.select(R.drawable.ic_sortie);
    }

    /**
     * Réglage de l'icone de menu en suivi culturel
     */
    public void setSuiviCulturalIcon() {
        this.menuAdapter.select(R.drawable.ic_suivi_cul);
    }

    /**
     * Réglage de l'icone de menu en événements
     */
    public void setEventsIcon() {
        this.menuAdapter.select(R.drawable.ic_events);
    }

    /**
     * Réglage de l'icone de menu en synchronisation
     */
    public void setSynchronizeIcon() {
        this.menuAdapter.select(R.drawable.ic_synchronize);
    }

    /**
     * Refraichissement de la fragment courante
     */
    public void refreshCurrentFragment() {
        Fragment curFg = getCurrentFragment();
        // Only the events fragment reacts; any other current fragment is left unchanged.
        if (curFg instanceof EventsEncoursFragment) {
            ((EventsEncoursFragment) curFg).resetSearch();
        }
    }

    /**
     * After a synchronisation: the drawer's options (data and pending events) and the current
     * fragment are read again.
     */
    public void refreshEvents() {
        menuAdapter.reload();
        refreshCurrentFragment();
    }

    /**
     * Ajout d'une fragment
     */
    public Fragment addFragment(Class fgClass, Bundle args) {

        // The class hash serves as the tag and the back-stack name, so there is one entry per
        // fragment class. Popping inclusively first removes an earlier entry of the same class and
        // every entry above it. Example: the stack holds Events then CultureSearch, and adding
        // Events pops both, then pushes a new Events, leaving only that one. All
        // CultureSearchFragment modes share one tag, so switching from counting to movement
        // replaces the entry.
        final int id = fgClass.hashCode();
        Fragment fg = Fragment.instantiate(this, fgClass.getName(), args);

        this.fragmentManager.popBackStack(Integer.toString(id), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        this.fragmentManager.beginTransaction().replace(android.R.id.tabcontent, fg, Integer.toString(id)).addToBackStack(Integer.toString(id)).commit();

        return fg;
    }

    //endregion public methods

    //region interface implementation

    //region OptionListAdapter.OptionFilter

    @Override
    public boolean accept(OptionListAdapter.Option option) {

        // Options not named below stay enabled.
        boolean enabled = true;
        switch (option.id) {
            // The data screens are enabled only once data has been loaded (hasData).
            case R.drawable.ic_counting:
            case R.drawable.ic_movement:
            case R.drawable.ic_loss:
            case R.drawable.ic_sortie:
            case R.drawable.ic_suivi_cul:
            case R.drawable.ic_suivi_con:
            case R.drawable.ic_fab:
                enabled = AppConfig.getInstance(this).hasData;
                break;
            case R.drawable.ic_synchronize:
                // The filter always returns false for synchronize.
                enabled = false;
                break;
            case R.drawable.ic_events:
                enabled = dataHelper.hasValidEvents();
                break;
            // Home and any other id return true, and each such call also sets the action bar icon
            // and title to that option and paints the bar with the Vert color.
            default:
                actionBar.setIcon(option.iconRes);
                actionBar.setTitle(option.title);

                ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.Vert));
                getSupportActionBar().setBackgroundDrawable( colorDrawable);
                break;
        }
        return enabled;
    }

    //endregion OptionListAdapter.OptionFilter

    //region OptionListAdapter.OptionSelectListener

    @Override
    public boolean onSelect(OptionListAdapter.Option option, Bundle args) {

        // The drawer is closed for every option, even one that returns false.
        drawerLayout.closeDrawer(Gravity.START);

        switch (option.id) {

            case R.drawable.ic_action_back:
                // Follows the same path as the back key: the fragment's navigation check, a pop,
                // or the exit dialog.
                onBackPressed();
                break;

            case R.drawable.ic_home:
                // Popping with a null name and the inclusive flag empties the whole back stack, so
                // getCurrentFragment falls back to the home menu.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;

            case R.drawable.ic_synchronize:
                try {
                    Object ftpParams = FtpHelper.readParams(this, false);
                    // With no FTP parameters nothing happens and no dialog is shown.
                    if (ftpParams != null) {
                        if (FtpHelper.checkConnection(this)) {

                            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                            List<String> permission = new ArrayList<>();
                            permission.add(Manifest.permission.ACCESS_NETWORK_STATE);
                            permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            permission.add(Manifest.permission.ACCESS_FINE_LOCATION);

                            // From API 33 the two storage permissions are dropped, leaving network
                            // state and fine location.
                            if (currentapiVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                permission.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                                permission.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            permissionManager = PermissionHelper.create(this, permission.toArray(new String[0]));

                            // If anything is missing, a request goes out with code 1234 and
                            // synchronization does not start on this tap.
                            if (!permissionManager.checkPermissions()) {
                                permissionManager.requestPermissions(1234);
                            } else {
                                if (AppUtils.isExternalStorageAvailable()) {
                                    startActivity(new Intent(this, Act_Synchronize.class));
                                    AppUtils.applyEnterTransition(this);
                                } else {
                                    Dialogs.showDialogByResIds(this, R.string.Synchronize_Error_MsgTitle, R.string.msg_error_synch);
                                }
                            }
                        } else {
                            // The dialog depends on whether the failure came from the network as a
                            // whole or from the FTP settings.
                            if (AppUtils.networkUnavailable) {
                                Dialogs.showDialogByResIds(this, R.string.msg_Title_Error_NetworkConnexion, R.string.msg_Error_NetworkConnexion);
                            } else {
                                Dialogs.showDialogByResIds(this, R.string.Synchronize_NetworkError_MsgTitle, R.string.pref_NetWork_FTP_False);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure on this path is only logged; the user sees no message.
                    AppUtils.logException(e);
                }
                break;

            case R.drawable.ic_events:
                addFragment(EventsEncoursFragment.class, null);
                break;

            case R.drawable.ic_suivi_cul:
                // These hasData checks repeat the rule in accept and show a dialog in
                // case the option is reached anyway.
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    // Each search mode is chosen by a boolean extra under its own key; the
                    // back-stack listener in onCreate maps getScreenType back to the drawer icon.
                    args2.putBoolean(getString(R.string.Extra_Is_SuiviCultural), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_suivi_con:
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean(getString(R.string.Extra_Is_SuiviControle), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_counting:
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean(getString(R.string.Extra_Is_Counting), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_movement:
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean(getString(R.string.Extra_Is_Movement), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_loss:
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean(getString(R.string.Extra_Is_Loss), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_sortie:
                if (AppConfig.getInstance(this).hasData) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean(getString(R.string.Extra_Is_Sortie), true);
                    addFragment(CultureSearchFragment.class, args2);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            case R.drawable.ic_fab:
                if (AppConfig.getInstance(this).hasData) {
                    // Fabrication opens a separate activity, so the fragment back stack is left
                    // untouched.
                    Intent intent = new Intent(this, Act_Fabrication.class);
                    startActivity(intent);
                } else {
                    Dialogs.showDialogRes(this, R.string.Diag_Home_NoData_Title, R.string.Diag_Home_NoDataCulture_Msg);
                }
                break;

            default:
                // Ids not handled here report false after the drawer has closed.
                return false;
        }

        return true;
    }

    //endregion OptionListAdapter.OptionSelectListener

    //region LoginFragment.LoginListener

    @Override
    public void onLoginReset() {
        // Re-reads the ready flag and shows the login or home view to match.
        refreshMainView();
    }

    //endregion LoginFragment.LoginListener

    //endregion interface implementation

    //region internal methods

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // A BaseFragment that returns false from consumeTouch swallows the event entirely, and
        // the activity reports it as unhandled.
        Fragment curFragment = getCurrentFragment();
        if ((curFragment instanceof BaseFragment)
                && (!((BaseFragment) curFragment).consumeTouch(event))) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result goes first to the current fragment, then is handled here.
        super.onActivityResult(requestCode, resultCode, data);

        // We forward that to the fragment
        Fragment curFragment = getCurrentFragment();
        if (curFragment != null) {
            curFragment.onActivityResult(requestCode, resultCode, data);
        }

        // And handle the result here
        if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK)) {
            refreshMainView();
        } else if ((requestCode == 3000) && (resultCode == Activity.RESULT_OK)) {
            refreshCurrentFragment();
        }
    }

    @Override
    public void onBackPressed() {

        Fragment curFragment = getCurrentFragment();
        // A BaseFragment can block back navigation entirely.
        if ((curFragment instanceof BaseFragment)
                && (!((BaseFragment) curFragment).isNavigationAllowed())) {
            return;
        }

        // When the back stack is empty, nothing can be popped and the user is asked to confirm
        // leaving.
        if (!fragmentManager.popBackStackImmediate()) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.exit_title)
                    .setMessage(R.string.exit_message)
                    .setPositiveButton(R.string.lab_Oui, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The shared database helper is released before the activity finishes;
                            // cancel just closes the dialog.
                            DataBaseHelper.release();
                            Act_Base.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();

        } else {
            // The fragment uncovered by the pop is told to reload its data.
            curFragment = getCurrentFragment();
            if (curFragment instanceof BaseFragment) {
                ((BaseFragment) curFragment).onDataUpdated();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the views created next
        // use it.
        setTheme(AppConfig.getInstance(this).themeId);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_base);

        // Get screen density
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The density is only logged.
        Log.i("Density ", "Density " + dm.density);

        AppHelper.requestStorageAccess(this);

        // Setup menu
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setLogo(R.drawable.ic_home);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setSubtitle(R.string.app_name);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer_menu);
        }

        AppHelper.disablePermanentMenuKey(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The zero string ids leave the open and close descriptions empty; closing the drawer also
        // hides the soft keyboard.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                        KeyboardUtils.hideKeyboard(Act_Base.this, drawerView);
                    }
                };

        drawerLayout.addDrawerListener(drawerToggle);

        fragmentManager = getSupportFragmentManager();
        // After each back-stack change, the drawer selection follows the top fragment. A
        // CultureSearchFragment maps its screen type to an icon, and a type not listed keeps
        // ic_home. The events fragment maps to ic_events, and anything else resets the title to
        // the home label with ic_home selected.
        fragmentManager.addOnBackStackChangedListener(() -> {
        //region setting menu ico regarding Fragment instance
            int idIcon = R.drawable.ic_home;
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof CultureSearchFragment) {
                CultureSearchFragment.ScreenType screen = ((CultureSearchFragment) fragment).getScreenType();
                switch (screen) {
                    case Counting:
                        idIcon = R.drawable.ic_counting;
                        break;
                    case Movement:
                        idIcon = R.drawable.ic_movement;
                        break;
                    case Loss:
                        idIcon = R.drawable.ic_loss;
                        break;
                    case Sortie:
                        idIcon = R.drawable.ic_sortie;
                        break;
                    case SuiviCultural:
                        idIcon = R.drawable.ic_suivi_cul;
                        break;
                    case SuiviControle:
                        idIcon = R.drawable.ic_suivi_con;
                        break;
                }
            } else if (fragment instanceof EventsEncoursFragment) {
                idIcon = R.drawable.ic_events;
            }else{
                getSupportActionBar().setTitle(R.string.Act_Label_Home);
            }
            menuAdapter.setSelectedId(idIcon);
        });
        //endregion

        // Initialize the menu adapter
        menuAdapter = new OptionListAdapter(this, (ListView) findViewById(R.id.lv_home_menu)) {

            @Override
            protected void populate(List<Option> result) {
                result.add(new OptionListAdapter.Option(R.drawable.ic_home, R.drawable.ic_home, R.string.Act_Label_Home));
                // Until ready, only home and synchronize are offered.
                if (AppConfig.getInstance(Act_Base.this).ready) {
                    result.add(new OptionListAdapter.Option(R.drawable.ic_counting, R.drawable.ic_counting, R.string.Label_Counting));
                    result.add(new OptionListAdapter.Option(R.drawable.ic_movement, R.drawable.ic_movement, R.string.Act_Label_Movement));
                    result.add(new OptionListAdapter.Option(R.drawable.ic_loss, R.drawable.ic_loss, R.string.Act_Label_Loss));
                    result.add(new OptionListAdapter.Option(R.drawable.ic_sortie, R.drawable.ic_sortie, R.string.Act_Label_Sortie));
                    result.add(new OptionListAdapter.Option(R.drawable.ic_suivi_cul, R.drawable.ic_suivi_cul, R.string.Act_Label_SuiviCultural));
                    result.add(new OptionListAdapter.Option(R.drawable.ic_suivi_con, R.drawable.ic_suivi_con, R.string.Act_Label_SuiviControle));
                    // Fabrication is listed only when StockQueries.hasBafDefSys reports true.
                    if (StockQueries.hasBafDefSys(Act_Base.this)) {
                        result.add(new OptionListAdapter.Option(R.drawable.ic_fab, R.drawable.ic_fab, R.string.Act_Label_Fabrication));
                    }
                    result.add(new OptionListAdapter.Option(R.drawable.ic_events, R.drawable.ic_events, R.string.Act_Label_EvenementsEncours));
                }
                result.add(new OptionListAdapter.Option(R.drawable.ic_synchronize, R.drawable.ic_synchronize, R.string.Act_Label_Synchronize));
            }
        };
        menuAdapter.setOnSelectListener(this);
        menuAdapter.setOptionFilter(this);

        // Display the home by default
        menuAdapter.select(R.drawable.ic_home);

        // Created before setupFragments, which can reach menuAdapter.reload() and therefore
        // accept, which reads dataHelper for the events option.
        dataHelper = new DeviceStatus(this);
        // Setup the view
        setupFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_base, menu);

        // On cache le lien de déconnexion si l'utilisateur n'est pas identifié
        MenuItem item = menu.findItem(R.id.FCountSearch_Disconnect);
        // Visible only when ready, so the disconnect link is hidden before login.
        item.setVisible(AppConfig.getInstance(Act_Base.this).ready);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        try {
            // An IOException on close is only logged, and super.onDestroy still runs.
            dataHelper.close();
        } catch (IOException ex) {
            AppUtils.logException(ex);
        }

        super.onDestroy();
    }

    /**
     * Done when touching a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.FCountSearch_Preferences:
                startActivity(new Intent(this, Act_Preferences.class));
                AppUtils.applyEnterTransition(this);
                return true;

            case R.id.FCountSearch_Settings:

                // Settings checks the same permission list as synchronize; once all are granted it
                // opens Act_Params for result 1001.
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                List<String> permission = new ArrayList<>();
                permission.add(Manifest.permission.ACCESS_NETWORK_STATE);
                permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permission.add(Manifest.permission.ACCESS_FINE_LOCATION);

                if (currentapiVersion >= android.os.Build.VERSION_CODES.TIRAMISU){
                    permission.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                    permission.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                permissionManager = PermissionHelper.create(this, permission.toArray(new String[0]));

                if (!permissionManager.checkPermissions()){
                    permissionManager.requestPermissions(1234);
                } else{
                    startActivityForResult(new Intent(this, Act_Params.class), 1001);
                    AppUtils.applyEnterTransition(this);
                }
                return true;

            case R.id.OptionMenu_debug_execute_queries:
                startActivity(new Intent(this, Act_ExecuteQueries.class));
                AppUtils.applyEnterTransition(this);
                // Uses break instead of return, so the item also reaches the drawer toggle and
                // super below.
                break;

            case R.id.FCountSearch_Disconnect:
                // Clearing ready and rebuilding the fragments brings back the login screen.
                AppConfig.getInstance(this).ready = false;
                setupFragments();
                item.setVisible(false);
                AppUtils.applyEnterTransition(this);
                return true;

            case R.id.FCountSearch_InfoSettings:
                this.openInfoScreen();
                return true;

            default:
                break;
        }

        // Unhandled items, the home/up button among them, go to the drawer toggle, which opens or
        // closes the drawer.
        return this.drawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the drawer indicator matches the drawer's actual open state.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Walks the top-level items from last to first and hides the debug entry each time the
        // menu is prepared.
        int idx = menu.size();
        while (--idx >= 0) {
            MenuItem item = menu.getItem(idx);
            if (item.getItemId() == R.id.OptionMenu_debug) {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are forwarded only to the login fragment's own helper, and only when it has one.
        // With every permission granted, the version check and sync go ahead; otherwise the
        // password is cleared and an information dialog explains why.
        if (loginFragment.permissionHelper != null) {
            loginFragment.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (loginFragment.permissionHelper.allGranted()) {
                loginFragment.checkVersionAndSync();
            } else {
                loginFragment.passwordField.setText("");
                Dialogs.showDialogByResIds(
                        this,
                        R.string.lab_title_Information,
                        R.string.Authentication_UncompletePermissions);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The options are rebuilt on each resume, so a return from synchronization or settings
        // shows the current data state.
        menuAdapter.reload();
    }

    public Fragment getCurrentFragment() {

        // The top entry's name equals the tag that addFragment gave it, so the lookup returns that
        // instance. Example: after opening events, the name is the string form of
        // EventsEncoursFragment.class.hashCode(). With an empty stack the home menu is looked up
        // by tag, and this can return null when no home menu is attached.
        int nb = fragmentManager.getBackStackEntryCount();

        if (nb > 0) {
            String name = fragmentManager.getBackStackEntryAt(nb - 1).getName();
            return fragmentManager.findFragmentByTag(name);
        } else {
            return fragmentManager.findFragmentByTag(homeMenuTag);
        }
    }

    //endregion internal methods

}
