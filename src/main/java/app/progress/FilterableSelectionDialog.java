package app.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import app.binding.SearchAdapter;
import ob.SelectionDataSource;
import ui.SupportFragmentBase;
import data.AppConfig;
import app.util.StringUtils;

/**
 * A dialog for searching and selecting a data row.
 */
public class FilterableSelectionDialog extends SupportFragmentBase implements View.OnClickListener {

    private HashMap selected; // keys of the values returned to the listener
    private SelectListener selectListener;
    private DismissListener dismissListener;
    private String sourceKey;
    private String searchHint;
    private String sortKey;
    private String message;
    private int viewType;
    private boolean showConfirm;
    private String query; // initial search query

    /**
     * Focus goes to the initialFocus view; enabling touch-mode focus first lets requestFocus
     * succeed while the user is touching the screen.
     */
    private void requestInitialFocus() {
        final View focusView = getViewById(R.id.initialFocus);

        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
    }

    /**
     * Creates a dialog without a data source value and with a visible confirm button.
     *
     * @param ctx calling Android context
     * @param local flag passed to the base dialog factory
     * @param sourceKey selection data source key
     * @param param keys of the values returned on selection
     * @param viewType select view type
     * @param message message to display for the user
     * @return a filterable selection dialog instance
     */
    public static FilterableSelectionDialog create(Context ctx, boolean local,
                                                   String sourceKey, HashMap param,
                                                   int viewType, String message) {
        // Delegates with no query and with the confirm button shown.
        return createFull(ctx, local, sourceKey, param, viewType, message, null, true);
    }

    /**
     * Full-blown version of create().
     *
     * @param ctx calling Android context
     * @param local flag passed to the base dialog factory
     * @param sourceKey selection data source key
     * @param param keys of the values returned on selection
     * @param viewType select view type
     * @param message message to display for the user
     * @param query value passed to the data source with every search
     * @param showConfirm whether the confirm button is visible
     * @return a filterable selection dialog instance
     */
    public static FilterableSelectionDialog createFull(Context ctx, boolean local,
                                                       String sourceKey, HashMap param,
                                                       int viewType, String message, String query,
                                                       boolean showConfirm) {
        // The base factory builds the instance, and these fields are then set directly on it.
        FilterableSelectionDialog dialog =
          (FilterableSelectionDialog) newInstance(ctx, FilterableSelectionDialog.class, local);

        dialog.sourceKey = sourceKey;
        // The map is kept by reference, and only its keys are read: by the confirm button, by row
        // clicks and by the data source.
        dialog.selected = param;
        dialog.viewType = viewType;
        dialog.message = message;
        // The query argument is stored as searchHint, which is passed to every load call below.
        dialog.searchHint = query;
        dialog.showConfirm = showConfirm;

        return dialog;
    }

    @Override
    protected int[] getDialogSize() {
        return null;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Sets the listener notified when the dialog is destroyed.
     *
     * @param c listener instance
     */
    public void setDismissListener(FilterableSelectionDialog.DismissListener c) {
        dismissListener = c;
    }

    /**
     * Select status listener.
     * Used in order to pass the selected data back to the caller.
     */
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
    public void setSelectListener(FilterableSelectionDialog.SelectListener c) {
        selectListener = c;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Cancel dismisses without notifying selectListener.
        if (id == R.id.cancelButton) {
            dismiss();
            return;
        }
        // Confirm reports the keys without row values, and it dismisses even when no listener is
        // set.
        if (id == R.id.confirmButton) {
            if (selectListener != null) {
                // return every key with an empty value
                HashMap result = new HashMap<>();

                // selected must not be null here; an empty map yields an empty result.
                for (Object entry : selected.entrySet())
                    result.put(((Map.Entry) entry).getKey(), "");

                selectListener.onSelected(result);
            }

            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selectionDialog, container, false);
    }

    @Override
    public void onDestroy() {
        // This runs from onDestroy, before the base class, so it fires whenever the dialog is
        // destroyed and not only after dismiss().
        if (dismissListener != null)
            dismissListener.onDismiss();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GONE removes the button from the layout instead of leaving an empty gap.
        getViewById(R.id.confirmButton).setVisibility(showConfirm ? View.VISIBLE : View.GONE);

        final TextView tv = (TextView) getViewById(R.id.messageText);
        tv.setText(message);

        final SelectionDataSource ds =
          new SelectionDataSource(context, sourceKey, selected);

        // The first load uses the hint and no query, and it runs before the adapter is built from
        // ds.dataSet.
        ds.load(searchHint, null, sortKey);

        // ROW_CLICK is bound like a field so that every row gets a click handler in onWidgetBound.
        final SearchAdapter
          adapter = new SearchAdapter(context, viewType, ds.dataSet,
          new String[]{"ROW_CLICK"}, (SearchView) getViewById(R.id.searchView)) {

            @Override
            protected void onWidgetBound(View view, View widget, String bindTo) {
                super.onWidgetBound(view, widget, bindTo);

                if ("ROW_CLICK".equals(bindTo)) { // clicking a row returns a single selection

                    final Drawable d = view.getBackground();
                    // Alpha 100 of 255 gives about 39% opacity. The row layout must supply a
                    // background, because getBackground() is used without a null check.
                    d.setAlpha(100);

                    view.setOnClickListener(new BaseDataAdapter.RowClickHandler(widget) {
                        @Override
                        public void onRowClicked(View v, View source) {

                            if (selectListener != null) {
                                // return the key values of the selection at this row 'index'
                                final Map values = new HashMap();

                                // Values come from dataSet's current record, so every key of
                                // selected must be a field of the data set.
                                for (Object entry : selected.entrySet()) {
                                    final String fd = (String) ((Map.Entry) entry).getKey();
                                    values.put(fd, dataSet.getField(fd).asString());
                                }

                                selectListener.onSelected(values);
                            }

                            // The dialog dismisses after reporting, and also when no listener is
                            // set.
                            dismiss();
                        }
                    });
                }
            }
        };

        // Every query from the adapter reloads the same data source, keeping the hint and sort
        // key.
        adapter.setQueryListener(query -> ds.load(searchHint, query, sortKey));

        // This runs after the query listener is registered. Only a non-empty query is applied, and
        // it is submitted at once.
        if (!StringUtils.isNullOrEmpty(this.query))
            ((SearchView) getViewById(R.id.searchView)).setQuery(this.query, true);

        adapter.setHighlightColor(AppConfig.getInstance().highlightColor);
        ((ListView) getViewById(R.id.selectionList)).setAdapter(adapter);
        // Focus is requested last, once the list has its adapter.
        requestInitialFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before content is added, so this belongs here and not
        // in onViewCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside closes the dialog without calling selectListener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
