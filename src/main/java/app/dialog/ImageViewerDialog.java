/*
 * Shows a list of image paths one at a time in a dialog sized as a percentage of the screen. Next
 * and previous buttons, and horizontal swipes, move an index through the list. Constructing the
 * dialog builds its view and shows it; setImages supplies the list and starting index, which
 * updateButtons reads when the dialog is attached to its window. Each image is decoded through
 * AppUtils, handed to Glide, and then the window and image view are resized to the image's aspect
 * ratio. Detaching resets the index to zero.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import fr.ralrevex.android.hm1.R;

import app.util.AppUtils;
import app.util.Dialogs;

public class ImageViewerDialog extends Dialog {
	/**
	 * Minimum horizontal travel, in pixels, between touch down and touch up that counts as a
	 * swipe.
	 */
	private static final int SWIPE_DISTANCE = 150;
	private Context context;
	private ImageView imageView;
	private float downX;
	private float lastTouchX;
	/**
	 * Box for the image, computed once in setup from the screen size and the percentages;
	 * fitImageToWindow fits each image inside it.
	 */
	private int dialogWidth;
	private int dialogHeight;
	private ImageView nextButton;
	private ImageView prevButton;
	private RelativeLayout container;
	/**
	 * Entries are read as String paths by loadCurrentImage; count mirrors the list size and index
	 * points at the shown entry.
	 */
	private ArrayList images;
	private int count;
	private int index;

	/**
	 * Last decoded image; fitImageToWindow requires it to be a BitmapDrawable.
	 */
	private Drawable currentImage = null;

	public ImageViewerDialog(Context context, int percentageWidth, int percentageHeight) {
		super(context);
		int minValue = 30;
		// Either percentage at or below 30 resets both to 80, so (25, 90) becomes (80, 80).
		if ((percentageWidth <= minValue) || (percentageHeight <= minValue)) {
			percentageWidth = (percentageHeight = 80);
		}
		setup(context, percentageWidth, percentageHeight);
	}

	private void bindPrevClick() {
		prevButton.setOnClickListener(view -> showPrevious());
	}

	private void bindNextClick() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showNext();
			}
		});
	}

	private void setup(Context context, int percentageWidth, int percentageHeight) {
		this.context = context;

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		// Integer math truncates: a 1080-pixel-wide screen at 80 percent gives 1080 * 80 / 100 =
		// 864.
		this.dialogWidth = (screenWidth * percentageWidth / 100);
		this.dialogHeight = (screenHeight * percentageHeight / 100);

		View content = LayoutInflater.from(this.context).inflate(R.layout.imageViewerDialog, null);

		ImageView close = (ImageView) content.findViewById(R.id.closeButton);

		close.setOnClickListener(view -> dismiss());

		bindViews(content);
		bindNextClick();
		bindPrevClick();

		// Value 1 is the platform's no-title feature, and it has to be requested before
		// setContentView below.
		requestWindowFeature(1);

		setContentView(content);
		// The dialog is shown during construction, so the dim and cancel settings that follow
		// apply to an already shown window.
		show();

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4F;
		getWindow().setAttributes(lp);
		setCanceledOnTouchOutside(true);
	}

	private void updateButtons() {
		// With two or more images, the buttons follow the index position; a single image hides
		// both buttons and still loads; a null or empty list loads nothing.
		if ((this.images != null) && (this.count >= 2)) {
			if (this.index == 0) {
				this.nextButton.setVisibility(View.VISIBLE);
				this.prevButton.setVisibility(View.INVISIBLE);
			} else if (this.index == this.count - 1) {
				this.nextButton.setVisibility(View.INVISIBLE);
				this.prevButton.setVisibility(View.VISIBLE);
			} else {
				this.nextButton.setVisibility(View.VISIBLE);
				this.prevButton.setVisibility(View.VISIBLE);
			}
			loadCurrentImage();
		} else {
			this.nextButton.setVisibility(View.INVISIBLE);
			this.prevButton.setVisibility(View.INVISIBLE);
			if (this.count == 1) {
				loadCurrentImage();
			}
		}
	}

	private void bindViews(View content) {
		this.imageView = ((ImageView) content.findViewById(R.id.imageView));
		this.prevButton = ((ImageView) content.findViewById(R.id.previousButton));
		this.nextButton = ((ImageView) content.findViewById(R.id.nextButton));
		this.container = ((RelativeLayout) content.findViewById(R.id.imageContainer));

		// Swiping left shows the next image, swiping right the previous one
		this.container.setOnTouchListener((v, event) -> {
            // Raw X is recorded for every event but overwritten on ACTION_UP with view-relative X,
            // so deltaX compares two getX values.
            lastTouchX = event.getRawX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchX = event.getX();
                    // A positive delta means the finger moved left: down at 400 and up at 200
                    // gives 200 > 150, so the next image shows; up at 600 gives -200 and the
                    // previous image shows.
                    float deltaX = downX - lastTouchX;
                    if ((deltaX > 0.0F)) {
                        if (deltaX > Math.abs(SWIPE_DISTANCE)) {
                            showNext();
                            break;
                        }
                    } else if (deltaX < 0.0F && deltaX < -(float) SWIPE_DISTANCE) {
                        showPrevious();
                        break;
                    }
                    break;
            }
            // Returning true consumes every touch, so the container keeps receiving the whole
            // gesture.
            return true;
        });
	}

	private void showNext() {
		// The bounds check turns a swipe or click on the last image into a no-op; button
		// visibility is changed only when the index leaves or reaches an end.
		if (this.index < this.count - 1) {
			if (this.index == 0) {
				this.prevButton.setVisibility(View.VISIBLE);
			}
			this.index += 1;
			try {
				loadCurrentImage();
			} catch (Exception localException) {
				Dialogs.showDialog("Erreur", "Impossible d'afficher l'image", this.context);
			}
			if (this.index == this.count - 1) {
				this.nextButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showPrevious() {
		// Mirror of showNext: at index 0 nothing happens.
		if (this.index > 0) {
			if (this.index == this.count - 1) {
				this.nextButton.setVisibility(View.VISIBLE);
			}
			this.index -= 1;
			try {
				loadCurrentImage();
			} catch (Exception localException) {
				Dialogs.showDialog("Erreur", "Impossible d'afficher l'image", this.context);
			}
			if (this.index == 0) {
				this.prevButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void fitImageToWindow() {
		View dialog = getWindow().getDecorView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) dialog.getLayoutParams();
		float width;
		float height;
		// The cast means currentImage must be a bitmap drawable; any other drawable, or null,
		// throws to the caller.
		Bitmap bitmap = ((BitmapDrawable) this.currentImage).getBitmap();
		width = (float) bitmap.getWidth();
		height = (float) bitmap.getHeight();
		float ratio;
		int newWidth;
		int newHeight;
		if (height != 0.0F) {
			ratio = width / height;
		} else {
			ratio = 0.0F;
		}
		float widthRatio;
		if (width != 0.0F) {
			widthRatio = this.dialogWidth / width;
		} else {
			widthRatio = 0.0F;
		}

		float heightRatio;
		if (height != 0.0F) {
			heightRatio = this.dialogHeight / height;
		} else {
			heightRatio = 0.0F;
		}

		// The smaller scale factor decides which side fills the box. For an 864x1536 box and a
		// 1000x500 bitmap, ratio is 2, widthRatio 0.864 < heightRatio 3.072, so the width becomes
		// 864 and the height 864 / 2 = 432.
		if (widthRatio > heightRatio) {
			newHeight = this.dialogHeight;
			newWidth = (int) (newHeight * ratio);
		} else {
			if (ratio != 0.0F) {
				newHeight = (int) (this.dialogWidth / ratio);
			} else {
				// A zero ratio comes from a zero-sized bitmap; the height collapses to 0 instead
				// of dividing by zero.
				newHeight = 0;
			}
			newWidth = this.dialogWidth;
		}

		// Both the dialog window and the image view get the fitted size; updating the window
		// requires the context to be an Activity.
		params.width = newWidth;
		params.height = newHeight;

		RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(newWidth, newHeight);
		imgParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.imageView.setLayoutParams(imgParam);
		((Activity) this.context).getWindowManager().updateViewLayout(dialog, params);
	}

	private void loadCurrentImage() {
		String imagePath = (String) this.images.get(this.index);
		// Decoding happens before Glide, so Glide receives a ready drawable; the fallback image is
		// used only when that drawable is null.
		this.currentImage = AppUtils.loadScaledDrawable(getContext(), imagePath, 0);
		Glide.with(this.context).load(this.currentImage)
				.fallback(R.drawable.defaultImage).into(this.imageView);
		fitImageToWindow();
	}

	public void setImages(ArrayList images, int nCurrent) {
		this.images = images;
		// A null list leaves count at its previous value, and the index is stored without a range
		// check.
		if (images != null) {
			this.count = images.size();
		}
		this.index = nCurrent;
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Failures while loading the first image are logged rather than thrown out of the attach
		// callback.
		try {
			updateButtons();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the index is reset while the list stays, so a later attach starts at the first
		// image.
		this.index = 0;
	}
}
