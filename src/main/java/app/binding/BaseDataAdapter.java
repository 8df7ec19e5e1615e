/*
 * Presents the rows of a ClientDataSet as list or drop-down rows and writes user edits back into
 * that dataset. buildRowView inflates or reuses a row and wires listeners to widgets whose view
 * tag is a field name. It then fills those widgets from the record at the mapped position, with
 * the binding flag raised so that change listeners ignore these programmatic updates. Each row
 * listener reads the row's position tag and calls getItem, which moves the dataset cursor, so
 * later dataset calls act on that row. Edits pass confirmChange, call edit() from BROWSE, set the
 * field's input text and call onFieldChanged, while a dataset listener pushes model changes back
 * to the visible row.
 */
package app.binding;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.ralrevex.android.hm1.R;

import dataset.BooleanStrings;
import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;
import dataset.Record;

import app.util.AppUtils;
import app.util.KeyboardUtils;

import app.widget.DisplayTextView;

import listeners.ModelListener;

/** Generic ArrayAdapter, which can be used with listviews and {@link ClientDataSet}<br/> Inherit from and override getLayoutId. Override bindWidget to complete. */
public abstract class BaseDataAdapter extends ArrayAdapter implements ModelProvider {
	/**
	 * Contract for filling one row view from one record.
	 */
	public interface RowBinder {
		public void bindRow (Record prRec, View pRowView);
	}

	/** Handles any widget that is binding to an adapter */
	protected abstract class AbstractItemListener implements AdapterView.OnItemSelectedListener {
		/**
		 * Row view whose rowPosition tag names the record that this selection belongs to.
		 */
		private final View viewItem;
		/**
		 * The same field name is read from this adapter's dataset and from a choice dataset, so
		 * both must use this name.
		 */
		private final String fieldName;

		public AbstractItemListener(View viewItem, String fieldName) {
			this.viewItem = viewItem;
			this.fieldName = fieldName;
		}

		@Override
		public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			// The position tag is passed to getItem, which calls goTo on the dataset, so the
			// getField below reads this row; the unboxing throws if the tag was never set.
			int row = (Integer) viewItem.getTag(R.id.rowPosition);
			BaseDataAdapter.this.getItem(row);

			// Selections fired while buildRowView sets the spinner's position are ignored, so
			// refilling a row never writes to the dataset.
			if (isBinding()) {
				return;
			}

			String newItemText = null;
			String oldItemText = dataSet.getField(fieldName).getDisplayText();

			// A ModelProvider adapter has its own dataset moved to the chosen position and read
			// under the same field name, and a plain ArrayAdapter gives the item's string; any
			// other adapter leaves newItemText null.
			Adapter spinnerAdapter = adapterView.getAdapter();
			if (spinnerAdapter instanceof ModelProvider) {
				ClientDataSet cdsChoices = ((ModelProvider) spinnerAdapter).getModel();
				cdsChoices.goTo(position);
				newItemText = cdsChoices.getField(fieldName).getDisplayText();
			} else if (spinnerAdapter instanceof ArrayAdapter) {
				Object item = spinnerAdapter.getItem(position);
				newItemText = String.valueOf(item);
			}

			// Only a real change is reported: old "A" and new "A" do nothing, while a null old
			// text always reports.
			if (oldItemText == null || !oldItemText.equals(newItemText)) {
				onItemChanged(adapterView, position, viewItem, fieldName, newItemText, oldItemText);
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> adapterView) {
			;
		}

		protected abstract void onItemChanged(View adapterView, int pos, View viewItem, String fieldName, String newItemText, String oldItemText);
	}

	/** Listen for change of a RadioButton or CheckBox */
	protected abstract class AbstractCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		private final View rowOfModel;

		public AbstractCheckChangeListener(View rowOfModel) {
			this.rowOfModel = rowOfModel;
		}

		@Override
		public final void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			// The cursor is moved to this row before the hook runs, so subclass hooks can read the
			// row through dataSet.
			int intRow = (Integer) rowOfModel.getTag(R.id.rowPosition);
			BaseDataAdapter.this.getItem(intRow);

			onCheckChanged(btn, isChecked, rowOfModel);
		}

		protected abstract void onCheckChanged(CompoundButton button, boolean isChecked, View rowOfModel);
	}

	public abstract class RowClickHandler implements View.OnClickListener {
		private final View rowOfModel;

		public RowClickHandler(View rowOfModel) {
			this.rowOfModel = rowOfModel;
		}

		@Override
		public final void onClick(View view) {

			// A button press first clears focus from the last focused EditText and hides the
			// keyboard, so that field's focus-loss handler commits its text before this row's
			// position is applied.
			if (view instanceof Button || view instanceof ImageButton) {
				clearFocusedWidget();
			}

			// the record position is stored in the row's tag
			int intPosition = (Integer) rowOfModel.getTag(R.id.rowPosition);
			BaseDataAdapter.this.getItem(intPosition);
			onRowClicked(view, this.rowOfModel);
		}

		protected abstract void onRowClicked(View widget, View rowOfModel);
	}

	protected abstract class AbstractFocusListener implements View.OnFocusChangeListener {
		private final View rowOfModel;

		public AbstractFocusListener(View view_) {
			rowOfModel = view_;
		}

		@Override
		public final void onFocusChange(View view, boolean hasFocus) {
			// The cursor follows focus, so a focused widget's row is the dataset's current row.
			int intRow = (Integer) rowOfModel.getTag(R.id.rowPosition);
			BaseDataAdapter.this.getItem(intRow);
			onRowFocusChanged(view, hasFocus, rowOfModel);
		}

		protected abstract void onRowFocusChanged(View widget, boolean hasFocusNow, View rowIfModel);
	}

	/** Focus changed */
	protected class RowFocusListener extends AbstractFocusListener {
		public RowFocusListener(View view_) {
			super(view_);
		}

		/**
		 * The default hook does nothing, but the base onFocusChange still moves the dataset cursor
		 * to the row on each focus change.
		 */
		@Override
		protected void onRowFocusChanged(View widget, boolean hasFocusNow, View rowOfModel) {
			;
		}
	}

	/** Click */
	protected class RowClickListener extends RowClickHandler {
		public RowClickListener(View rowOfModel) {
			super(rowOfModel);
		}

		/**
		 * The default hook does nothing; the base onClick still clears focus for buttons and moves
		 * the cursor to the row.
		 */
		@Override
		protected void onRowClicked(View widget, View rowOfModel) {
			;
		}
	}

	/** Change */
	protected class RowCheckListener extends AbstractCheckChangeListener {
		public RowCheckListener(View rowOfModel) {
			super(rowOfModel);
		}

		/**
		 * The default hook does nothing; the base handler still moves the cursor to the row on
		 * each check change.
		 */
		@Override
		protected void onCheckChanged(CompoundButton button, boolean isChecked, View rowOfModel) {
			;
		}
	}

	/**
	 * Drawable resource that Glide shows while a URL image loads; it stays 0 unless a subclass
	 * sets it.
	 */
	protected int placeholderResId;

	/**
	 * Selects all text when an EditText gains focus, and commits its text to the dataset when it
	 * loses focus.
	 */
	class EditTextFocusHandler extends AbstractFocusListener {
		final EditText editText;
		final String fieldName;

		EditTextFocusHandler(View view, EditText editText, String fieldName) {
			super(view);
			this.editText = editText;
			this.fieldName = fieldName;
		}

		@Override
		protected void onRowFocusChanged(View widget, boolean hasFocusNow, View rowIfModel) {
			if (hasFocusNow) {
				// Remembered so that clearFocusedWidget can later force this commit and hide the
				// keyboard.
				focusedView = widget;
				editText.setSelectAllOnFocus(true);
				editText.selectAll();
				return;
			}
			if (isBinding()) {
				return;
			}
			boolean isChanged = false;
			// The base onFocusChange already moved the cursor, so getCurrentRow is the record
			// shown in this row.
			Record cdsRow = dataSet.getCurrentRow();

			String oldvalue = BaseDataAdapter.this.getFieldText (cdsRow, fieldName);
			CharSequence cstNewValue = editText.getText();
			String newvalue = String.valueOf(cstNewValue);
			// The text is compared with getFieldText, the same text the row displays, so leaving
			// an untouched field records no edit.
			isChanged = !newvalue.equals(oldvalue);
			// confirmChange is asked only for real changes; if it returns false the dataset keeps
			// its old value.
			if (isChanged && BaseDataAdapter.this.confirmChange(widget, rowIfModel, fieldName, newvalue, oldvalue)) {
				// edit() is called only from BROWSE, so a row already in INSERT or another edit
				// state keeps that state.
				if (BaseDataAdapter.this.dataSet.getState() == ClientDataSet.EditState.BROWSE) {
					BaseDataAdapter.this.dataSet.edit();
				}
				BaseDataAdapter.this.dataSet.getField(fieldName).setInputText(newvalue);

				BaseDataAdapter.this.onFieldChanged(widget, rowIfModel, fieldName, newvalue, oldvalue);
			}
		}

	}

	/**
	 * Writes a CompoundButton's checked state into the field as BooleanStrings text.
	 */
	class CheckBoxCheckedHandler extends AbstractCheckChangeListener {
		final String fieldName;

		CheckBoxCheckedHandler(View view, String fieldName) {
			super(view);
			this.fieldName = fieldName;
		}

		@Override
		protected void onCheckChanged(CompoundButton cbView, boolean checkedStatus, View rowView) {
			String oldvalue = dataSet.getField(fieldName).getDisplayText();
			String newvalue = BooleanStrings.formatBoolean(checkedStatus);

			// confirmChange is asked before the equality test, so it also sees toggles that leave
			// the text unchanged; the field is written only when both pass.
			if (confirmChange(cbView, rowView, fieldName, newvalue, oldvalue) && !newvalue.equals(oldvalue)) {
				if (dataSet.getState() == ClientDataSet.EditState.BROWSE) {
					dataSet.edit();
				}
				dataSet.getField(fieldName).setInputText(newvalue);

				onFieldChanged(cbView, rowView, fieldName, newvalue, oldvalue);
			}
		}
	}

	/**
	 * Applies a confirmed spinner selection to the dataset in the same steps as text and check
	 * edits.
	 */
	class SpinnerSelectionHandler extends AbstractItemListener {

		SpinnerSelectionHandler(View view, String fieldName) {
			super(view, fieldName);
		}

		@Override
		protected void onItemChanged(View adapterView, int pos, View viewItem, String fieldName, String newItemText, String oldItemText) {
			if (BaseDataAdapter.this.confirmChange(adapterView, viewItem, fieldName, newItemText, oldItemText)) {
				if (BaseDataAdapter.this.dataSet.getState() == ClientDataSet.EditState.BROWSE) {
					BaseDataAdapter.this.dataSet.edit();
				}
				BaseDataAdapter.this.dataSet.getField(fieldName).setInputText(newItemText);

				BaseDataAdapter.this.onFieldChanged(adapterView, viewItem, fieldName, newItemText, oldItemText);
			}
		}
	}

	// region Attributes

	private View focusedView;
	/** Context : WARNING : leak */
	public Context context;
	/** Model containing user data. */
	public ClientDataSet dataSet;
	/**
	 * When false, rows are still inflated and wired, but widgets are left unfilled and no progress
	 * row is shown.
	 */
	public boolean fillViews = true;
	/** Layout of a list item */
	private final int layoutResId;
	/**
	 * Drop-down layout; 0 means drop-down rows use the same layout choice as list rows.
	 */
	private final int altLayoutResId;
	/** Layout of progressing item */
	private int progressLayoutId = R.layout.progressRow;
	private final LayoutInflater inflater;
	/**
	 * Extra view tags that are not dataset fields; their widgets get the generic listeners and
	 * bindWidget calls but no automatic fill.
	 */
	private final String[] fieldTags;
	/**
	 * Last parent passed to buildRowView; the dataset listener uses it to find the visible row of
	 * a changed field.
	 */
	private ViewGroup viewGroup;
	/**
	 * Rows per page for the progress row; 0 turns the progress row off.
	 */
	private int pageSize;
	/**
	 * Single progress row, inflated once and reused for every placeholder position.
	 */
	private View progressView;
	/**
	 * True only while buildRowView runs; listeners test it through isBinding.
	 */
	private boolean binding;
	/**
	 * One watcher shared by all bound EditTexts, created lazily by bindEditText.
	 */
	private TextWatcher textWatcher;

	// endregion Attributes

	public BaseDataAdapter(Context context, int resource, ClientDataSet dataSet) {
		this(context, resource, 0, dataSet, null);
	}

	public BaseDataAdapter(Context context, int resource, ClientDataSet dataSet, String[] fieldTags) {
		this(context, resource, 0, dataSet, fieldTags);
	}

	public BaseDataAdapter(Context context, int resource, int dropDownResource, ClientDataSet dataSet, String[] fieldNames) {
		super(context, resource, dropDownResource);
		this.context = context;
		this.dataSet = dataSet;
		this.layoutResId = resource;
		this.altLayoutResId = dropDownResource;
		this.inflater = LayoutInflater.from(context);
		// The adapter registers on the dataset here, so dataset changes refresh the list from
		// construction onward.
		this.dataSet.addListener(createDataSetListener());

		// A null fieldNames becomes an empty array, so the loops over fieldTags need no null
		// check.
		this.fieldTags = fieldNames == null ? new String[0] : fieldNames;
	}

	/**
	 * Data changes redraw the list, and mode changes call the onDataChanged hook and redraw on
	 * INSERT or DELETE. A single field change updates only that field's visible widget.
	 */
	private ModelListener createDataSetListener() {
		return new ModelListener() {
			@Override
			public void onDataChanged(ClientDataSet model) {
				super.onDataChanged(model);
				BaseDataAdapter.this.notifyDataSetChanged ();
			}

			@Override
			public void onModeChanged(ClientDataSet model) {
				super.onModeChanged(model);

				BaseDataAdapter.this.onDataChanged();

				ClientDataSet.EditState state = model.getState();
				if (state == ClientDataSet.EditState.INSERT || state == ClientDataSet.EditState.DELETE) {
					BaseDataAdapter.this.notifyDataSetChanged ();
				}
			}

			@Override
			public void onFieldChanged(ClientDataSet model, String oldvalue, String fieldName) {
				super.onFieldChanged(model, oldvalue, fieldName);
				// Displays the new value to user
				if (!(viewGroup instanceof AdapterView)) {
					return;
				}
				AdapterView listView = (AdapterView) viewGroup;
				// The changed field belongs to the current row, whose child view is found by
				// subtracting the first visible position: row 12 with first visible 10 is child 2.
				// An off-screen row gives null and is skipped.
				int position = dataSet.getRowIndex();
				View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (itemView == null) {
					return;
				}

				// ViewTags returns the widget recorded for this field when the row was wired.
				View taggedByKey = ViewTags.getTaggedByKey(itemView, fieldName);
				if (taggedByKey instanceof CompoundButton) {
					((CompoundButton) taggedByKey).setChecked(model.getField(fieldName).asBoolean());
				} else if (taggedByKey instanceof TextView) {
					String newText = getFieldText(model.getCurrentRow(), fieldName);
					((TextView) taggedByKey).setText(newText);
				}
			}
		};
	}

	@Override
	public ClientDataSet getModel() {
		return this.dataSet;
	}

	/**
	 * Returns false, so EditText, spinner and check widgets get the dataset-writing handlers only
	 * when a subclass returns true here.
	 */
	protected boolean shouldWireWidget (View widget, View rowView, String fieldName)
	{
		return false;
	}

	/** Gets a layout item for a particular record, supposed to be overriden in inheriting classes */
	protected int getLayoutId(Record prRec, int position) {
		// The position passed in is already mapped through mapPosition.
		return this.layoutResId;
	}

	@Override
	public void clear() {
		// Rows come from the dataset, so clearing empties it and redraws the list.
		this.dataSet.clear();
		this.notifyDataSetChanged ();
	}

	/** Decorates the view with stub views */
	protected View decorateRow (View rowRes, Record prRec, int intPos) {
		return rowRes;
	}

	/** Called once after the widgets of a new row are wired */
	protected void onRowBound (View rowRes) {
	}

	/** Called for every autotagged widget in the view */
	protected void onWidgetBound(View widget, View rowView, String fieldName) {
	}

	@Override
	protected void finalize() throws Throwable {
		this.context = null;
		super.finalize();
	}

	@Override
	public int getCount() {
		// An empty dataset reports 0 rows without calling getRowCount.
		return this.dataSet.isEmpty() ? 0 : dataSet.getRowCount();
	}

	/** Gets the view for the item, overriding this may be needed if a custom adadapter is needed */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return this.buildRowView(position, convertView, parent, true);
	}

	@Override
	public Object getItem(int position) {
		// Returns the dataset itself, positioned on the row, rather than a Record; a failed goTo
		// gives null. Listeners call this for its cursor move.
		if (dataSet.isEmpty()) {
			return null;
		}
		boolean ok = this.dataSet.goTo(position);
		return ok ? dataSet : null;
	}

	@Override
	public long getItemId(int intPos) {
		// Ids are the record's hashCode, or -1 outside 0..size-1 or for an empty dataset; the
		// position is used as given.
		return intPos < 0 || intPos >= dataSet.size() ? -1
				: this.dataSet.isEmpty() ? -1 : dataSet.getRecord(intPos).hashCode();
	}

	@Override
	public View getView(int intPos, View convertView, ViewGroup viewGroup) {
		return this.buildRowView(intPos, convertView, viewGroup, false);
	}

	/**
	 * Clearing focus fires the EditText's focus-loss handler, which commits its text; the
	 * reference is dropped whether or not a view was focused.
	 */
	public void clearFocusedWidget() {
		if (focusedView != null) {
			if (focusedView.hasFocus()) {
				focusedView.clearFocus();
			}
			KeyboardUtils.hideKeyboard(context, focusedView);
		}
		focusedView = null;
	}

	/** Builds a row's view with all the taggued views */
	protected View buildRowView(int intPos, View convertView, ViewGroup viewGroup, boolean isDropDown)
	{
		View rowRes = convertView;

		// Raised before any widget is touched and lowered just before returning, so listeners
		// ignore every change made while filling.
		this.binding = true;
		this.viewGroup = viewGroup;

		boolean wireWidgets;

		// Record lookup, layout choice and page checks use the mapped position, while the row's
		// position tag keeps the adapter position.
		int mappedPos = mapPosition(intPos);
		Record cdsRow = this.dataSet.getRow(mappedPos);
		int layoutId = resolveLayoutId(intPos, cdsRow, this.layoutResId, this.altLayoutResId, isDropDown);

		// the layout id of a row is kept in its tag, to know whether it can be recycled
		if (convertView == null || !convertView.getTag(33554433).equals(layoutId)) 
		{
			rowRes = this.inflater.inflate(layoutId, viewGroup, false);
			rowRes.setTag(33554433, layoutId);
			// Only freshly inflated rows are wired, and each is decorated once here.
			wireWidgets = true;
			this.decorateRow(rowRes, cdsRow, mappedPos);
		} 
		else 
		{
			// A reused row with the same layout keeps the listeners and tagged widgets it got when
			// inflated.
			wireWidgets = false;
		}

		if (wireWidgets) 
		{
			// One listener of each kind serves every widget of the row; each reads the row's
			// position tag at event time, so it stays correct after reuse.
			RowFocusListener focusListener = new RowFocusListener(rowRes);
			RowClickListener clickListener = new RowClickListener(rowRes);
			RowCheckListener checkListener = new RowCheckListener(rowRes);

			for (FieldDef fieldDef : dataSet.fieldDefs) {
				// Only editable fields are looked up, both here and in the fill pass.
				if (!fieldDef.isEditable()) {
					continue;
				}
				// Widgets are found by a view tag equal to the field name and recorded with
				// ViewTags, so the fill pass and the dataset listener need no new search.
				View widget = rowRes.findViewWithTag(fieldDef.name);
				if (widget != null) {
					ViewTags.setTaggedByKey(rowRes, widget, fieldDef.name);
					// Widgets of exactly TextView or DisplayTextView only display values and get no
					// listeners; subclasses such as EditText do.
					if (!widget.getClass().equals(TextView.class) && !widget.getClass().equals(DisplayTextView.class)) {
						// AdapterViews get no focus or click listener; they are handled through
						// item selection.
						if (!(widget instanceof AdapterView)) {
							widget.setOnFocusChangeListener(focusListener);
							widget.setOnClickListener(clickListener);
						}
						if (widget instanceof CompoundButton) {
							((CompoundButton) widget).setOnCheckedChangeListener(checkListener);
						}
					}
					this.onWidgetBound(widget, rowRes, fieldDef.name);
					// The generic listeners are set first, so bindEditText or bindCheckBox
					// replaces the focus or checked listener with one that writes to the dataset.
					if (this.shouldWireWidget(widget, rowRes, fieldDef.name)) {
						if (widget instanceof EditText) {
							this.bindEditText((EditText) widget, rowRes, fieldDef.name);
						} else if (widget instanceof AdapterView) {
							this.bindSpinner((AdapterView) widget, rowRes, fieldDef.name);
						} else if (widget instanceof CompoundButton) {
							this.bindCheckBox((CompoundButton) widget, rowRes, fieldDef.name);
						}
					}
				}
			} // endfor

			// Extra tags get the same listener wiring but no two-way binding.
			for (String fieldTag : fieldTags) {
				View widget = rowRes.findViewWithTag(fieldTag);
				if (widget != null) {
					ViewTags.setTaggedByKey(rowRes, widget, fieldTag);
					if (!widget.getClass().equals(TextView.class) && !widget.getClass().equals(DisplayTextView.class)) {
						if (!(widget instanceof AdapterView)) {
							widget.setOnFocusChangeListener(focusListener);
							widget.setOnClickListener(clickListener);
						}
						if (widget instanceof CompoundButton) {
							((CompoundButton) widget).setOnCheckedChangeListener(checkListener);
						}
					}
					this.onWidgetBound(widget, rowRes, fieldTag);
				}
			}

			this.onRowBound(rowRes);

			// Rows with a click listener, or from Android R on a long-click listener, get the
			// theme's selectable background so touches show feedback.
			if (rowRes.hasOnClickListeners() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && rowRes.hasOnLongClickListeners()) {
				final TypedValue value = new TypedValue();
				this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
				rowRes.setBackgroundResource(value.resourceId);
			}
		} // endif wiring widgets

		// Set on every call, reused row or not, because listeners read it to move the dataset
		// cursor.
		rowRes.setTag(R.id.rowPosition, Integer.valueOf(intPos));

		if (this.fillViews) 
		{
			// A missing record at a page boundary is shown as the progress row. With pageSize 20,
			// position 40 without a record shows progress, while position 41 without a record only
			// logs a warning.
			if (this.pageSize != 0 && mappedPos % this.pageSize == 0 && cdsRow == null) 
			{
				this.onProgressShown(rowRes, mappedPos);
				if (this.progressView == null) 
				{
					this.progressView = this.inflater.inflate(this.progressLayoutId, viewGroup, false);
				}
				// The shared progress view is returned in place of the row view.
				rowRes = this.progressView;
				ProgressBar progress = (ProgressBar) rowRes.findViewWithTag("PROGRESS");
				progress.setVisibility(View.VISIBLE);
			} 
			else if (cdsRow != null) {
				for (FieldDef fieldDef : dataSet.fieldDefs) {
					if (!fieldDef.isEditable()) {
						continue;
					}
					// The fill uses the widgets recorded at wiring time, so a reused row is filled
					// without new lookups.
					View widget = ViewTags.getTaggedByKey(rowRes, fieldDef.name);

					if (widget != null) {
						// CompoundButton is tested before TextView because it is a TextView
						// subclass; reversing the order would give check boxes text instead of a
						// checked state.
						if (widget instanceof CompoundButton) {
							((CompoundButton) widget).setChecked(cdsRow.getField(fieldDef.name).asBoolean());
						}
						else if (widget instanceof TextView) {
							String itemText = getFieldText(cdsRow, fieldDef.name);
							TextView tv = (TextView) widget;
							// Text is set only when it differs, so an unchanged EditText is not
							// reset.
							if (!tv.getText().toString().equals(itemText)) {
								tv.setText(itemText);
							}
						}
						else if (widget instanceof ImageView)
						{
							DataField field = cdsRow.getField (fieldDef.name);
							ImageView imageView = (ImageView) widget;
							// An integer field is loaded by Glide as a resource id. Any other type
							// is read as a URL string, and an empty string clears the image.
							if (field.getDefinition().type == FieldDef.FieldType.dtfInteger)
							{
								Glide.with (context)
										.load (field.getInt())
										.into (imageView);
							}
							else
							{
								String url = field.getDisplayText();
								if (url.isEmpty())
								{
									Glide.with(context)
											.clear(imageView);
								} else
								{
									Glide.with(context)
											.load(url)
											.apply (new RequestOptions().placeholder (this.placeholderResId))
											.error(R.drawable.imageError)
											.fallback(R.drawable.imageFallback)
											.into(imageView);
								}
							}
						}
						// bindWidget runs after the built-in fill, so a subclass can change what
						// was just set; the spinner selection is applied after it.
						bindWidget(widget, rowRes, fieldDef.name, cdsRow, mappedPos);
						if (widget instanceof AdapterView) {
							// The selection is found by matching display text, scanning from the
							// last choice down. With duplicate texts the highest index wins, and
							// no match gives -1.
							String itemVal = cdsRow.getField(fieldDef.name).getDisplayText();
							AdapterView combo = (AdapterView) widget;
							int intIdx = -1;
							Adapter spinnerAdapter = combo.getAdapter();
							if (spinnerAdapter instanceof ModelProvider) {
								ClientDataSet cdsChoices = ((ModelProvider) spinnerAdapter).getModel();
								int len = cdsChoices.isEmpty() ? 0 : cdsChoices.getRowCount();
								while (--len >= 0)
								{
									Record choice = cdsChoices.getRow(len);
									String choiceText = choice == null ? null : choice.getField(fieldDef.name).getDisplayText();
									if (choiceText != null && choiceText.equals(itemVal)) {
										intIdx = len;
										break;
									}
								} // endwhile
							} else if (spinnerAdapter instanceof ArrayAdapter) {
								int len = spinnerAdapter.getCount();
								while (--len >= 0)
								{
									Object item = spinnerAdapter.getItem(len);
									if (item.toString().equals(itemVal)) {
										intIdx = len;
										break;
									}
								} // endwhile
							} 

							// setSelection is called only when the index differs from the current
							// selection.
							if (intIdx != combo.getSelectedItemPosition()) {
								combo.setSelection(intIdx);
							}
						} // endif widget instanceof AdapterView
					} // endif widget exists
				} // endfor


				for (String fieldTag : fieldTags) {

					View widget = ViewTags.getTaggedByKey (rowRes, fieldTag);
					if (widget != null) {
						this.bindWidget(widget, rowRes, fieldTag, cdsRow, mappedPos);
					}
				} // endfor

			}
			// endif view has tag and row exists
			else {
				// Reached when a position has no record and is not a progress position.
				AppUtils.logWarning("ERROR ListAdapterAncestor_ClientDataSet", "getAdapterView: lRowCDS est null");
			}
		}

		this.binding = false;

		return rowRes;
	}

	/**
	 * Drop-down rows use the drop-down layout when one was given; otherwise a present record lets
	 * getLayoutId choose, and a missing record uses the main layout.
	 */
	protected int resolveLayoutId(int intPos, Record cdsRow, int layoutResId, int itemLayoutResId, boolean isDropDown) {
		if (isDropDown && itemLayoutResId != 0) {
			return itemLayoutResId;
		}

		return cdsRow != null ? this.getLayoutId(cdsRow, mapPosition(intPos)) : this.layoutResId;

	}

	/** Maps dataset's recordset position to adapter's position, identity by default */
	public int mapPosition(int intPos) {
		return intPos;
	}

	@Override
	public void notifyDataSetChanged () {
		super.notifyDataSetChanged ();
	}

	public boolean isBinding() {
		return binding;
	}

	/** Called when the dataset's mode changes */
	protected void onDataChanged() {
	}

	/** Called before the progress view is shown on dataview */
	protected void onProgressShown (View rowView, int position) {
	}

	/** Gets the appropriate field text value for this field, overridable method */
	protected String getFieldText(Record cdsRec, String fieldName) {
		// Both display and change detection use this text, so an override also changes what counts
		// as an edit.
		return cdsRec.getField(fieldName).getDisplayText();
	}

	/** Called when the field's view changes, view can be a row view */
	protected void onFieldChanged (View widget, View rowView, String fieldName, String newText, String oldText)
	{
	}

	/** Checks that a value change is allowed */
	protected boolean confirmChange(View widget, View rowView, String fieldName, String newText, String oldText) {
		// The default accepts every change; returning false leaves the dataset untouched.
		return true;
	}

	protected void bindSpinner(AdapterView adapterView, View rowView, String fieldName) {
		AdapterView<?> comboBox = adapterView;
		// The listener is tied to the row view, not a record, so a reused row writes to whichever
		// record its position tag names.
		comboBox.setOnItemSelectedListener(new SpinnerSelectionHandler(rowView, fieldName));
	}

	protected void bindCheckBox(CompoundButton button, View rowView, String fieldName) {
		button.setOnCheckedChangeListener(new CheckBoxCheckedHandler(rowView, fieldName));
	}

	protected void bindEditText(EditText widget, View rowView, String fieldName) {
		// Replaces the generic row focus listener with one that commits on focus loss.
		widget.setOnFocusChangeListener(new EditTextFocusHandler(rowView, widget, fieldName));
		if (this.textWatcher == null) {
			this.textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Typing outside binding puts the dataset into edit mode at once, before the
					// text is committed on focus loss.
					if (!isBinding() && dataSet.getState() == ClientDataSet.EditState.BROWSE) {
						dataSet.edit();
					}
				}

			};
		}
		// marks an EditText that already has the shared text watcher
		if (widget.getTag(33554432) == null) {
			// The tag keeps the shared watcher from being added twice to the same EditText.
			widget.addTextChangedListener(this.textWatcher);
			widget.setTag(33554432, Boolean.TRUE);
		}
	}

	/**
	 * Called for every field widget and extra-tag widget on each fill, with the record at the
	 * mapped position.
	 */
	protected abstract void bindWidget(View widget, View row, String tag, Record record, int position);
}
