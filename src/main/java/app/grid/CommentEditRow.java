package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.binding.ViewBinder;

import dataset.ClientDataSet;

/**
 *
 * This class is used to define custom actions on the comment view
 */
public class CommentEditRow extends ViewBinder {

    public CommentEditRow(Context context, ClientDataSet dataSet, View root) {
        super(context, dataSet, root);
    }

    /**
     * Check if the object is an EditText and
     * if the content is a tag defined by us
     *
     * @return true if is a custom binding
     */
    @Override
    protected boolean hasCustomBinding(View view, String name) {

        // Only an EditText tagged STOCOMMENT gets the custom binding. Everything else goes to the
        // superclass.
        if (!(view instanceof EditText))
            return super.hasCustomBinding(view, name);

        switch (name) {
            case "STOCOMMENT":
                return true;
        }
        return super.hasCustomBinding(view, name);
    }


    /**
     * This method is used to do some customization on the view
     */
    @Override
    public void applyViewState(View view, String name) {

    }

    /**
     * Marks the comment as modified and posts the dataset
     * when the comment has changed.
     */
    @Override
    protected void onValueChanged(View view, String name, String newValue) {
        // The superclass runs first. After that, the comment is flagged and posted on every
        // change.
        super.onValueChanged(view, name, newValue);

        switch (name) {
            case "STOCOMMENT":
                // IsCommentModified marks the record so the changed comment can be told apart from
                // unchanged ones.
                model.getField("IsCommentModified").setInt(1);
                model.post();
                break;
        }
    }
}
