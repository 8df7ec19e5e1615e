/*
 * Mobile form of the movement screen that puts the quantity details in a sliding-up panel.
 * onCreate sets the swipe threshold, then setupViews binds the panel and header views, registers
 * the expand and collapse callbacks and sizes the top area. The header text opens the panel on an
 * upward drag and closes it on a tap or a downward drag. Expanding shows the detail containers and
 * turns swiping off; collapsing hides them and turns swiping back on. Selection screens send a
 * sector or motif code back through onActivityResult, which writes it into the culture table.
 */
package fr.ralrevex.android.hm1;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.culture.search.HomeMenuFragment;

import data.AppConfig;

import fr.ralrevex.android.utilitaires.viewpagerIndicator.SlidingUpPanelLayout;

import app.util.AppUtils;

public class Act_Movement_Mobile extends Act_Movement implements View.OnTouchListener {

  private SlidingUpPanelLayout slidingPanel;
  /**
   * Y position of the last ACTION_DOWN on the header, kept so the matching ACTION_UP can measure
   * how far the finger moved.
   */
  private float ypos_pressed;
  private TextView headQtyText;
  private LinearLayout infoHeaderContainer;
  private LinearLayout restContainer;
  private LinearLayout infoQteContainer;

  /**
   * A final int with a constant value is a compile-time constant, which is why onActivityResult
   * can use it as a case label.
   */
  public final int selectRequestCode = 1500;

  /**
   * Every view here comes from findViewById, so this needs the layout in place; onCreate calls it
   * after super.onCreate.
   */
  private void setupViews() {
    slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

      @Override
      public void onPanelSlide(View panel, float slideOffset) {
      }

      @Override
      public void onPanelExpanded(View panel) {
        // While open, the panel can slide, the expand arrow is removed and swiping is off so
        // gestures act on the details.
        slidingPanel.setSlidingEnabled(true);
        headQtyText.setCompoundDrawables(null, null, null, null);
        infoHeaderContainer.setVisibility(View.VISIBLE);
        restContainer.setVisibility(View.VISIBLE);
        swipeEnabled = false;

      }

      @Override
      public void onPanelCollapsed(View panel) {
        // Dragging the panel is off once it is closed, so only the header touch handler can reopen
        // it. INVISIBLE keeps the rest container's space, while GONE removes the header container
        // from layout.
        slidingPanel.setSlidingEnabled(false);
        headQtyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navigation_expand, 0, 0, 0);
        infoHeaderContainer.setVisibility(View.GONE);
        restContainer.setVisibility(View.INVISIBLE);
        swipeEnabled = true;
      }

      @Override
      public void onPanelAnchored(View panel) {

      }
    });

    // The callbacks above read these fields only when they run, which is why they can be assigned
    // after the listener is registered.
    headQtyText = (TextView) findViewById(R.id.tv_head_listv_qty);
    infoHeaderContainer = (LinearLayout) findViewById(R.id
                                                       .LlInfoHeaderQte);
    restContainer = (LinearLayout) findViewById(R.id.ACountingM_InfoRestContainer);
    infoQteContainer = (LinearLayout) findViewById(R.id.ACountingM_InfoQte);

    headQtyText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        slidingPanel.collapsePanel();
      }
    });

    // onTouch returns false, so the view still does its own click handling after the gesture code
    // runs.
    headQtyText.setOnTouchListener(this);

    int screenheight = AppUtils.getScreenHeight(this);
    // The top container gets four fifths of the screen height: 1920 px gives 384 * 4 = 1536.
    // Integer division drops the remainder, so 1922 px also gives 1536.
    int screenheigthtBy5 = screenheight / 5;
    findViewById(R.id.ContainerSlideUpMenuTopSide)
            .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenheigthtBy5 * 4));

    final AppConfig config = AppConfig.getInstance(this);
    // ul1Prepared shows or hides all four preparation views together.
    if (config.ul1Prepared) {
      remainingTagView.setVisibility(View.VISIBLE);
      remainingQtyView.setVisibility(View.VISIBLE);
      culTagView.setVisibility(View.VISIBLE);
      culUl1PrepView.setVisibility(View.VISIBLE);
    } else {
      remainingTagView.setVisibility(View.GONE);
      remainingQtyView.setVisibility(View.GONE);
      culTagView.setVisibility(View.GONE);
      culUl1PrepView.setVisibility(View.GONE);
    }

    // No add button on mobile
    findViewById(R.id.ACounting_BtnAddLots).setVisibility(View.GONE);
  }

  private void resetSlideOffset() {
    // Starting swipe threshold; onCreate sets it before setupViews runs.
    swipeThreshold = -200f;
  }

  @Override
  public void updatePanelHeight() {
    // With no stock rows the panel shows only the header height; with rows it uses the taller
    // SlideUpHeightForActMvnt.
    if (countingData.stockTable.getRowCount() == 0) {
      slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.HeadLVSlideUP));
    }
    else {
      slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.SlideUpHeightForActMvnt));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are handled only on RESULT_OK, and each handled request reads its value from the
    // Extra_SelectValue extra.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // Request 1000 returns a sector code. refreshEvent runs only when the code differs from
        // the stored one, and it runs before the new TAG_CODE_SECTEUR is written.
        case 1000: {
          String selectedSection = data.getStringExtra(getString(R.string
                                                                          .Extra_SelectValue));
          // If section changed
          if (!countingData.cultureTable.fieldByName("TAG_CODE_SECTEUR").getAsString()
                  .equals(selectedSection)) {
            countingData.refreshEvent();
            countingData.cultureTable.fieldByName("TAG_CODE_SECTEUR").setAsString(selectedSection);
          } // End if section changed
          break;
        }
        case selectRequestCode: {
          String selectedValue = data.getStringExtra(getString(R.string
                                                                     .Extra_SelectValue));
          // The culture row is put into edit mode before the motif is written and is not posted
          // here.
          countingData.cultureTable.edit();
          countingData.cultureTable.fieldByName("LEVCODEMOTIF").setAsString(selectedValue);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Android accepts a window feature only before content is added, so this call has to come
    // before super.onCreate.
    getWindow().requestFeature(9);

    super.onCreate(savedInstanceState);

    resetSlideOffset();

    setupViews();

    // Action bar theming
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The bar takes the same color as the movement button on the home menu.
      int color = HomeMenuFragment.colorFor(this, R.id.Btn_Home_Movement);
      ColorDrawable colorDrawable = new ColorDrawable(color);
      getSupportActionBar().setBackgroundDrawable(colorDrawable);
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
    boolean ret = super.onPrepareOptionsMenu(menu);
    // The Add action is hidden on this screen, as the add-lots button is in setupViews.
    menu.findItem(R.id.ActionBar_ID_Add).setVisible(false);
    return ret;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores whether the panel is expanded, under the key saved_state_action_bar_hidden.
    outState.putBoolean("saved_state_action_bar_hidden", slidingPanel.isExpanded());
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        ypos_pressed = event.getY();
        break;
      case MotionEvent.ACTION_UP:
        final float ypos_release = event.getY();
        // Press at y=300 and release at y=200 gives 100, which is over 50 and expands the panel.
        // Release at y=380 gives -80 and collapses it. A 30 px upward move does neither.
        float gestureY = ypos_pressed - ypos_release;
        // Gesture handling slide up
        if (gestureY > 0 && gestureY > Math.abs(50)) {
          slidingPanel.expandPanel();
        }
        // Gesture handling slide down
        else if (gestureY < 0 && gestureY < 100f) {
          slidingPanel.collapsePanel();
        }
        break;
    }

    // The event is not consumed, so the header's click listener still receives it.
    return false;

  }
}
