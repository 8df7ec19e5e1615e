/*
 * Plain TextView subclass with the code and layout-inflation constructors.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that only displays a value: the adapters give it no focus, click or change listener.
 */
public class DisplayTextView extends TextView {
	public DisplayTextView(Context context) {
		super(context);
	}

	/**
	 * Used when the view is inflated from XML, with its attributes.
	 */
	public DisplayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
