/*
 * Binds rows of an image grid, each showing a picture from IMAPATH and a comment icon. When
 * widgets are bound it attaches ImagePathClick to the picture and CommentImageClick to the icon.
 * On each row bind it shows the icon only for a non-empty STOCOMMENT and loads the picture with
 * Glide.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.binding.BaseDataAdapter;
import app.dialog.ImageViewerDialog;
import app.stock.StockMovementStore;

import com.bumptech.glide.Glide;

import fr.ralrevex.android.hm1.R;

import dataset.ClientDataSet;
import dataset.Record;

public class ImageRow extends BaseDataAdapter {

    /**
     * Null until the first ImagePathClick under an Act_FragContainer host creates it; it is then
     * kept and reused.
     */
    ImageViewerDialog imageDialog;
    StockMovementStore lotSource;

    public ImageRow(Context context, int layoutResourceId,
                           ClientDataSet clientDataSet, String[] viewsName, StockMovementStore lotSource) {

        super(context, layoutResourceId, clientDataSet, viewsName);
        this.lotSource = lotSource;
    }


    @Override
    protected void onWidgetBound(View view, View verticalLayout, String tagName) {

        // IMA PATH
        if (view instanceof ImageView) {

            ImageView imageView = (ImageView) view;

            switch (tagName) {
                case "IMAPATH":
                    imageView.setOnClickListener(new ImagePathClick(this, verticalLayout));
                    break;
            }
        }

        // COMMENT IMAGE
        if ((view instanceof ImageView) && "IM_COMMENT".equals(tagName)) {
            ImageView imageView = (ImageView) view;
            imageView.setOnClickListener(new CommentImageClick(this, verticalLayout));
        }
    }

    @Override
    protected void bindWidget(View view, View verticalLayout, String tagName, Record model, int position) {

        if (view instanceof ImageView && !"IMAPATH".equals(tagName)) {
            ImageView imageView = (ImageView) view;

            switch (tagName) {

                case "IM_COMMENT":
                    // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
                    // comments keep the same layout.
                    imageView.setVisibility(!model.getField("STOCOMMENT").asString().isEmpty()
                            ? View.VISIBLE
                            : View.INVISIBLE);
                    break;
            }
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            if ("IMAPATH".equals(tagName)) {
                // An empty path disables the view, so its click handler does not fire.
                imageView.setEnabled(!model.getField("IMAPATH").asString().isEmpty());
            }

            // The application context is used so the load is not tied to one activity; the
            // placeholder shows while loading and the error image on failure.
            Glide.with(context.getApplicationContext())
                    .load(model.getField("IMAPATH").asString())
                    .error(R.drawable.image_not_found)
                    .placeholder(R.drawable.no_image)
                    .into(imageView);
        }
    }
}
