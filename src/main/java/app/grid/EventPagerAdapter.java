/*
 * Pages through the rows of one data set, with one GalleryItemFragment per row. Fragments are
 * cached by position, so each position's fragment is created once and then reused. refresh rebinds
 * the pages and reloads the image of the fragment at the data set's current row.
 */
package app.grid;

import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import app.culture.search.GalleryItemFragment;

import dataset.ClientDataSet;

public class EventPagerAdapter extends FragmentPagerAdapter {
    private final SparseArray fragments;
    private ClientDataSet line;

    public EventPagerAdapter(AppCompatActivity context, ClientDataSet line) {
        super(context.getSupportFragmentManager());
        this.line = line;
        this.fragments = new SparseArray();
    }

    @Override
    public int getCount() {
        return line.getRowCount();
    }

    @Override
    public Fragment getItem(int position) {
        GalleryItemFragment p;
        // A missing entry means this position has not been requested yet.
        if (fragments.get(position) == null) {
            p = GalleryItemFragment.newInstance(line, position);
            fragments.put(position, p);
        } else {
            p = (GalleryItemFragment) fragments.get(position);
        }
        return p;
    }

    public void refresh() {
        notifyDataSetChanged();
        // Only a fragment already created for the current row index is reloaded.
        if (fragments.get(line.getRowIndex()) != null)
            ((GalleryItemFragment) fragments.get(line.getRowIndex())).loadImage();
    }
}
