/*
 * Handles sign-in on the home screen. The user picks an account in a spinner and types a password,
 * and attemptLogin checks it when the button or the keyboard fires. A match leads to a permission
 * request or straight to checkVersionAndSync. That method checks the data version and sync age,
 * starts a full sync and hides the auth panel through resetAuthView. settings.ready, set there,
 * decides whether a later view creation starts with the panel hidden or shown.
 */
package app.culture.search;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import user.User;

import data.AppConfig;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.KeyboardUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import compat.PermissionHelper;

public class LoginFragment extends BaseFragment implements TextView.OnEditorActionListener {

  public interface LoginListener {
    void onLoginReset();
  }

  AppCompatActivity host;

  private LoginListener loginListener;
  public PermissionHelper permissionHelper;

  private Spinner loginSpinner;
  public EditText passwordField;

  private ImageView logoView;
  private LinearLayout authContainer;

  @Override
  protected boolean isFullScreen() { return false; }

  /**
   * Set by the admin password; lets checkVersionAndSync continue past a data version mismatch.
   */
  boolean adminMode =  false;

  /**
   * Tells the host the login was reset, then hides the panel and the keyboard; it needs
   * loginListener and authContainer, so it must run after onAttach and onViewCreated.
   */
  private void resetAuthView() {

    loginListener.onLoginReset();

    authContainer.setVisibility(View.INVISIBLE);
    KeyboardUtils.hideKeyboard(context, passwordField);

    //Si la tablette est blocquee
    if (PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean(getString(R.string.pref_Tablet_Was_Blocked), false)) {

      (authContainer).setVisibility(View.INVISIBLE);

    } else {
      // Both branches leave the panel invisible; the panel is refreshed after the keyboard hides
      // only when the tablet is not blocked.
      KeyboardUtils.refreshView(authContainer);
    }

  }

  private void showAuthContainer() {

    if (authContainer != null) {

      authContainer.setVisibility(View.VISIBLE);

      KeyboardUtils.refreshView(authContainer);
      refreshLogo();

    }

  }

  private void attemptLogin() {

    String pwdLower = passwordField.getText().toString();

    Calendar cla = Calendar.getInstance();
    String adminPwd = "admin" + (cla.get(Calendar.DATE) + (cla.get(Calendar.MONTH) + 1));
    boolean inputValid = false;

    if (pwdLower.equals(adminPwd)) {
      adminMode = true;
      inputValid = true;
    }

    // Outside the admin case, a device that is not a tablet is refused with a dialog before the
    // password is looked at.
    if (!inputValid && !((Act_Base) context).dataHelper.isTabletDevice()) {
      Dialogs.showDialogByResIds(context, R.string.lab_title_Information, R.string.lab_auth_IDDevice_error);
      return;
    }

    // An empty password is rejected without hashing.
    if (!inputValid && pwdLower.equals("")) {

      Toast.makeText(context, R.string.Msg_Auth_Error, Toast.LENGTH_LONG).show();

    } else {

      // The typed text goes through AppUtils.encryptPassword and is compared with the stored hash
      // of the user currently chosen in the spinner.
      if (inputValid || (AppUtils.encryptPassword(pwdLower).equals(settings.getCurrentUser().getPasswordHash()))) {

        FirebaseCrashlytics.getInstance()
            .setCustomKey("User",settings.getCurrentUser().getLogin());

        int sdkTwoNUM = Build.VERSION.SDK_INT;

        List<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // From API 33 (TIRAMISU) the two storage permissions are dropped, which leaves camera and
        // fine location.
        if (sdkTwoNUM >= Build.VERSION_CODES.TIRAMISU) {

          permissionList.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
          permissionList.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        String[] permissionArray = permissionList.toArray(new String[0]);

        permissionHelper = PermissionHelper.create(host, permissionArray);

        // When any permission is missing, this only requests them with code 123 and does not start
        // the sync here.
        if (!permissionHelper.checkPermissions()) {

          permissionHelper.requestPermissions(123);

        } else {

          checkVersionAndSync();

        }

      } else {

        passwordField.setText("");
        Toast.makeText(context, R.string.Msg_Auth_Error, Toast.LENGTH_LONG).show();
        return;

      }

    }

  }

  /**
   * Builds the logo from the file named by settings.syncState inside the import image directory; a
   * null or empty name, or a file BitmapFactory cannot decode, gives null.
   */
  private Drawable loadLogoDrawable() {

    Drawable logoDrawable = null;
    Bitmap logoToSet = null;

    if (settings.syncState != null && !settings.syncState.equals("")) {

      logoToSet = BitmapFactory.decodeFile(settings.getImportImageDir(context) + settings.syncState);

    }

    if (logoToSet != null) {

      logoDrawable = new BitmapDrawable(resources, logoToSet);

    }

    return logoDrawable;

  }

  public void checkVersionAndSync() {

    // The version the app needs comes from a string resource parsed as a float; for example,
    // stored data at 1.2 against a required 1.3 shows the dialog.
    float code_version = Float.parseFloat(getString(R.string.VersionImport));

    if (AppConfig.getInstance(context).dataVersion < code_version) {

      Dialogs.showDialogByResIds(context, R.string.lab_title_Information, R.string.msg_ErrorVersionningOnConnect);

      if (!adminMode) {

        return;

      }

    }

    // Marks the app ready, so a later onViewCreated starts with the auth panel hidden.
    settings.ready = true;

    //On compare la date de synchro par rapport au réglage en paramètre
    SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(context);

    //Date en parametre
    String strVal = shr.getString(
        getString(R.string.pref_DataServer_Syncro_key),
        getString(R.string.pref_TimeOut_DataServerSyncro_DefaultValue)
    );

    // The number of days allowed since the last data download; 0 turns the check off.
    int valTps = Integer.parseInt(strVal);

    //Si interdit on ne contrôle pas
    if (valTps == 0) {} else {
      //Comparaison par rapport à la date de téléchargement
      String dateCtr = settings.dataDate;

      // The download date is read at fixed positions: two-digit day at 0-2, month at 3-5 and
      // four-digit year at 6-10, so shorter text skips the check.
      if (dateCtr.length() >= 10) {
        //Recup date
        int jour = Integer.parseInt(dateCtr.substring(0, 2));
        int mois = Integer.parseInt(dateCtr.substring(3, 5));
        int an = Integer.parseInt(dateCtr.substring(6, 10));

        // Only day, month and year are replaced, so the current time of day is kept and the
        // difference below counts whole days, truncated.
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.DATE, jour);
        todayCal.set(Calendar.MONTH, mois - 1); //Le 1er mois c'est 0 !!!!!!
        todayCal.set(Calendar.YEAR, an);

        long today = todayCal.getTimeInMillis();
        long todaySaved = Calendar.getInstance().getTimeInMillis();

        //Calcul de la différence
        int iJour = (int) ((todaySaved - today) / (1000 * 60 * 60 * 24));

        //Si delai depassé on affiche un message
        if (iJour > valTps) {
          // With a setting of 7, for example, a download 8 days old shows this warning and 7 days
          // does not; the login goes on in both cases.
          String strTps = String.format(getString(R.string.msg_delai_syncro), strVal);
          Dialogs.showDialog(getString(R.string.lab_title_Information), strTps, context); //On ne repart pas
        }
      }

    }

    //Synchronisation globale
    ((Act_Base) context).synchronizer.startFullSync();//Synchronisation complète des données

    resetAuthView();

  }

  public void showLoginPanel() {

    // An empty spinner means no users were loaded, so settings.loadData runs before the panel is
    // shown.
    if (loginSpinner != null && loginSpinner.getCount() == 0) {

      settings.loadData(context);

    }

    showAuthContainer();

  }

  public void refreshLogo() {

    if (logoView != null) {

      Drawable drawable = loadLogoDrawable();

      if (drawable != null) {

        logoView.setImageDrawable(drawable);

      }

    }

  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    host = (AppCompatActivity)context;

    try {

      loginListener = (LoginListener) context;

    } catch (ClassCastException e) {

      // Rethrows with a message naming the context, so a host without LoginListener fails at
      // attach time rather than at the first reset.
      throw new ClassCastException(context + " doit implementer onFragmentLoginListener");

    }

  }

  @Override
  public void onClick(View view) {

    switch(view.getId()) {

      case R.id.AHome_BtnConnect:
        attemptLogin();
        break;

      default:
        break;

    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.frag_login, container,false);

  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

    // A hardware Enter key starts the login on key down only; soft keyboards send no event, so
    // their Done action is checked instead. Returning false leaves the event to default handling.
    if (event != null) {

      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

        attemptLogin();

      }

    } else {

      if (actionId == EditorInfo.IME_ACTION_DONE) {

        attemptLogin();

      }

    }

    return false;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    authContainer = (LinearLayout) getViewById(R.id.AHome_AuthenContainer);
    loginSpinner = (Spinner)getViewById(R.id.EtLogin);
    passwordField = (EditText)getViewById(R.id.EtPwd);
    logoView = (ImageView) getViewById(R.id.ImgLogoSociety);

    passwordField.setOnEditorActionListener(this);

    // A session already made ready starts hidden; otherwise the panel is shown for sign-in.
    if (settings.ready) {
      resetAuthView();
    } else {
      showAuthContainer();
    }

    ArrayAdapter<User> adapter = new ArrayAdapter<>(
        getActivity(), R.layout.simple_spinner_item_holo, settings.getSortedItems()
    );
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final Spinner selector = loginSpinner;
    selector.setAdapter(adapter);
    selector.setSelection(adapter.getPosition(settings.getCurrentUser()));

    selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Takes the user at the same position from getSortedItems and makes it current, which is
        // the user whose hash attemptLogin checks.
        settings.setCurrentUser((User) settings.getSortedItems().get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });

  }

}
