/*
 * Crash screen: it takes the Throwable passed in the intent, hands it to AppConfig.reportCrash,
 * and then shows a modal dialog. The user either sends the crash report through SyncDialogs or
 * returns to Act_Start.
 */
package fr.ralrevex.android.hm1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.culture2.SyncDialogs;
import data.AppConfig;

public class Act_Crash extends AppCompatActivity {

	public void returnToStart() {
		Intent ret = new Intent(this, Act_Start.class);
		// CLEAR_TOP removes any screens above an existing Act_Start, and NEW_TASK lets the start
		// screen open in a fresh task.
		ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(ret);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppThemeGreen);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		if (getIntent() != null
				&& getIntent().hasExtra(getString(R.string.intent_crash))) {
			// Failures while reading or reporting the throwable are ignored, so the dialog below
			// is still shown.
			try {
				Throwable ex = (Throwable) getIntent().getSerializableExtra(
						getString(R.string.intent_crash));

				AppConfig cfg = AppConfig.getInstance(getApplicationContext());
				cfg.reportCrash(ex);
			} catch (Exception e) {
			}
		}
		
		final Act_Crash thisCrashActivity = this;

		new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_title_crash_report)
				.setMessage(R.string.dlg_crash_report_msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton(
						R.string.dlg_crash_repot_send,
						(dialog, which) -> {
							SyncDialogs.sendCrashReport(thisCrashActivity);
						})
				.setNegativeButton(
						android.R.string.cancel,
						(dialog, whichButton) -> {
							thisCrashActivity.returnToStart();
						})
				.show();
	}
}
