/*
 * Lists records whose IMAPATH field holds an image location, loading each into its row's ImageView
 * with Glide and attaching an ImageClickListener that opens the full image.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fr.ralrevex.android.hm1.R;

import app.binding.SimpleDataAdapter;

import dataset.ClientDataSet;
import dataset.Record;

public class ImageRowAdapter extends SimpleDataAdapter {

    public ImageRowAdapter(Context context, int rowLayout, ClientDataSet cds) {
        super(context, rowLayout, cds);
    }

    @Override
    protected void onWidgetBound(View widget, final View row, String fieldName) {

        if (widget instanceof ImageView) {
            ImageView imgv = (ImageView) widget;
            if ("IMAPATH".equals(fieldName)) {
                // Glide is tied to the application context, so loads follow the application's
                // lifetime rather than one screen's; the camera icon shows while loading and the
                // not-found image on failure.
                Glide.with(context.getApplicationContext())
                        .load(dataSet.getField("IMAPATH").getAsString())
                        .error(R.drawable.image_not_found)
                        .placeholder(R.drawable.ic_camera)
                        .into(imgv);

                imgv.setOnClickListener(new ImageClickListener(this, row));
            }
        }
    }

    /**
     * Left empty without calling super, so the base per-record binding never runs and rows get
     * their content only from onWidgetBound.
     */
    @Override
    protected void bindWidget(View widget, View row, String fieldName, Record record, int position) {

    }

}
