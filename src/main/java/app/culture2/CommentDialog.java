package app.culture2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import app.grid.CommentEditRow;
import app.stock.LotStockBase;

import fr.ralrevex.android.hm1.R;

/**
 * Lightweight dialog that shows a comment EditText and a Close button.
 * Can be initialized either from a LotStockBase model (bound through a CommentEditRow)
 * or from a plain String (read-only or editable according to Mode).
 */
public class CommentDialog extends Dialog
{
    
    /**
     * CONSULT leaves the text disabled and EDIT enables it; the mode is used only by the String
     * constructor.
     */
    public static enum Mode
    {
        CONSULT, EDIT
    }

    // Widgets
    private EditText editText;
    private ImageButton closeButton;

    // Binder and model
    private CommentEditRow binder;
    private LotStockBase model;
    private Context context;

    // Constructors

    /**
     * Create a dialog bound to a LotStockBase model
     */
    public CommentDialog(Context context, LotStockBase model, int widthPercent, int heightPercent)
    {
        super(context);
        // Must be set before setup(), which checks model to choose between binding it and showing
        // a plain string.
        this.model = model;
        setup(context, null, widthPercent, heightPercent);
    }

    /**
     * Create a dialog with a simple comment string and specific mode (consult or edit)
     */
    public CommentDialog(Context context, String comment, int widthPercent, int heightPercent, Mode mode)
    {
        super(context);
        setup(context, comment, widthPercent, heightPercent);
        // Applied after setup(), which has already shown the dialog.
        editText.setEnabled(mode == Mode.EDIT);
        editText.setFocusableInTouchMode(mode == Mode.EDIT);
    }

    // Private helpers

    private void bindViews(View root)
    {
        editText = root.findViewById(R.id.Et_Comment);
        closeButton = (ImageButton) root.findViewById(R.id.Dialog_Btn_Close);
    }

    private void setup(final Context context, String comment, int widthPercent, int heightPercent)
    {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_comment, null);

        bindViews(view);

        if (model != null)
        {
            initBinder(view);
        }
        else
        {
            // Without a model the text is set directly and made non-focusable. A null comment
            // leaves the text as inflated.
            editText.setFocusable(false);
            if (comment != null)
            {
                editText.setText(comment);
            }
        }

        setCloseListener();

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Compute window size (percent of screen)


	    WindowManager wm = getWindow().getWindowManager();
		final Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final int width = size.x;
		final int height = size.y;


        // Content is set only after requestWindowFeature, because Android rejects window features
        // once content exists. Size is an integer percent of the screen, multiplied before
        // dividing: 1280 x 800 at 80% and 50% gives 1024 x 400.
        setContentView(view, new ViewGroup.LayoutParams(
                (width * widthPercent) / 100,
                (height * heightPercent) / 100));

        show();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims whatever is behind the dialog to 40%, and touching outside the dialog cancels it.
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    private void initBinder(View root)
    {
        binder = new CommentEditRow(context, model.stockTable, root);
    }

    private void setCloseListener()
    {
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    // Window callbacks

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The binder exists only in model mode, and its views are refreshed each time the window
        // attaches.
        if (binder != null)
        {
            binder.refresh();
        }
        editText.requestFocus();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Only the model-bound dialog has binder focus to clear.
        if (binder != null)
        {
            binder.clearFocus();
        }
    }


}
