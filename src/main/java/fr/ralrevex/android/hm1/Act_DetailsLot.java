/*
 * Detail editor for a single lot. It fills its fields from intent extras, lets the user choose an
 * availability date with a week picker, and on validation returns the date, comment and priority
 * with RESULT_OK. selectedDate holds the chosen date as text in the configured format; it survives
 * recreation through the saved state and becomes the returned date extra. When the editable extra
 * is false, every field is disabled and validation closes the screen without setting a result.
 */
package fr.ralrevex.android.hm1;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.WeekPickerDialog;
import data.AppConfig;
import app.util.AppUtils;
import app.util.KeyboardUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Act_DetailsLot extends AppCompatActivity {
	/**
	 * Read from the intent extras; it defaults to false when no extras are present.
	 */
	private boolean editable;
	/**
	 * Null until the user picks a date or a saved state restores one. A null value is sent back as
	 * is, and the counting screen treats a null date as unchanged.
	 */
	private String selectedDate;

	private TextView designationView;
	private EditText priorityEdit;
	private EditText dateEdit;
	private EditText commentEdit; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_details_lot);
		// Only the picked date is restored here; the other fields are filled again from the intent
		// extras.
		if (savedInstanceState != null) {
			selectedDate = savedInstanceState.getString(
					getString(R.string.ExtraActDetailLot_CdsDate));
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		final Bundle extra = getIntent().getExtras();
		if (extra != null) {
			editable = extra.getBoolean(
					getResources().getString(R.string.ExtraActDetailLot_IsEditable));
			String designation = extra.getString(
					getResources().getString(R.string.ExtraActDetailLot_Destination));
			String priority = extra.getString(
					getResources().getString(R.string.ExtraActDetailLot_Priority));
			String date = extra.getString(
					getResources().getString(R.string.ExtraActDetailLot_Date));
			String cdsDate = extra.getString(
					getResources().getString(R.string.ExtraActDetailLot_CdsDate));
			String comment = extra.getString(
					getResources().getString(R.string.ExtraActDetailLot_Comment));

			// The date field shows the date extra, while the picker starts from cdsDate, so the
			// displayed text and the picker's starting date can differ.
			populateFields(designation, priority, date, cdsDate, comment);
		}
	}

	private void populateFields(String designation, String priority,
			String date, String cdsDate, String comment) {
		designationView = (TextView) findViewById(R.id.AEditLot_TvLabDesignation);
		designationView.setText(designation);
		designationView.setEnabled(this.editable);

		priorityEdit = (EditText) findViewById(R.id.AEditLot_TvPrority);
		priorityEdit.setText(priority);
		priorityEdit.setEnabled(this.editable);

		dateEdit = (EditText) findViewById(R.id.AEditLot_TvDate);
		dateEdit.setText(date);
		dateEdit.setEnabled(this.editable);
		setupDatePicker(cdsDate);

		commentEdit = (EditText) findViewById(R.id.AEditLot_TvComment);
		commentEdit.setText(comment);
		commentEdit.setEnabled(this.editable);

		RelativeLayout rootView = ((RelativeLayout) findViewById(R.id.ContentViewEditLot));
		KeyboardUtils.hideOnOutsideTouch(rootView);
	}

	private void setupDatePicker(final String cdsDate) {
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the user's last choice, then from cdsDate, and finally
				// from the current date.
				String curDate = cdsDate;
				if (selectedDate != null)
					curDate = selectedDate;
				int[] dateParts;
				if (curDate != null)
					dateParts = AppUtils.parseDateParts(curDate);
				else
					dateParts = AppUtils.parseDateParts(AppUtils.getCurrentDate());

				Context context = Act_DetailsLot.this;
				WeekPickerDialog datePicker = new WeekPickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month,
									int day) {
								Calendar cal = Calendar.getInstance();
								// Calendar months are zero-based, matching the month the picker
								// reports.
								cal.set(year, month, day);

								AppConfig config = AppConfig.getInstance(Act_DetailsLot.this); 
								// Uses the configured date format so the returned text matches
								// what the caller expects.
								DateFormat sdf = new SimpleDateFormat(config.dateFormat);

								selectedDate = sdf.format(cal.getTime());
								// The week number is shown after the date, for example "<date>
								// (12)", while selectedDate keeps only the formatted date.
								int week = cal.get(Calendar.WEEK_OF_YEAR) ;

								dateEdit.setText(selectedDate + " (" + week + ")");
							}
						}, dateParts[2], dateParts[1] - 1, dateParts[0]);
				datePicker.show();
			}
		});
	}

	private void closeActivity() {
		finish();
		// The exit transition is applied right after finish so every way of leaving the screen
		// animates the same way.
		AppUtils.applyExitTransition(this);

	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	public void onClickCancel(View view) {
		closeActivity();
	}
	
	public void onClickValidate(View view) {
		// Only editable lots produce a result. Otherwise the caller gets the default cancelled
		// result and keeps its data.
		if (editable) {
			Intent returnIntent = new Intent();
			returnIntent
					.putExtra(getString(R.string.ExtraActDetailLot_CdsDate),
							selectedDate);
			returnIntent.putExtra(getString(R.string.ExtraActDetailLot_Comment),
					commentEdit.getText().toString());
			returnIntent.putExtra(getString(R.string.ExtraActDetailLot_Priority),
					priorityEdit.getText().toString()); 
			setResult(RESULT_OK, returnIntent);
		}
		closeActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(getString(R.string.ExtraActDetailLot_CdsDate), selectedDate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			closeActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
