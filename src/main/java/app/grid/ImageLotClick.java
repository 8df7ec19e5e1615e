/*
 * Sends the user from a stock edit row to the lot-image screen. After checking that the click is
 * allowed, it dispatches on the hosting activity: three hosts set an image exit mode and open the
 * images, the Act_SuiviControle host sets an exit reason and exits, and any other host ignores the
 * click.
 */
package app.grid;

import android.view.View;

import app.binding.RecordListAdapter;

import fr.ralrevex.android.hm1.Act_Counting;
import fr.ralrevex.android.hm1.Act_Out;
import fr.ralrevex.android.hm1.Act_SuiviControle;
import fr.ralrevex.android.hm1.Act_SuiviCultural;

class ImageLotClick extends RecordListAdapter.ClickListener {

    final StockEditRow outer;

    ImageLotClick(StockEditRow outer, View row) {
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onItemClick(View view, View row) {

        int idLotStock = outer.dataSet
                .getField("STOIDLOTSTOCK")
                .asInt();

        // Allowed for any enabled row, or for a disabled row whose lot already has images
        // according to lotChecker, looked up by its STOIDLOTSTOCK id; images can still be viewed
        // when editing is off.
        if (outer.rowEnabled || (!outer.rowEnabled && outer.lotChecker.hasImage(idLotStock))) {

            if (outer.context instanceof Act_Counting) {
                Act_Counting activity = (Act_Counting)outer.context;
                activity.setExitMode(Act_Counting.ExitMode.EXIT_IMAGE_LOT);
                activity.openLotImages();

            } else if (outer.context instanceof Act_Out) {
                Act_Out activity = (Act_Out)outer.context;
                activity.setExitMode(Act_Out.ExitMode.EXIT_IMAGE_LOT);
                activity.openLotImages();

            } else if (outer.context instanceof Act_SuiviCultural) {
                Act_SuiviCultural activity = (Act_SuiviCultural)outer.context;
                activity.setExitMode(Act_SuiviCultural.ExitMode.EXIT_IMAGE_LOT);
                activity.openLotImages();

            } else if (outer.context instanceof Act_SuiviControle) {
                Act_SuiviControle activity = (Act_SuiviControle)outer.context;
                activity.setExitReason(Act_SuiviControle.ExitReason.EXIT_IMAGE_LOT);
                activity.exitActivity();
            }
        }
    }
}
