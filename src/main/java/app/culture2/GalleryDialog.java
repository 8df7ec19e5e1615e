/*
 * Shows image files one at a time in a dialog sized as a percentage of the screen. The constructor
 * builds the layout and shows the dialog at once. setImages supplies the path list and the
 * starting index. When the dialog is attached to its window, updateButtons sets the arrow
 * visibility and asks Glide to load the current file into imageTarget. imageTarget puts the bitmap
 * or a fallback drawable into loadingImage, and resizeImage then fits the window to the image's
 * aspect ratio. The arrow buttons and horizontal swipes both move currentIndex through showNext
 * and showPrevious, and detaching the dialog resets the index to 0.
 */
package app.culture2;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.ralrevex.android.hm1.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import app.util.AppUtils;

public class GalleryDialog extends Dialog
{
    private ImageView loadingImage;
    private ImageView imageView;
    private ImageView nextButton;
    private ImageView backButton;
    /**
     * Raw list of file path strings; loadImage casts each element to String.
     */
    private ArrayList imagePaths;
    private RelativeLayout container;
    private Context activityContext;
    /**
     * Size of imagePaths, updated only when setImages receives a non-null list.
     */
    private int imageCount;
    private int currentIndex;
    private float touchX;
	/**
	 * X position of ACTION_DOWN relative to the container; ACTION_UP compares the lift position
	 * against it.
	 */
	private float touchStartX;   // Variable pour suivre la position de départ d'un geste de balayage
	private int dialogWidth;
	private int dialogHeight;
	/**
	 * A swipe counts only when the horizontal distance is greater than 150 pixels.
	 */
	private final float swipeThreshold = 150;    // Distance minimum pour declencher un delisser
    /**
     * The default width and height percentages are used when either requested percentage is not
     * above minSize.
     */
    private final int defaultWidth = 80;
    private final int defaultHeight = 80;
    private final int minSize = 30;
	/**
	 * Glide target that receives the decoded bitmap for every loadImage call. Both the success
	 * path and the failure path go through resizeImage so that the window follows the shown image.
	 */
	private SimpleTarget imageTarget = new SimpleTarget()
	{
		@Override
		public void onResourceReady(Object resource, Transition dataSource)
		{
			showBitmap((Bitmap)resource, dataSource);
		}


		@Override
		public void onLoadFailed(Drawable errorDrawable)
		{
			super.onLoadFailed(errorDrawable);
			// The null check skips display if the views were never bound.
			if(loadingImage != null)
			{
				loadingImage.setImageResource(R.drawable.image_not_found);
				resizeImage();
			}
		}


		public void showBitmap(Bitmap bitmap, Transition dataSource)
		{
			if(loadingImage != null)
			{
				loadingImage.setImageBitmap(bitmap);
				resizeImage();
			}
		}
	};


    public GalleryDialog(Context context, int widthPercentage, int heightPercentage)
    {
        super(context);
        //Verifier que les dimensions soient correctes
        if ((widthPercentage > minSize) && (heightPercentage > minSize))
        {
            setupView(context, widthPercentage, heightPercentage);
        }
        else
        {
            //Dimensions par defaut
            setupView(context, defaultWidth, defaultHeight);
        }
    }

	private void setNextListener()
	{
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showNext();
			}
		});
	}


	private void setBackListener()
	{
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showPrevious();
			}
		});
	}


	private void setupView(Context context, int widthPercentage, int heightPercentage)
	{
		// The context is kept so that resizeImage can reach the Activity's WindowManager.
		activityContext = context;
		//Recuperer les dimensions de l'EEcran
		WindowManager wm = getWindow().getWindowManager();
		final Display display = wm.getDefaultDisplay();
		display.getWidth();
		display.getHeight();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		final int width = size.x;
		final int height = size.y;

		//Calculer les dimensions de la fenetre en fonction des parametres
		dialogWidth = width * widthPercentage / 100;
		// Multiplying before dividing keeps integer precision. For example, a 1080 pixel wide
		// screen at 80 percent gives 1080 * 80 / 100 = 864.
		dialogHeight = height * heightPercentage / 100;

		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View layout = inflater.inflate(R.layout.dialog_gallery, null);

		ImageView btnClose = layout.findViewById(R.id.Dialog_BtnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});

		bindViews(layout);
		setNextListener();
		setBackListener();
		// Android requires window features to be requested before content is set, so this line
		// must stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layout);

		// The dim amount is changed after show, on the now live window attributes.
		show();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
		setCanceledOnTouchOutside(true);

	}


    private void updateButtons()
    {
		//Afficher les flèches d'accès selon la position dans la liste d'images
        if((imagePaths != null) && (imageCount >= 2))
        {
            if(currentIndex == 0)
            {
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            else if (currentIndex == imageCount - 1)
            {
                nextButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            else
            {
                nextButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            loadImage();
        }
        else
        {
            // With one image, both arrows are hidden and the image still loads. With zero images
            // or a null list, nothing is loaded.
            nextButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            if(imageCount == 1)
            {
                loadImage();
            }
        }
    }


    private void bindViews(View layout)
    {
        loadingImage = layout.findViewById(R.id.DialogGallery_ImageLoader);
        imageView = layout.findViewById(R.id.Dialog_ImgGallery);
        backButton = layout.findViewById(R.id.ImgGalleryBack);
        nextButton = layout.findViewById(R.id.ImgGalleryNext);
        container = layout.findViewById(R.id.Dialog_FLContainer);
        // Swipes are detected on the container rather than on the image, and they compare
        // view-relative X values.
        container.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                touchX = event.getRawX();
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Enregistrer la coordonnée X du point de départ du geste
                        touchStartX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Calculer la différence entre la dernière position X et la position de départ
                        touchX = event.getX();
                        // A positive difference means the finger moved left. For example, down at
                        // 400 and up at 200 gives 200, which is above 150, so the next image is
                        // shown. Down at 200 and up at 400 gives -200, so the previous image is
                        // shown.
                        float diffX = touchStartX - touchX;

                        // Vérifier si la différence dépasse la distance minimale pour un balayage horizontal
                        if (diffX > 0 && diffX > Math.abs(swipeThreshold))
                        {

                            // Balayage vers la gauche : image suivante
                            showNext();

                        }
                        else if (diffX < 0 && diffX < -swipeThreshold)
                        {

                            // Balayage vers la droite : image précédente
                            showPrevious();

                        }
                        break;
                }
                // Consommer l'événement tactile pour empêcher d'autres vues de le gérer
                return true;
            }
        });
    }


    private void showNext()
    {
        // The arrows are toggled step by step here instead of being recomputed. This relies on
        // updateButtons having set them correctly for the starting index.
        if(currentIndex < imageCount - 1)
        {
            //Si on etait sur la premiere image, afficher la fleche retour
            if(currentIndex == 0)
            {
                backButton.setVisibility(View.VISIBLE);
            }
            currentIndex++;
            loadImage();
            //Si on arrive sur la derniere image, cacher la fleche aller (next)
            if(currentIndex == imageCount - 1)
            {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void showPrevious()
    {
        // Mirror of showNext: it re-shows the next arrow when leaving the last image and hides the
        // back arrow on reaching index 0.
        if(currentIndex > 0)
        {
            //Si on etait sur la derniere image, afficher la fleche aller (next)
            if(currentIndex == imageCount - 1)
            {
                nextButton.setVisibility(View.VISIBLE);
            }
            currentIndex--;
            loadImage();
            if(currentIndex == 0)
            {
                backButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Fits the bitmap inside dialogWidth by dialogHeight while keeping its proportions. It applies
     * the size both to the window's decor view and to loadingImage. Any failure, including a
     * context that is not an Activity or a drawable that is not a BitmapDrawable, is logged rather
     * than thrown.
     */
    private void resizeImage()
    {
        try
        {
            View rootView = getWindow().getDecorView();
            WindowManager.LayoutParams layoutParameters = (WindowManager.LayoutParams)rootView.getLayoutParams();

			Drawable imgDrawable = loadingImage.getDrawable();
			Bitmap bitmap = ((BitmapDrawable)imgDrawable).getBitmap();
            
            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();
            float imageRatio = 0;
            float widthRatio = 0;
            float heightRatio = 0;
            // A zero side leaves the matching ratio at 0 instead of dividing by zero.
            if(imageHeight != 0)
            {
                imageRatio = imageWidth / imageHeight;
            }
            if (imageWidth != 0)
            {
                widthRatio = dialogWidth / imageWidth;
            }
            if (imageHeight != 0)
            {
                heightRatio = dialogHeight / imageHeight;
            }
            // Adapter la taille de l'image a la fenetre en conservant ses proportions
            int newWidth = 0;
            int newHeight = 0;
            // The smaller ratio decides which side is limiting. For an 800 by 600 dialog and a 400
            // by 400 image, the ratios are 2 and 1.5, so the height is limiting and the result is
            // 600 by 600. For a 1000 by 500 image, the ratios are 0.8 and 1.2, so the width is
            // limiting and the result is 800 by 400.
            if(widthRatio > heightRatio)
            {
                newWidth = (int)(dialogHeight * imageRatio);
                newHeight = dialogHeight;
            }
            else
            {
                if (imageRatio != 0)
                {
                    newHeight = (int)(dialogWidth / imageRatio);
                }
                newWidth = dialogWidth;
            }
            layoutParameters.width = newWidth;
            layoutParameters.height = newHeight;
            RelativeLayout.LayoutParams imageParams;
            imageParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
            loadingImage.setLayoutParams(imageParams);
            ((Activity)activityContext).getWindowManager().updateViewLayout(rootView, layoutParameters);
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
        }
    }


    private void loadImage()
    {
		// currentIndex must lie in 0..imageCount-1, because the list is read at that position
		// directly.
		String imagePath = (String)imagePaths.get(currentIndex);
        File file =new File(imagePath);
		
		Glide.with(getContext()).asBitmap()
				.load(file)
				.apply(new RequestOptions().signature(new ObjectKey(file.lastModified())))
				.into(imageTarget);
    }


    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateButtons();
    }


    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Showing the same dialog again starts from the first image unless setImages is called
        // again.
        currentIndex = 0;
    }


    /**
     * The starting index is stored as given; updateButtons and loadImage use it on the next
     * attach.
     */
    public void setImages(ArrayList arrayList, int currentImageIndex)
    {
        imagePaths = arrayList;
        if(imagePaths != null)
        {
			imageCount = imagePaths.size();
        }
        currentIndex = currentImageIndex;
    }
}
