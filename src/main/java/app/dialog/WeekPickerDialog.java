/*
 * Extends the platform date picker dialog with a week-number field placed inside the picker.
 * Changing the date rewrites the field with that date's week of the year. Confirming a typed week
 * moves the picker to that week in the current year. The constructor assigns datePicker before
 * calling buildLayout, because buildLayout and syncWeekFromPicker both read it.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import fr.ralrevex.android.hm1.R;

import app.util.AppUtils;
import app.util.KeyboardUtils;

public class WeekPickerDialog extends DatePickerDialog {

	private Context context;
	private EditText weekInput;

	private DatePicker datePicker;

	public WeekPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		// Slot -1 is the positive button; passing this routes its click to the dialog's own
		// handler, which reports the picked date to callBack.
		setButton(-1, context.getResources().getString(R.string.positiveButton), this);

		this.context = context;
		this.datePicker = getDatePicker();

		buildLayout();

		getWindow().setSoftInputMode(3);
	}

	private void syncWeekFromPicker() {
		// Starting from now and overwriting year, month and day yields the picked date;
		// WEEK_OF_YEAR then follows the default locale's week rules, so early January days can
		// report a high week such as 52 or 53.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, datePicker.getYear());
		cal.set(Calendar.MONTH, datePicker.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		weekInput.setText(String.valueOf(cal.get(Calendar.WEEK_OF_YEAR)));
		weekInput.clearFocus();
		KeyboardUtils.hideKeyboard(context, weekInput);
	}

	public void buildLayout() {
		RelativeLayout container = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rowParams.setMargins(10, 0, 0, 0);
		// Letting the row take focus before its children keeps the EditText from grabbing focus
		// and the keyboard when the dialog opens.
		row.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		row.setFocusableInTouchMode(true);
		rowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		row.setLayoutParams(rowParams);

		container.setLayoutParams(params);

		weekInput = new EditText(context);
		// This call must follow the assignment above; it fills the field with the initial date's
		// week.
		syncWeekFromPicker();

		LinearLayout.LayoutParams editWeekParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		weekInput.setLayoutParams(editWeekParams);
		weekInput.setGravity(Gravity.CENTER_HORIZONTAL);
		weekInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		weekInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				weekInput.selectAll();
			}
		});

		InputFilter[] FilterArray = new InputFilter[1];
		// Two digits plus numeric input limit entries to 0 through 99; values above 52 are refused
		// when confirmed.
		FilterArray[0] = new InputFilter.LengthFilter(2);
		weekInput.setFilters(FilterArray);

		weekInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		weekInput.setTextColor(context.getResources().getColor(R.color.textColor));

		weekInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// A null event comes from the IME "done" action
				if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					String week = view.getText().toString();
					// An empty field is treated, and shown, as week 0.
					if (week.equals("")) {
						week = "0";
						view.setText("0");
					}
					int weekOfYear = Integer.parseInt(week);
					// Only weeks above 52 are refused; 0 passes through, and the lenient calendar
					// resolves it to a date before week 1.
					if (weekOfYear > 52) {
						Toast.makeText(context.getApplicationContext(),
								R.string.invalidWeek,
								Toast.LENGTH_SHORT).show();
					} else {
						Calendar cal = Calendar.getInstance();
						int currY = cal.get(Calendar.YEAR);
						// Clearing drops today's month, day and time so that only the year and
						// week decide the date; week 10, for example, lands inside week 10 of the
						// current year.
						cal.clear();
						cal.set(Calendar.YEAR, currY);
						cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
						datePicker.updateDate(cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH),
								cal.get(Calendar.DAY_OF_MONTH));
						KeyboardUtils.hideKeyboard(context, view);
						view.clearFocus();
					}
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});

		TextView labelSemaine = new TextView(context);
		labelSemaine.setText(R.string.weekLabel);
		labelSemaine.setTypeface(labelSemaine.getTypeface(), Typeface.BOLD);
		labelSemaine.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams paramsLbl = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelSemaine.setLayoutParams(paramsLbl);
		labelSemaine.setPadding(0, AppUtils.pixelsToDp(context, 10),
				AppUtils.pixelsToDp(context, 3), 0);
		labelSemaine.setTextColor(context.getResources().getColor(R.color.textColor));

		row.addView(labelSemaine);
		row.addView(weekInput);

		weekInput.setSelectAllOnFocus(true);

		// Re-initialising with the current values only attaches the listener that keeps the week
		// field in sync.
		datePicker.init(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						syncWeekFromPicker();
					}
				});

		container.addView(row);
		// The container is appended as an extra child of the picker itself.
		datePicker.addView(container);
	}

}
