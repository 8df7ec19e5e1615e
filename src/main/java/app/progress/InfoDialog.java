/*
 * Shows the details of one ImageFile in a dialog: two date texts, the path, a line with size,
 * dimensions and MIME type, the coordinates and, optionally, a caller-supplied fragment hosted as
 * a child fragment inside a map area. Callers hand over the fragment and file through setContent
 * before the view is created. onCreateView can fall back to the last inflated view. onViewCreated
 * then fills the widgets from the file, or closes the dialog when no file was given.
 */
package app.progress;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.ralrevex.android.hm1.R;
import ui.SupportFragmentBase;
import app.util.ImageFile;

public class InfoDialog extends SupportFragmentBase {
    private Fragment contentFragment;
    private ImageFile info;
    private static InfoDialog instance;
    private View cachedView;


    public InfoDialog() {
    }

    /**
     * Returns the static instance when one is set, otherwise a new dialog that is not stored
     * there.
     */
    public static InfoDialog getInstance() {
        return instance == null ? new InfoDialog() : instance;
    }

    @Override
    protected int[] getDialogSize() {
        return new int[]{};
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Must run before onViewCreated: a null info makes the dialog close itself, and a null
     * fragment keeps the map area hidden.
     */
    public void setContent(Fragment fragment, ImageFile info) {
        this.contentFragment = fragment;
        this.info = info;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cached view is detached from its old parent first, because Android refuses to add a
        // view that still has a parent, and this view may be returned again if the inflation below
        // fails.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }
        try {
            cachedView = inflater.inflate(R.layout.infoDialog, container, false);
        } catch (InflateException e) {
            // the previously inflated view is returned
        }
        return cachedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog that the system recreates has no picture to show.
        if (info == null) {
            dismissAllowingStateLoss();
            return;
        }
        TextView coordinatesView = (TextView) getViewById(R.id.coordinates);
        TextView lastModifiedView = (TextView) getViewById(R.id.lastModified);
        TextView lastModifiedTextView = (TextView) getViewById(R.id.lastModifiedText);
        TextView pathView = (TextView) getViewById(R.id.path);
        TextView detailsView = (TextView) getViewById(R.id.details);
        LinearLayout mapContainer = (LinearLayout) getViewById(R.id.mapContainer);

        // Both coordinates must differ from -1 for the map to show; latitude 48.85 with longitude
        // -1 hides the map, yet the coordinates line below still prints both values.
        if (contentFragment != null
                && info.getLatitude() != -1
                && info.getLongitude() != -1) {
            mapContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragmentContainer, contentFragment);
            ft.commit();
        } else {
            mapContainer.setVisibility(View.GONE);
        }
        lastModifiedView.setText(info.getLastModified());
        lastModifiedTextView.setText(info.getLastModifiedText());
        pathView.setText(info.getPath());
        // Size text, dimensions and MIME type are joined with two spaces between each.
        detailsView.setText(info.getSizeText() + "  " + info.getDimensions() + "  " + info.getMimeType());
        coordinatesView.setText(info.getLatitude() + " , "
                + info.getLongitude());
        getDialog().setTitle(info.getName());
    }
}
