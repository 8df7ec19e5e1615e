package fr.ralrevex.android.graphique;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import fr.ralrevex.android.hm1.R;

/**
 * Compound button whose children come from R.layout.layout_custombutton; its title and icon are
 * read from XML attributes when it is constructed.
 */
public class CustomHomeButton extends RelativeLayout {

    private String title;
    private Drawable icon;
    private TextView titleView;
    private RelativeLayout container;

    public CustomHomeButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs){
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.customHomeButtonAttrs);
        // A missing attribute gives a null title or icon.
        this.title= attributes.getString(R.styleable.customHomeButtonAttrs_title);
        this.icon = attributes.getDrawable(R.styleable.customHomeButtonAttrs_icon);
        attributes.recycle();
    }
    public void enableButton(){
        this.setEnabled(true);
        // A zero-length alpha animation with fill-after holds full opacity, undoing the 50% dim
        // left by disableButton.
        Animation animation =new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(0);
        animation.setFillAfter( true );
        this.startAnimation(animation);
    }

    public void disableButton(){
        this.setEnabled(false);
        AlphaAnimation animation1 = new AlphaAnimation(0.5f, 0.5f);
        animation1.setDuration(0);
        animation1.setFillAfter( true );
        this.startAnimation(animation1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after this inflate, so titleView and container stay null
        // until then; calling setBckgroudColorForTitle or setVisibility earlier throws a
        // NullPointerException.
        View.inflate(getContext(), R.layout.layout_custombutton,this);
        ImageView iconView = findViewById(R.id.ImIcone);
        titleView =findViewById(R.id.TvTextTitle);
        container = findViewById(R.id.ll_ContainerButton);
        titleView.setText(title);

        iconView.setBackground(icon);
    }

    public void setBckgroudColorForTitle(int color){
        titleView.setBackgroundColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the inner container is shown or hidden; this view's own visibility is never
        // changed.
        container.setVisibility(visibility);
    }
}
