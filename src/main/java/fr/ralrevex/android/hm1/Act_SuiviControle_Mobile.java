/*
 * Adds a bottom sliding panel to the inherited Act_SuiviControle screen. onCreate requests the
 * overlay action bar, lets the superclass build the screen, then resets swipeThreshold and wires
 * up the panel, its expand button and the views that depend on ul1Prepared. The panel's listener
 * keeps the button icon, the two info containers and the inherited swipeEnabled flag in step with
 * the panel state, while onTouch turns vertical drags on the button into expand or collapse calls.
 * Activity results are routed by request code to the culture table, the picture gallery fragment
 * or the current BaseFragment.
 */
package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import fr.ralrevex.android.utilitaires.viewpagerIndicator.SlidingUpPanelLayout;

import app.culture.AppHelper;
import app.culture.search.HomeMenuFragment;
import app.culture.search.PictureGalleryFragment;
import app.culture.search.BaseFragment;
import data.AppConfig;

/**
 * Also acts as the touch listener for the expand button, which initSlidingPanel registers.
 */
public class Act_SuiviControle_Mobile extends Act_SuiviControle implements View.OnTouchListener{

	//PanelSlide

	private SlidingUpPanelLayout slidingPanel;
	private ImageView expandButton;
	/**
	 * Visible only while the panel is expanded, and GONE when it is collapsed, so it takes no
	 * space then.
	 */
	private LinearLayout infoHeaderContainer;

	/**
	 * Made INVISIBLE rather than GONE on collapse, so it keeps its layout space.
	 */
	private LinearLayout restInfoContainer;
	/**
	 * The Y position of the last ACTION_DOWN on the expand button, read at ACTION_UP to find which
	 * way the finger moved.
	 */
	private float touchStartY;

	/**
	 * Its result fills the LEVTYPEOPCULTURECODE field in onActivityResult.
	 */
	public final int requestCodeSelectValue = 1500; 
	/**
	 * Codes 1501 to 1505 are not handled here; onActivityResult passes them on to the current
	 * BaseFragment.
	 */
	public final int requestCodeSlot1 = 1501;
	public final int requestCodeSlot2 = 1502;
	public final int requestCodeSlot3 = 1503;
	public final int requestCodeSlot4 = 1504;
	public final int requestCodeSlot5 = 1505;

	/**
	 * Every view here is found by id, so this must run after the layout exists. The listener is
	 * registered before the fields it uses are assigned, so no panel event may fire before this
	 * method returns.
	 */
	private void initSlidingPanel(){

		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelCollapsed(View panel) {
				// With sliding turned off while collapsed, the expandPanel() call in onTouch is
				// how this class opens the panel again.
				slidingPanel.setSlidingEnabled(false);
				expandButton.setImageResource(R.drawable.ic_navigation_expand);
				infoHeaderContainer.setVisibility(View.GONE);
				restInfoContainer.setVisibility(View.INVISIBLE);
				// swipeEnabled is true while the panel is collapsed and false while it is
				// expanded.
				swipeEnabled = true;
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
				slidingPanel.setSlidingEnabled(true);
				expandButton
						.setImageResource(R.drawable.ic_navigation_collapse);
				infoHeaderContainer.setVisibility(View.VISIBLE);
				restInfoContainer.setVisibility(View.VISIBLE);
				swipeEnabled = false;
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});

		infoHeaderContainer = (LinearLayout) findViewById(R.id.LlInfoHeaderQte);
		restInfoContainer = (LinearLayout) findViewById(R.id.ACountingM_InfoRestContainer);

		expandButton = (ImageView) findViewById(R.id.Btn_Expand);
		// A tap on the button collapses the panel. onTouch returns false, so the touch still
		// reaches this listener.
		View.OnClickListener listener = view -> slidingPanel.collapsePanel();
		expandButton.setOnClickListener(listener);
		expandButton.setOnTouchListener(this);

		// Gives the top area of the panel full width and a fixed height taken from
		// LvSlideUp_Height_List.
		findViewById(R.id.ContainerSlideUpMenuTopSide)
		.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources()
								.getDimension(R.dimen.LvSlideUp_Height_List)));

		// All four extra views follow the ul1Prepared setting together, and GONE also frees
		// their space.
		if(AppConfig.getInstance(this).ul1Prepared){
			Tv_Reste.setVisibility(View.VISIBLE);
			viewTv_QteRestanteHorsUL1.setVisibility(View.VISIBLE);
			Tv_Ul1Prep.setVisibility(View.VISIBLE);
			viewTv_CULUL1Prep.setVisibility(View.VISIBLE);
		}
		else{
			Tv_Reste.setVisibility(View.GONE);
			viewTv_QteRestanteHorsUL1.setVisibility(View.GONE);
			Tv_Ul1Prep.setVisibility(View.GONE);
			viewTv_CULUL1Prep.setVisibility(View.GONE);
		}
	}

	/**
	 * onCreate calls this before the panel is wired, setting the inherited threshold to -200.
	 */
	private void resetOffset() {
		this.swipeThreshold = -200f;
	}

	@Override
	public void updatePanelHeight() {
		// With zero image rows the panel peeks at the HeadLVSlideUP height, and with one or more
		// rows at the taller footer height.
		if(this.dataBase.images.getRowCount() ==0 ){
			this.slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.HeadLVSlideUP));
		}else{
			this.slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.LvSlideUp_Height_FooterSuivi));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the superclass has seen the result, anything other than RESULT_OK is ignored.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == requestCodeSelectValue){
				String selectedCode = data.getStringExtra(getString(R.string.Extra_SelectValue));
				// edit() is called on the culture table before the selected code is written into
				// its field.
				this.dataBase.cultureTable.edit();
				this.dataBase.cultureTable.getField("LEVTYPEOPCULTURECODE").setValue(selectedCode);
			}
			else if(requestCode == 0){
				if(this.currentFragment instanceof PictureGalleryFragment){
					((PictureGalleryFragment)this.currentFragment).updateCount(this.dataBase.images.getRowCount());
				}
			}else if(requestCode == requestCodeSlot1 || requestCode == requestCodeSlot2 || requestCode == requestCodeSlot3 || requestCode == requestCodeSlot4 || requestCode == requestCodeSlot5){
				// Slot results are forwarded to the fragment that AppHelper reports as current,
				// and only when it is a BaseFragment.
				Fragment currentFragment = AppHelper.getCurrentFragment(this);
				if (currentFragment instanceof BaseFragment) {
					currentFragment.onActivityResult(requestCode, resultCode, data);
				}
			}

		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		// Both steps follow super.onCreate because they use inherited fields and look up views by
		// id.
		resetOffset();
		initSlidingPanel();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar colour matches the home menu entry for this screen.
			int color = HomeMenuFragment.colorFor(this, R.id.Btn_Home_SuiviControle);
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// Published last, once the panel and action bar are set up.
		instance = this;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_event, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The superclass result is returned unchanged. The Add item is only hidden when this menu
		// contains it.
		boolean b = super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.ActionBar_ID_Add);
		if (menuItem != null) {
			menuItem.setVisible(false);
		}
		return b;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whether the panel is expanded under this key.
		outState.putBoolean("saved_state_action_bar_hidden", slidingPanel.isExpanded());
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = e.getY();
			break;
		case MotionEvent.ACTION_UP: 
			float diffY = e.getY();
			float diff = (touchStartY - diffY);
			// For example, a press at y=300 and a release at y=240 give diff=60, above 50, so expandPanel()
			// runs. A release lower than the press gives a negative diff and reaches collapsePanel(). A tap
			// with no movement reaches neither.
			if (diff > 0.0) {
				if (diff > Math.abs(50)) {
					slidingPanel.expandPanel();
				}
			} else if (diff < 0) {
				if (diff < 100) {
					slidingPanel.collapsePanel();
				}
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the button's click listener also
		// receives it.
		return false;
	}
}
