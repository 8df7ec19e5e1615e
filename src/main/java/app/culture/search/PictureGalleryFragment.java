/*
 * Shows images of a ClientDataSet in a horizontal strip, with a count label and an add button.
 * newInstance stores the dataset in a field. onViewCreated binds the views, builds the adapter
 * only when the dataset exists, wires the add button and shows the row count. The add button hands
 * control back to the host with the EXIT_NEW_PICTURE exit mode. refreshGallery and updateCount let
 * the host redraw after the dataset changes.
 */
package app.culture.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.grid.ImageRowAdapter;
import dataset.ClientDataSet;

import fr.ralrevex.android.fwk.graphique.HorizontalListView;
import fr.ralrevex.android.hm1.Act_SuiviCultural;
import fr.ralrevex.android.hm1.Act_SuiviCultural_Mobile;
import fr.ralrevex.android.hm1.R;

public class PictureGalleryFragment extends BaseFragment {

    private HorizontalListView galleryList;
    private ImageRowAdapter galleryAdapter;
    private ClientDataSet pictures;

    private TextView countView;
    private ImageView addButton;

    private void bindViews() {

        galleryList = (HorizontalListView)getViewById(R.id.lv_Img_event);
        countView = (TextView)getViewById(R.id.Tv_NbrImages);
        addButton = (ImageView)getViewById(R.id.Add_Img_Suivi);

    }

    private void setupAddButton() {

        final PictureGalleryFragment fragment = this;

        // Only a host that is an Act_SuiviCultural_Mobile reacts. It is used as an
        // Act_SuiviCultural, and its exit mode is set before handleExit so the mode is in place
        // when the exit runs. Under any other host a click does nothing.
        addButton.setOnClickListener(
            view -> {

                if (fragment.context instanceof Act_SuiviCultural_Mobile) {

                    Act_SuiviCultural cultural = ((Act_SuiviCultural_Mobile)fragment.context);

                    cultural.setExitMode(Act_SuiviCultural.ExitMode.EXIT_NEW_PICTURE);
                    cultural.handleExit();

                }

            }
        );

    }

    private void setupAdapter() {

        galleryAdapter = new ImageRowAdapter(context, R.layout.rowlv_img_suivi_cultural , pictures);
        galleryList.setDividerColor(getResources().getColor(R.color.white));
        galleryList.setAdapter(galleryAdapter);

    }

    public static Fragment newInstance(Context context, ClientDataSet pictures) {

        PictureGalleryFragment fragment = (PictureGalleryFragment) BaseFragment.newInstance(context, PictureGalleryFragment.class);

        fragment.pictures = pictures;
        return fragment;

    }

    public void refreshGallery() {

        // Stays null until onViewCreated runs with a dataset.
        if (galleryAdapter != null) {

            galleryAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Writes the count in brackets, so 3 gives "[3]"; countView must be bound, so call this only
     * after onViewCreated.
     */
    public void updateCount(int count) {

        countView.setText("[" + count + "]");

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
            setupAdapter();
        }
        setupAddButton();

        // A missing dataset shows "[0]".
        updateCount(pictures != null ? pictures.getRowCount() : 0);

    }

}
