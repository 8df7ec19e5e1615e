/*
 * Mobile form of the stock-out screen that puts lot details in a sliding-up panel. onCreate themes
 * the action bar, sets the slide offset and runs setupViews, which binds the header views,
 * registers panel callbacks and sizes the top area. The header opens the panel on an upward drag
 * and closes it on a tap or a downward drag. The expand and collapse callbacks toggle the detail
 * containers and the menuOpen flag, and the current fragment decides whether menuOpen is set.
 * onActivityResult writes edited lot fields or a motif code to the data tables and passes request
 * codes 1501 to 1505 on to the current fragment.
 */
package fr.ralrevex.android.hm1;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.culture.AppHelper;

import ui.BaseFragment;

import fr.ralrevex.android.utilitaires.viewpagerIndicator.SlidingUpPanelLayout;

import app.util.AppUtils;

import data.AppConfig;

public class Act_Out_Mobile extends Act_Out implements View.OnTouchListener {

  /**
   * Y position of the last ACTION_DOWN on the header; the matching ACTION_UP uses it to measure
   * the drag.
   */
  private float ypos_pressed;
  private SlidingUpPanelLayout slidingPanel;
  private TextView headQtyText;
  private LinearLayout infoHeaderContainer;
  private LinearLayout restContainer;

  /**
   * These constant final ints act as case labels in onActivityResult, and the five fragment codes
   * share one branch there.
   */
  public final int requestCodeMotif = 1500;
  public final int requestCodeFragment1 = 1501;
  public final int requestCodeFragment2 = 1502;
  public final int requestCodeFragment3 = 1503;
  public final int requestCodeFragment4 = 1504;
  public final int requestCodeFragment5 = 1505;

  /**
   * Needs the layout already in place, because every view is looked up with findViewById; onCreate
   * calls it last.
   */
  private void setupViews() {
    slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

      @Override
      public void onPanelSlide(View panel, float slideOffset) {
      }

      @Override
      public void onPanelExpanded(View panel) {
        slidingPanel.setSlidingEnabled(true);
        headQtyText.setCompoundDrawables(null, null, null, null);
        infoHeaderContainer.setVisibility(View.VISIBLE);
        restContainer.setVisibility(View.VISIBLE);
        // When lot rows exist, each expansion sets the height back to SlideUpHeight. With no rows,
        // the height chosen by updatePanelHeight stays.
        if (detailData.getRowCount() != 0) {
          slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.SlideUpHeight));
        }

        // Verifier le fragment courant
        // Si BaseFragment, annuler le menu coulisseau par défaut
        final Fragment currentFragment = AppHelper.getCurrentFragment(Act_Out_Mobile.this);
        // menuOpen is true only when the current fragment is not a BaseFragment, and that includes
        // a null fragment, because null fails instanceof.
        menuOpen = !(currentFragment instanceof BaseFragment);
      }

      @Override
      public void onPanelCollapsed(View panel) {
        // Dragging the panel is off once it is closed, so only the header handler can reopen it.
        // menuOpen is cleared on every collapse, whatever the fragment.
        slidingPanel.setSlidingEnabled(false);
        headQtyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navigation_expand, 0, 0, 0);
        infoHeaderContainer.setVisibility(View.GONE);
        restContainer.setVisibility(View.INVISIBLE);
        menuOpen = false;
      }

      @Override
      public void onPanelAnchored(View panel) {

      }
    });

    headQtyText = (TextView) findViewById(R.id.tv_head_listv_qty);
    infoHeaderContainer = (LinearLayout) findViewById(R.id
                                                       .LlInfoHeaderQte);
    restContainer = (LinearLayout) findViewById(R.id.ACountingM_InfoRestContainer);
    headQtyText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        slidingPanel.collapsePanel();
      }
    });

    // onTouch returns false, so the view still does its own click handling after the gesture code
    // runs.
    headQtyText.setOnTouchListener(this);

    ((ImageView) findViewById(R.id.ACounting_BtnAddLots)).setVisibility(View.GONE);

    int screenheight = AppUtils.getScreenHeight(this);
    // Four fifths of the screen height after integer division: 1920 px gives 384 * 4 = 1536.
    int screenheigthtBy5 = screenheight / 5;
    findViewById(R.id.ContainerSlideUpMenuTopSide)
            .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenheigthtBy5 * 4));

    final AppConfig config = AppConfig.getInstance(this);
    // ul1Prepared shows or hides all four extra views together.
    if (config.ul1Prepared) {
      extraHeader.setVisibility(View.VISIBLE);
      extraValue.setVisibility(View.VISIBLE);
      extraLabel.setVisibility(View.VISIBLE);
      extraPanel.setVisibility(View.VISIBLE);
    } else {
      extraHeader.setVisibility(View.GONE);
      extraValue.setVisibility(View.GONE);
      extraLabel.setVisibility(View.GONE);
      extraPanel.setVisibility(View.GONE);
    }

  }

  private void resetSlideOffset() {
    // Starting slide offset; onCreate sets it after theming the action bar and before setupViews.
    slideOffset = -200f;
  }

  @Override
  public void updatePanelHeight() {
    // With no detail rows the panel shows only the header height; with rows it uses SlideUpHeight.
    if (detailData.getRowCount() == 0) {
      slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.HeadLVSlideUP));
    }
    else {
      slidingPanel.setPanelHeight((int) getResources().getDimension(R.dimen.SlideUpHeight));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        // Result from the lot detail screen. Each field counts as changed only if its extra is
        // present and differs from the stored value, so a missing priority extra leaves
        // STOPRIORITY as it was.
        case 1000:
          Bundle extras = data.getExtras();
          if (extras != null) {
            String savedDate = dataModule.stockTable.fieldByName("STOBEGINDATEAVAILABLE").getAsString();
            String selectedDate = extras.getString(getString(R.string.ExtraActDetailLot_CdsDate));
            boolean isDateModified = selectedDate != null && !savedDate.equals(selectedDate);

            String savedPriority = dataModule.stockTable.fieldByName("STOPRIORITY").getAsString();
            String selectedPriority = extras.getString(getString(R.string.ExtraActDetailLot_Priority));
            boolean isPriorityModified = selectedPriority != null && !savedPriority
                    .equals(selectedPriority);

            String savedComment = dataModule.stockTable.fieldByName("STOCOMMENT").getAsString();
            String selectedComment = extras.getString(getString(R.string.ExtraActDetailLot_Comment));
            boolean isCommentModified = selectedComment != null && !savedComment
                    .equals(selectedComment);

            // The stock row is edited and posted once, and only if at least one field changed.
            // Each changed field also sets its matching Is...Modified flag to 1.
            if (isDateModified || isCommentModified || isPriorityModified) {
              dataModule.stockTable.edit();
              if (isDateModified) {
                // The date is written through setInputText, while priority and comment use
                // setAsString.
                dataModule.stockTable.fieldByName("STOBEGINDATEAVAILABLE").setInputText(selectedDate);
                dataModule.stockTable.fieldByName("IsDateModified").setAsInteger(1);
              }
              if (isPriorityModified) {
                dataModule.stockTable.fieldByName("STOPRIORITY").setAsString(selectedPriority);
                dataModule.stockTable.fieldByName("IsPriorityModified").setAsInteger(1);
              }
              if (isCommentModified) {
                dataModule.stockTable.fieldByName("STOCOMMENT").setAsString(selectedComment);
                dataModule.stockTable.fieldByName("IsCommentModified").setAsInteger(1);
              }
              dataModule.stockTable.post();
            }
          }
          break;
        case requestCodeMotif:
          String selectedValue = data
                  .getStringExtra(getString(R.string.Extra_SelectValue));
          // The header row is left in edit state, unlike the lot row above, which is posted.
          dataModule.cultureTable.edit();
          dataModule.cultureTable.fieldByName("LEVCODEMOTIF").setAsString(selectedValue);
          break;
        // requestcode = 1501
        case requestCodeFragment1:
        case requestCodeFragment2:
        case requestCodeFragment3:
        case requestCodeFragment4:
        case requestCodeFragment5:
          // A request is passed on only if the current fragment is a BaseFragment; otherwise the
          // result is dropped.
          final Fragment currentFragment = AppHelper.getCurrentFragment(this);
          if (currentFragment instanceof BaseFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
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

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setLogo(R.drawable.ic_home);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    // Runs after super.onCreate, because setupViews looks up views in the layout that is already
    // in place by then.
    resetSlideOffset();

    setupViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.act_event, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final boolean ret = super.onPrepareOptionsMenu(menu);
    // A menu without ActionBar_ID_Add is left as it is, because the item is only hidden when
    // found.
    final MenuItem menuItem = menu.findItem(R.id.ActionBar_ID_Add);
    if (menuItem != null) {
      menuItem.setVisible(false);
    }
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
        // Press at y=300 and release at y=240 gives 60, which is over 50 and expands the panel.
        // Release at y=350 gives -50 and collapses it. A 20 px upward move does neither.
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

  /**
   * Public entry point for closing the panel from outside the activity.
   */
  public void collapsePanel() {
    slidingPanel.collapsePanel();
  }

}
