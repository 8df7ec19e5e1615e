/*
 * Opens the images of a movement's lot when its thumbnail is clicked in the image grid. A click on
 * an image view with no drawable is ignored. Otherwise the MVSLOTSTOCK id goes either to the
 * current EventsEncoursFragment as dialog arguments, under an Act_Base host, or to a viewer dialog
 * filled from the adapter's lot source, under an Act_FragContainer host.
 */
package app.grid;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.culture.search.EventsEncoursFragment;
import app.dialog.ImageViewerDialog;

import fr.ralrevex.android.hm1.Act_Base;
import fr.ralrevex.android.hm1.Act_FragContainer;
import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;
import java.util.Objects;

import app.binding.BaseDataAdapter;

class ImagePathClick extends BaseDataAdapter.RowClickHandler {

    final ImageRow outer;

    ImagePathClick(ImageRow outer, View row) {
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onRowClicked(View view, View row) {

        ImageView imageView = (ImageView) view;

        if (imageView.getDrawable() != null) {

            int idLotMovement = outer.dataSet.getField("MVSLOTSTOCK").asInt();
            Bundle args = new Bundle();
            args.putInt(outer.context.getResources().getString(R.string.Extra_CountingEncours_id), idLotMovement);

            if (outer.context instanceof Act_Base) {
                // Throws if the host has no current fragment, and the cast requires it to be an
                // EventsEncoursFragment.
                EventsEncoursFragment fragment = (EventsEncoursFragment) ((Act_Base) outer.context).getCurrentFragment();
                Objects.requireNonNull(fragment).showDialog(0, args);

            } else if (outer.context instanceof Act_FragContainer) {

                // Created once per adapter and reused on later clicks.
                if (outer.imageDialog == null)
                    outer.imageDialog = new ImageViewerDialog(outer.context, 80, 90);

                ArrayList<String> imagePaths = outer.lotSource.getLotStockImagePaths(idLotMovement);
                outer.imageDialog.setImages(imagePaths, 0);
                outer.imageDialog.show();
            }
        }
    }
}
