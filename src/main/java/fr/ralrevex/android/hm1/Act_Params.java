/*
 * A settings screen built from an XML preference resource. It shows or hides the FTP proxy fields
 * according to a checkbox, and it starts or stops a Socket scan barcode reader when the scan mode
 * changes. A barcode icon follows that reader's connection state, and a click runs an FTP send
 * test in a progress task. The state shared with the rest of the app is the managers map in
 * AppConfig, keyed by scanner type: mode changes add and remove entries, and updateScanIcon reads
 * it. onCreate calls initPreferences before the setup methods, because they use the preference
 * fields it fills.
 */
package fr.ralrevex.android.hm1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import data.AppConfig;

import app.culture.ScanPreferences;

import app.culture.AppHelper;

import base.AppCompatPreferenceActivity;

import com.alrotra.fwk.barcodereader.core.socketscan.SocketScanException;

import androidx.core.content.ContextCompat;

import scan.ScanCallback;

import scan.ScannerManager;

import app.util.Dialogs;
import app.util.AppUtils;
import app.util.ProgressTask;

import app.ftp.FtpHelper;

public class Act_Params extends AppCompatPreferenceActivity implements LifecycleOwner {

	/**
	 * Shared config whose managers map this screen writes on a mode change and reads to draw the
	 * scan icon.
	 */
	private AppConfig appState = AppConfig.getInstance(this);

	/**
	 * Exposed through getLifecycle and fed by hand from onCreate, onResume, onPause and onDestroy,
	 * so observers see this activity's lifecycle.
	 */
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

	@Override
	public Lifecycle getLifecycle() { return lifecycleRegistry; }

	private Resources resources;
	private PreferenceCategory category;
	/**
	 * Kept as fields because removePreference detaches them from the category, and the same
	 * objects must be available to add back when the proxy checkbox is ticked again.
	 */
	Preference typeConnectorProxy, proxyAuto, proxyServer, proxyLogin, proxyPwd, proxyPort;
	private ListPreference scanMode;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppUtils.closeActivityAnimated(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelper.requestStorageAccess(this);
		
		final ActionBar actionBar = this.getSupportActionBar();
	    if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		addPreferencesFromResource(R.xml.act_params);
		resources = getResources();

		// Must come before the setup calls below, which dereference the fields this fills.
		initPreferences();

		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

		setupTestFtp();

		setupProxyToggle();

		setupScanMode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Returning true marks every key-up as handled. For back, the result is set to OK and the
		// screen finishes without the animated close that onBackPressed performs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action bar up arrow takes the same path as the hardware back press, including the
		// animated close.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	private void initPreferences() {
		this.category = (PreferenceCategory) findPreference(resources.getString(R.string.pref_FTP_Key));
		this.typeConnectorProxy = findPreference(resources.getString(R.string.pref_FTP_TypeConnectorProxy_Key));
		this.proxyAuto = findPreference(resources.getString(R.string.pref_FTP_ProxyAuto_Key));
		this.proxyServer = findPreference(resources.getString(R.string.pref_FTP_ProxyServer_Key));
		this.proxyLogin = findPreference(resources.getString(R.string.pref_FTP_ProxyLogin_Key));
		this.proxyPwd = findPreference(resources.getString(R.string.pref_FTP_ProxyPwd_Key));
		this.proxyPort = findPreference(resources.getString(R.string.pref_FTP_ProxyPort_Key));

		this.scanMode = (ListPreference) this.findPreference(getString(R.string.pref_Scan_Mode_Key));
	}

	private void setupProxyToggle() {
		CheckBoxPreference proxyUse = (CheckBoxPreference) findPreference(resources.getString(R.string.pref_FTP_Proxy_Key));
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Initial visibility comes from the stored value, defaulting to false, because the change
		// listener below only fires on later changes.
		boolean checkboxPref = sharedPrefs.getBoolean(resources.getString(R.string.pref_FTP_Proxy_Key), false);

		if (checkboxPref) {
			category.addPreference(typeConnectorProxy);
			category.addPreference(proxyAuto);
			category.addPreference(proxyServer);
			category.addPreference(proxyLogin);
			category.addPreference(proxyPwd);
			category.addPreference(proxyPort);
		} else {
			category.removePreference(typeConnectorProxy);
			category.removePreference(proxyAuto);
			category.removePreference(proxyServer);
			category.removePreference(proxyLogin);
			category.removePreference(proxyPwd);
			category.removePreference(proxyPort);
		}

		proxyUse.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// newValue is parsed from its string form. Returning true lets the preference
				// store the new value.
				Boolean checkboxPref = Boolean.valueOf(newValue.toString());
				if (checkboxPref) {
					category.addPreference(typeConnectorProxy);
					category.addPreference(proxyAuto);
					category.addPreference(proxyServer);
					category.addPreference(proxyLogin);
					category.addPreference(proxyPwd);
					category.addPreference(proxyPort);
				} else {
					category.removePreference(typeConnectorProxy);
					category.removePreference(proxyAuto);
					category.removePreference(proxyServer);
					category.removePreference(proxyLogin);
					category.removePreference(proxyPwd);
					category.removePreference(proxyPort);
				}
				return true;
			}
		});
	}

	private void setupScanMode() {

		scanMode.setSummary(ScanPreferences.getScanMode(this));

		scanMode.setOnPreferenceChangeListener((preference, newValue) -> {

			// Read from storage before the new value is saved, so this is the previous mode; the
			// Aucun default applies when nothing is stored yet.
			String oldMode = preference.getSharedPreferences().getString(Act_Params.this.getString(R.string.pref_Scan_Mode_Key), Act_Params.this.getString(R.string.pref_Scan_Mode_DefaultValue_Aucun));
			String newMode = newValue.toString();

			Act_Params.this.scanMode.setSummary(newValue.toString());

			// Picking the current mode again only refreshes the summary; no reader is created or
			// dropped.
			if (newMode.equals(oldMode)) { return true; }

			if (newMode.equals(Act_Params.this.getString(R.string.pref_Scan_Mode_Socket_Scan))) {
				// Socket scan mode: a new manager replaces any entry in the map, is registered
				// with scanListener and then connects. Later connection changes arrive through
				// onConnectionChanged, which redraws the icon.
				ScannerManager socketScanManager = new ScannerManager(Act_Params.this, ScannerManager.ScannerType.SOCKET_SCAN);
				Act_Params.this.appState.managers.put(ScannerManager.ScannerType.SOCKET_SCAN, socketScanManager);

				socketScanManager.register(Act_Params.this, Act_Params.this.scanListener);
				socketScanManager.connect();
			} else {
				// Any other mode disconnects and removes an existing Socket scan manager, so
				// updateScanIcon then finds no entry.
				ScannerManager socketScanManager = Act_Params.this.appState.managers.get(ScannerManager.ScannerType.SOCKET_SCAN);
				if (socketScanManager != null) {
					socketScanManager.disconnect();
					Act_Params.this.appState.managers.remove(ScannerManager.ScannerType.SOCKET_SCAN);
				}
			}

			// Draws the icon from the state at this moment; onConnectionChanged redraws it once
			// the connection state changes.
			Act_Params.this.updateScanIcon();
			return true;
		});

		this.updateScanIcon();
	}

	private final ScanCallback scanListener = new ScanCallback() {
		@Override
		public void onError(Exception exception) {
			super.onError(exception);
			AppUtils.showErrorToast(getApplicationContext(), "Barcode reader error: " + exception.getMessage());

			// Two specific Socket scan failures also raise a warning dialog with guidance; any
			// other exception only shows the toast.
			if (exception instanceof SocketScanException.CompanionNotInstalledException) {
				new AlertDialog.Builder(Act_Params.this)
						.setTitle(R.string.msg_Warning)
						.setMessage(R.string.msg_Socket_mobile_install_companion)
						.show();
			} else if (exception instanceof SocketScanException.ScanServiceException) {
				new AlertDialog.Builder(Act_Params.this)
						.setTitle(R.string.msg_Warning)
						.setMessage(R.string.msg_Socket_mobile_service_not_running)
						.show();
			}

		}

		@Override
		public void onBarcodeScanned(String barcode) {
			super.onBarcodeScanned(barcode);
			AppUtils.showToast(getApplicationContext(), barcode);
		}

		@Override
		public void onConnectionChanged(boolean connected) {
			super.onConnectionChanged(connected);
			Act_Params.this.updateScanIcon();
		}
	};

	private void updateScanIcon() {
		// With no manager, the icon becomes a drawable built from a null bitmap, which draws
		// nothing and so hides the status icon.
		if (this.appState.managers.get(ScannerManager.ScannerType.SOCKET_SCAN) == null) {
			Bitmap bmp=null;
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
			this.scanMode.setIcon(drawable);
		}
		else {
			// Green icon when the reader reports connected, red otherwise.
			boolean connected = this.appState.managers.get(ScannerManager.ScannerType.SOCKET_SCAN).isConnected();
			this.scanMode.setIcon(ContextCompat.getDrawable(getApplicationContext(),
					connected ? R.drawable.ic_codebarre_vert : R.drawable.ic_codebarre_rouge));

		}
	}

	private void setupTestFtp() {
		findPreference(resources.getString(R.string.pref_FTP_Test_Key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The button only starts the task and returns true to mark the click as handled;
				// the result is shown when the task ends.
				new FtpTestTask(Act_Params.this, ProgressTask.ProgressMode.PROGRESS_ON, R.string.Parameters_TestFtp_SendFile_InProgress).execute();
				return true;
			}
		});
	}

	/**
	 * The untyped doInBackground and onPostExecute hooks forward to the typed doInBackground2 and
	 * onPostExecute2. The result string is empty on success and holds an error message otherwise.
	 */
	class FtpTestTask extends ProgressTask {

		public FtpTestTask(Context context, ProgressMode progressMode, int lblIdAttente) {
			super(context, progressMode, lblIdAttente);
		}

		@Override
		protected String doInBackground2(Object... params) {

			// The test file is created empty in the export folder, then sent by FTP.
			String fluxBLE = AppConfig.getInstance(Act_Params.this).getExportDirectory(Act_Params.this);

			try {
				// Envoi par FTP
				if (FtpHelper.sendFile(Act_Params.this, fluxBLE, resources.getString(R.string.export_file_TestFtp), AppHelper.loadFtpConfig(Act_Params.this))) {
					return "";
				} else {
					return resources.getString(R.string.Synchronize_ErrorSendFileThroughFtp);
				}
			} catch (Exception e) {
				return resources.getString(R.string.Synchronize_ErrorSendFileThroughFtp) + " : " + AppUtils.getErrorMessage(e);
			}
		}

		@Override
		protected void onPostExecute2(String err) {
			super.onPostExecute2(err);
			// An empty result shows the success message; any other string is shown as it is under
			// the same dialog title.
			if (!err.equals("")) {
				Dialogs.showDialog(resources.getString(R.string.Parameters_TestFtp_Dilog_Title), err, Act_Params.this);
			} else {
				Dialogs.showDialog(resources.getString(R.string.Parameters_TestFtp_Dilog_Title), resources.getString(R.string.Parameters_TestFtp_Dilog_Msg_Ok), Act_Params.this);
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			return doInBackground2(params);
		}

		@Override
		protected void onPostExecute(Object err) {
			// The cast holds because doInBackground2 returns a String on every path.
			onPostExecute2((String) err);
		}
	}	
}
