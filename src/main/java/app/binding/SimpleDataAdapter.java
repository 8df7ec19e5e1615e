/*
 * Gives BaseDataAdapter an empty bindWidget, so rows are filled only by the built-in field
 * binding; the constructors pass the row layout through unchanged.
 */
package app.binding;

import android.content.Context;
import android.view.View;

import dataset.ClientDataSet;
import dataset.Record;

public abstract class SimpleDataAdapter extends BaseDataAdapter {
	public SimpleDataAdapter(Context context, int layoutResId, ClientDataSet dataSet) {
		super(context, layoutResId, dataSet);
	}

	public SimpleDataAdapter(Context context, int layoutResId, ClientDataSet dataSet, String[] fieldTags) {
		super(context, layoutResId, dataSet, fieldTags);
	}

	@Override
	protected void bindWidget(View widget, View row, String tag, Record record, int position) {
	}
}
