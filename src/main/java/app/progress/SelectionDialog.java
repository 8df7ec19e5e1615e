/*
 * Shows a searchable list from a selection data source and hands the chosen row's key values to a
 * SelectListener. The factory fills the fields, onViewCreated loads the data source with the
 * stored search hint and binds it to a refinable search adapter, and the dialog closes after a row
 * click, the confirm button or the cancel button. The same selected map goes to the data source
 * and the adapter, and its keys name the fields read back, so it must be set and non-null before
 * the view is created.
 */
package app.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import fr.ralrevex.android.hm1.R;
import app.binding.BaseDataAdapter;
import app.binding.RefinableSearchAdapter;
import ob.SelectionDataSource;
import ui.BaseDialogFragment;
import data.AppConfig;

public class SelectionDialog extends BaseDialogFragment implements View.OnClickListener {

    private SelectListener selectListener;
    /**
     * Only the keys of this map are read here, and each key must name a field of the loaded data
     * set, since a row click looks the field up by that name.
     */
    private HashMap selected; // keys of the values returned to the listener
    private String sourceKey;
    /**
     * Holds the query argument of create and is passed as the first argument of the initial load
     * of the data source.
     */
    private String searchHint;
    private String sortKey;
    private String message;
    private int viewType;
    private boolean showConfirm;
    /**
     * Makes the view focusable in touch mode first, because in touch mode requestFocus has no
     * effect on a view that is not; it is called last in onViewCreated so focus ends on this view.
     */
    private void requestInitialFocus() {
        final View focusView = getViewById(R.id.initialFocus);

        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
    }

    /**
     * Builds the instance through the base factory and copies the arguments into fields read later
     * in onViewCreated; query is stored as searchHint, and sortKey is not set here, so it stays
     * null for the initial load.
     */
    public static SelectionDialog create(Context ctx, boolean local,
                                         String sourceKey, HashMap param,
                                         int viewType, String message,
                                         String query, boolean showConfirm) {
        SelectionDialog dialog =
          (SelectionDialog) newInstance(ctx, SelectionDialog.class, local);

        dialog.sourceKey = sourceKey;
        dialog.selected = param;
        dialog.viewType = viewType;
        dialog.message = message;
        dialog.searchHint = query;
        dialog.showConfirm = showConfirm;

        return dialog;
    }

    @Override
    protected int[] getDialogSize() {
        return null;
    }

    @Override
    protected boolean hasOptionsMenu() {
        return false;
    }
    public interface SelectListener {
        /**
         * Called with the selected values.
         *
         * @param selected selected row field values
         */
        void onSelected(Map selected);
    }

    /**
     * Sets the listener receiving the selected values.
     *
     * @param c listener instance
     */
    public void setSelectListener(SelectListener c) {
        selectListener = c;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.cancelButton) {
            dismiss();
            return;
        }
        if (id == R.id.confirmButton) {
            if (selectListener != null) {
                // return every key with an empty value
                HashMap result = new HashMap<>();

                // Each key of selected maps to an empty string, e.g. keys {CODE, NAME} give
                // {CODE="", NAME=""}; with a null selected map this loop would throw.
                for (Object entry : selected.entrySet())
                    result.put(((Map.Entry) entry).getKey(), "");

                selectListener.onSelected(result);
            }

            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature must be requested before content is attached to the window, which
        // happens later when the view is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selectionDialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewById(R.id.confirmButton).setVisibility(showConfirm ? View.VISIBLE : View.GONE);

        final TextView tv = (TextView) getViewById(R.id.messageText);
        tv.setText(message);

        final SelectionDataSource ds =
          new SelectionDataSource(context, sourceKey, selected);

        // Initial load: search hint, a null refining query, and the sort key.
        ds.load(searchHint, null, sortKey);

        // ROW_CLICK is the only bound widget name, and the override below reacts to that name
        // alone.
        final RefinableSearchAdapter
          adapter = new RefinableSearchAdapter(context, viewType, ds.dataSet,
          new String[]{"ROW_CLICK"}, (SearchView) getViewById(R.id.searchView), selected) {

            @Override
            protected void onWidgetBound(View view, View widget, String bindTo) {
                super.onWidgetBound(view, widget, bindTo);

                if ("ROW_CLICK".equals(bindTo)) { // clicking a row returns a single selection

                    final Drawable d = view.getBackground();
                    // Alpha runs from 0 to 255, so 100 draws the row background at about 39%
                    // opacity; the row layout must supply a background or getBackground returns
                    // null.
                    d.setAlpha(100);

                    view.setOnClickListener(new BaseDataAdapter.RowClickHandler(widget) {
                        @Override
                        public void onRowClicked(View v, View source) {

                            if (selectListener != null) {
                                // return the key values of the selection at this row 'index'
                                final Map values = new HashMap();

                                for (Object entry : selected.entrySet()) {
                                    final String fd = (String) ((Map.Entry) entry).getKey();
                                    // Reads each key field from the adapter's data set as a
                                    // string, so a map with key CODE yields CODE mapped to that
                                    // field's value.
                                    values.put(fd, dataSet.getField(fd).asString());
                                }

                                selectListener.onSelected(values);
                            }

                            // The dialog closes after a row click even when no listener is set.
                            dismiss();
                        }
                    });
                }
            }
        };

        adapter.setHighlightColor(AppConfig.getInstance().highlightColor);
        ((ListView) getViewById(R.id.selectionList)).setAdapter(adapter);
        requestInitialFocus();
    }

}
