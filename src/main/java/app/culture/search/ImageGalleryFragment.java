/*
 * Shows a horizontal strip of images from a ClientDataSet passed to newInstance. The dataset lives
 * only in a field, not in the fragment arguments, so onViewCreated makes the adapter only when it
 * is set. refreshGallery and onResume just tell the existing adapter to redraw after the dataset
 * changes.
 */
package app.culture.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.grid.ImageRowAdapter;
import dataset.ClientDataSet;

import fr.ralrevex.android.fwk.graphique.HorizontalListView;
import fr.ralrevex.android.hm1.R;

public class ImageGalleryFragment extends BaseFragment {

    private ImageRowAdapter galleryAdapter;
    private ClientDataSet pictures;

    private HorizontalListView galleryList;

    private void setupGallery() {

        // The adapter reads rows straight from pictures, so changes to that dataset appear after a
        // notify call.
        galleryAdapter = new ImageRowAdapter(context, R.layout.rowlv_img_suivi_cultural , pictures);
        galleryList.setDividerColor(getResources().getColor(R.color.white));
        galleryList.setAdapter(galleryAdapter);

    }

    /**
     * Built through the inherited factory, then given the dataset directly.
     */
    public static Fragment newInstance(Context context, ClientDataSet pictures) {

        ImageGalleryFragment fragment = (ImageGalleryFragment) BaseFragment.newInstance(context, ImageGalleryFragment.class);

        fragment.pictures = pictures;
        return fragment;

    }

    private void bindViews() {

        galleryList = (HorizontalListView)getViewById(R.id.lv_Img_event);

    }

    public void refreshGallery() {

        // Stays null until onViewCreated runs with a dataset, so earlier calls do nothing.
        if (galleryAdapter != null) {

            galleryAdapter.notifyDataSetChanged();

        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_gallery_suivi, container,false);
    }

    @Override
    protected boolean isFullScreen() {return false;}

    @Override
    public void onResume() {

        super.onResume();

        if (galleryAdapter != null) {

            galleryAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
        if (pictures != null) {
            setupGallery();
        }

    }

}
