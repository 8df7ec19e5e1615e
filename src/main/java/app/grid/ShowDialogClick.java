/*
 * Opens the host activity's dialog with id 1 when a stock edit row's comment text is clicked;
 * StockEditRow attaches this only to STOCOMMENT on enabled rows. Each branch uses the legacy
 * Activity.showDialog(int), so what appears depends on how that host builds dialog 1.
 */
package app.grid;

import android.app.Activity;
import android.view.View;

import app.binding.RecordListAdapter;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_SuiviControle;
import fr.ralrevex.android.hm1.Act_SuiviCultural;

import java.util.Objects;

class ShowDialogClick extends RecordListAdapter.ClickListener {

    final StockEditRow outer;

    ShowDialogClick(StockEditRow outer, View row) {
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onItemClick(View view, View row) {

        // Hosts other than these four ignore the click.
        if (outer.context instanceof Act_Counting) {
            Activity activity = (Act_Counting)outer.context;
            // Managed dialogs are built on first show through the host's onCreateDialog and reused
            // after that.
            Objects.requireNonNull(activity).showDialog(1);

        } else if (outer.context instanceof Act_Out) {
            Activity activity = (Act_Out)outer.context;
            Objects.requireNonNull(activity).showDialog(1);

        } else if (outer.context instanceof Act_SuiviCultural) {
            Activity activity = (Act_SuiviCultural)outer.context;
            Objects.requireNonNull(activity).showDialog(1);

        } else if (outer.context instanceof Act_SuiviControle) {
            Activity activity = (Act_SuiviControle)outer.context;
            Objects.requireNonNull(activity).showDialog(1);
        }
    }
}
