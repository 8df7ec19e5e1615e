/*
 * Opens a consult-mode CommentDialog showing the dataset's STOCOMMENT text when the comment icon
 * is clicked.
 */
package app.grid;

import android.view.View;

import app.binding.BaseDataAdapter;
import app.culture2.CommentDialog;

class CommentImageClick extends BaseDataAdapter.RowClickHandler {

    final ImageRow outer;

    CommentImageClick(ImageRow outer, View row) {
        // The qualified super call binds this inner handler to its enclosing adapter.
        outer.super(row);
        this.outer = outer;
    }

    @Override
    protected void onRowClicked(View view, View row) {

        String comment = outer.dataSet
                .getField("STOCOMMENT")
                .asString();

        new CommentDialog(outer.context, comment, 80, 50, CommentDialog.Mode.CONSULT).show();
    }
}
