/*
 * Mobile variant of the counting screen: a sliding panel with a quantity header sits over the
 * counting content, and lot-detail results are merged back into the stock record. onCreate
 * requests the action-bar overlay, then lets the parent build the screen, then sets the static
 * offset and wires views, listeners and optional views. The panel listener, the header touch
 * handler and updatePanelHeight all read lotData's row count and set the inherited slideUpActive
 * flag. onActivityResult takes results keyed by request code: lot details (1000), a motif pick
 * (1500), and codes 1501 to 1505, which are passed to the current fragment.
 */
package fr.ralrevex.android.hm1;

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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.culture.AppHelper;
import app.culture.search.BaseFragment;
import app.culture.search.HomeMenuFragment;
import data.AppConfig;
import app.util.AppUtils;

import fr.ralrevex.android.utilitaires.viewpagerIndicator.SlidingUpPanelLayout;

public class Act_Counting_Mobile  extends Act_Counting implements View.OnTouchListener {

	/**
	 * Y position recorded on ACTION_DOWN and compared with the ACTION_UP position in onTouch to
	 * decide the swipe direction.
	 */
	private float touchStartY;
	private SlidingUpPanelLayout slidingPanel;
	private LinearLayout infoHeaderLayout;
	private LinearLayout restContainer;
	private TextView headerQtyView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results other than RESULT_OK are ignored for every request code, so a cancelled child
		// screen changes nothing.
		if (resultCode == RESULT_OK) {
			if(requestCode == 1000){
				Bundle extra = intent.getExtras();
				if(extra != null){
					// Each of the three stored values is compared with the returned extra. A null
					// extra, or one equal to the stored value, leaves that field unflagged.
					String cdsDate = countingData.stockTable.getField("STOBEGINDATEAVAILABLE").getAsString();
					String newCdsDate = extra.getString(getString(R.string.ExtraActDetailLot_CdsDate));
					boolean isCdsDateUpdated = false;
					if(newCdsDate != null && !cdsDate.equals(newCdsDate)) isCdsDateUpdated = true;

					String priority = countingData.stockTable.getField("STOPRIORITY").getAsString();
					String newPriority = extra.getString(getString(R.string.ExtraActDetailLot_Priority));
					boolean isPriorityUpdated = false;
					if(newPriority != null && !priority.equals(newPriority)) isPriorityUpdated = true;

					String comment = countingData.stockTable.getField("STOCOMMENT").getAsString();
					String newComment = extra.getString(getString(R.string.ExtraActDetailLot_Comment));
					boolean isCommentUpdated = false;
					if(newComment != null && !comment.equals(newComment)) isCommentUpdated = true;

					// The table is put in edit mode and posted only when at least one value
					// changed. For example, stored priority "2" with returned "2" sets no flag,
					// but returned "3" writes STOPRIORITY and sets IsPriorityModified to 1.
					if(isCdsDateUpdated || isCommentUpdated || isPriorityUpdated){
						countingData.stockTable.edit();
						if(isCdsDateUpdated) {
							countingData.stockTable.getField("STOBEGINDATEAVAILABLE").setInputText(newCdsDate);
							countingData.stockTable.getField("IsDateModified").setAsInteger(1);
						}
						if(isPriorityUpdated) {
							countingData.stockTable.getField("STOPRIORITY").setAsString(newPriority);
							countingData.stockTable.getField("IsPriorityModified").setAsInteger(1);
						}
						if(isCommentUpdated) {
							countingData.stockTable.getField("STOCOMMENT").setAsString(newComment);
							countingData.stockTable.getField("IsCommentModified").setAsInteger(1);
						} 
						countingData.stockTable.post();
					}
				}
			} else if (requestCode == motifRequestCode) {
				String valueSelected = intent.getStringExtra(getString(R.string.Extra_SelectValue));
				countingData.cultureTable.edit();
				countingData.cultureTable.getField("LEVCODEMOTIF").setAsString(valueSelected);
			} else if (requestCode == firstFragmentRequestCode ||  
					requestCode == secondFragmentRequestCode || 
					requestCode == thirdFragmentRequestCode || 
					requestCode == fourthFragmentRequestCode ||
					requestCode == fifthFragmentRequestCode) {
				// Codes 1501 to 1505 are passed on only if the visible fragment is a BaseFragment;
				// otherwise the result is dropped.
				Fragment fragment = AppHelper.getCurrentFragment(this);
				if( fragment instanceof BaseFragment )
				{
					fragment.onActivityResult(requestCode, resultCode, intent);
				}
			}			
		}
	}

	/**
	 * Request code matched in onActivityResult to write the selected value into LEVCODEMOTIF of
	 * cultureTable.
	 */
	public final int motifRequestCode = 1500;

	private void initViews() {
		slidingPanel = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);

		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelCollapsed(View panel) {
				// After a collapse, sliding is disabled and the info views are hidden. The expand
				// icon on the header shows that it can be reopened.
				slidingPanel.setSlidingEnabled(false);
				headerQtyView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_navigation_expand , 0, 0, 0);
				infoHeaderLayout
						.setVisibility(View.GONE);
				restContainer.setVisibility(View.INVISIBLE);
				slideUpActive = false;
			}

			@Override
			public void onPanelExpanded(View panel) {
				slidingPanel.setSlidingEnabled(true);
				headerQtyView.setCompoundDrawables(null, null, null, null);
				infoHeaderLayout
						.setVisibility(View.VISIBLE);
				restContainer.setVisibility(View.VISIBLE);
				// The taller panel height is applied only when lots exist; with no rows, the
				// height set by updatePanelHeight stays in force.
				if(lotData.getRowCount()!= 0){
					slidingPanel
							.setPanelHeight((int) getResources().getDimension(
									R.dimen.SlideUpHeight));
				}
				// slideUpActive stays false while a BaseFragment is on screen and becomes true
				// otherwise.
				if( AppHelper.getCurrentFragment(Act_Counting_Mobile.this) instanceof BaseFragment )
					slideUpActive = false;
				else 
					slideUpActive = true;
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelAnchored(View panel) {

			}
		});
		headerQtyView = (TextView) this
				.findViewById(R.id.tv_head_listv_qty);
		infoHeaderLayout = (LinearLayout) this
				.findViewById(R.id.LlInfoHeaderQte);
		restContainer = (LinearLayout) this
				.findViewById(R.id.ACountingM_InfoRestContainer);
		headerQtyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the header collapses the panel; swipes on the same view are handled by
				// onTouch, registered just below.
				Act_Counting_Mobile.this.slidingPanel.collapsePanel();
			}
		});
		headerQtyView.setOnTouchListener(this);

		ImageView btn_Add = ((ImageView) findViewById(R.id.ACounting_BtnAddLots));
		btn_Add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Once the selection maximum is reached, the edit check is not made and nothing is
				// added.
				boolean checkSelItemsMax = selItemsMaxReached;
				boolean valide;
				if (!checkSelItemsMax)
					valide = countingData.isEditAllowed();
				else
					valide = false;
				if (valide) {
					addLots();
				}
			}
		});

		// The top side of the slide-up menu takes four fifths of the screen height at full width
		// (-1). For example, a 1920-pixel screen gives 384 per fifth and a top side of 1536.
		int slidePanelSize = AppUtils.getScreenHeight(this) / 5;
		findViewById(R.id.ContainerSlideUpMenuTopSide)
				.setLayoutParams(
						new LinearLayout.LayoutParams(-1,
								slidePanelSize * 4));


		AppConfig appConfig = AppConfig.getInstance(this);
		// The four optional views are shown or hidden together, depending on the ul1Prepared
		// setting.
		if (appConfig.ul1Prepared) {
			firstOptionalView.setVisibility(View.VISIBLE);
			secondOptionalView.setVisibility(View.VISIBLE);
			thirdOptionalView.setVisibility(View.VISIBLE);
			fourthOptionalView.setVisibility(View.VISIBLE);
		} else {
			firstOptionalView.setVisibility(View.GONE);
			secondOptionalView.setVisibility(View.GONE);
			thirdOptionalView.setVisibility(View.GONE);
			fourthOptionalView.setVisibility(View.GONE);
		}
	}

	private void initDefaults() {
		// initialOffset is static on Act_Counting, so this value is shared with every instance of
		// that class.
		Act_Counting.initialOffset = -200;
	}

	@Override
	public void updatePanelHeight() {
		// With no lots, the panel shrinks to the header-only height; otherwise it uses the full
		// slide-up height.
		if (lotData.getRowCount() == 0)
			slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.HeadLVSlideUP));
		else
			slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.SlideUpHeight));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate sets up the content, or
		// Android rejects the request.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		initDefaults();
		initViews();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar takes the colour tied to the counting button of the home menu.
			int actionBarColor = HomeMenuFragment.colorFor(this, R.id.Btn_Home_Counting);
			actionBar.setBackgroundDrawable(new ColorDrawable(
					actionBarColor));
			actionBar.setLogo(R.drawable.ic_home);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_event, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean results = super.onPrepareOptionsMenu(menu);
		MenuItem actionAdd = menu.findItem(R.id.ActionBar_ID_Add);
		// The add action is forced visible after the parent's menu preparation has run.
		if (actionAdd != null)
			actionAdd.setVisible(true);

		return results;
	}

	public final int firstFragmentRequestCode = 1501;
	public final int secondFragmentRequestCode = 1502;
	public final int thirdFragmentRequestCode = 1503;
	public final int fourthFragmentRequestCode = 1504;
	public final int fifthFragmentRequestCode = 1505;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whether the panel is currently expanded.
		outState.putBoolean("saved_state_action_bar_hidden",
				slidingPanel.isExpanded());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gestures are measured in pixels on the header view; an upward movement gives a positive
		// deltaY.
		int action = event.getAction();

		int InCallThresold = 50;
		InCallThresold = Math.abs(InCallThresold);
		int OutCallThresold = 100;
		OutCallThresold = Math.abs(OutCallThresold);

		if (action == MotionEvent.ACTION_DOWN) {
			this.touchStartY = event.getY();
		} else if (action == MotionEvent.ACTION_UP) {
			float lastTouchY = event.getY();
			float deltaY = this.touchStartY - lastTouchY;
			// For example, down at 300 and up at 220 gives deltaY 80, which is above 50, so the
			// panel expands. Up at 270 gives 30, which is not enough, so nothing happens. Up at
			// 320 gives -20, and since every negative delta is below 100, any downward release
			// collapses the panel.
			if (deltaY > 0.0F && deltaY > InCallThresold) {
				this.slidingPanel.expandPanel();
			} else if ((deltaY < 0.0F) && (deltaY < OutCallThresold)) {
				this.slidingPanel.collapsePanel();
			}
		}
		// Returning false leaves the event unconsumed, so the header's click listener still
		// receives the tap.
		return false;
	}

	public void collapsePanel() {
		this.slidingPanel.collapsePanel();
	}
}
