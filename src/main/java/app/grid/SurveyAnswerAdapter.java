/*
 * Shows a list of items as rows with a label and a delete icon; tapping the icon removes that item
 * from the backing list and refreshes the view. Row views are reused, and their child views are
 * cached in a ViewHolder kept in the view's tag.
 */
package app.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.ralrevex.android.hm1.R;

import java.util.ArrayList;

public class SurveyAnswerAdapter extends ArrayAdapter {

    /**
     * The same list handed to the ArrayAdapter constructor, so removing from it changes what the
     * adapter shows.
     */
    private final ArrayList items;

    public SurveyAnswerAdapter(Context context, ArrayList l) {
        // Resource 0 is passed because getView inflates rowlv_list_sondage itself.
        super(context, 0, l);
        items = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder wrapper;

        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.rowlv_list_sondage, parent, false);
        }

        // A reused view already carries its holder; a new view gets its children looked up once
        // and stored.
        wrapper = (ViewHolder)view.getTag();
        if (wrapper == null) {
            wrapper = new ViewHolder();
            wrapper.label = view.findViewById(R.id.txt_row_sondage);
            wrapper.deleteIcon = view.findViewById(R.id.img_row_sondagedelete);
            view.setTag(wrapper);
        }

        // Binding des données
        String s = getItem(position).toString();
        wrapper.label.setText(s);
        // The position is stored on the icon and read back on click. Deleting at position 2
        // removes item 2, and later rows shift up once notifyDataSetChanged rebinds them with new
        // tags.
        wrapper.deleteIcon.setTag(position);

	    wrapper.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = Integer.parseInt(v.getTag().toString());
                // Suppression de l'objet de la liste
                items.remove(i);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    private class ViewHolder {
        public TextView label;
        public ImageView deleteIcon;
    }
}
