/*
 * Wraps each row in a LinearLayout holder view so the row inside can be swapped. This lets bindRow
 * inflate another layout or show the progress view without a new holder.
 */
package app.binding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class RecordViewHolder extends RecyclerView.ViewHolder {

    private View rowView;
    public final ViewGroup container;

    public RecordViewHolder(Context context, ViewGroup container, View rowView) {
        super(new LinearLayout(context));
        this.container = container;
        replaceRowView(rowView);
    }

    public View getRowView() {
        return rowView;
    }

    public void replaceRowView(View rowView) {
        ViewGroup layout = (ViewGroup) this.itemView;
        layout.removeView(this.rowView);
        // The new row fills the wrapper in both directions.
        layout.addView(rowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.rowView = rowView;
    }
}
