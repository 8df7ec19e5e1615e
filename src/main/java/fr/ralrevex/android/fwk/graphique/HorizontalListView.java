/*
 * Shows adapter items in a row that scrolls sideways, keeping only children that overlap the
 * visible width and recycling removed ones through a queue handed back to the adapter. Gestures
 * and flings change scrollX; each onLayout turns the change since the last layout into a shift,
 * drops children pushed off either edge, fetches items at both ends, and lays every child side by
 * side from leftOffset. firstIndex is the position just before the first child and lastIndex the
 * next position to add, so child i shows item firstIndex + 1 + i.
 */
package fr.ralrevex.android.fwk.graphique;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

import fr.ralrevex.android.hm1.R;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private int dividerColor;
	private int itemSpacing;
	private int leftOffset = 0;
	/**
	 * -1 means no item lies before the first child, which stops fillLeft.
	 */
	private int firstIndex = -1;
	/**
	 * Next adapter position fillRight will add; it equals getCount() once the last item is placed.
	 */
	private int lastIndex = 0;
	/**
	 * Unbounded until fillRight places the last item and computes the real limit.
	 */
	private int maxScrollX = Integer.MAX_VALUE;
	private int scrollX;
	private int previousScrollX;
	private ListAdapter adapter;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Views removed from either edge, handed back to adapter.getView as convertView; poll gives
	 * null when it is empty, letting the adapter create a new view. reset() does not empty it.
	 */
	private Queue viewCache = new LinkedList();
	private OnItemClickListener onItemClickListener;
	private OnItemSelectedListener onItemSelectedListener;
	
	// Permet d'avoir la taille d'une ligne pour la méthode setSelection : je l'initialise à zéro pour avoir quelque chose par défaut.
	private int childWidth = 0;

	/*
	 * Observer for when our adapter changes, triggers the HorizontalListView to
	 * update and rebuild its views.
	 */
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			// Any data change restarts from position 0 with all children removed.
			reset();
			removeAllViewsInLayout();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {

			return HorizontalListView.this.handleDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			return HorizontalListView.this.handleFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is positive when the finger moves left, so scrollX grows and the
				// content moves left.
				scrollX += (int) distanceX;
				
				Rect rect = new Rect();
				int left, right;
				
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					left = child.getLeft();
					right = child.getRight();
					rect.set(left, child.getTop(), right, child.getBottom());
					// The child under the gesture's starting point gets its normal background
					// back, undoing the pressed colour set on ACTION_DOWN in dispatchTouchEvent.
					if (rect.contains((int) e1.getX(), (int) e1.getY())) {
						child.setBackground(createItemBackground(child.getMeasuredWidth()));
						break;
					}
				}
				
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			Rect rect = new Rect();
			int left, right;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				left = child.getLeft();
				right = child.getRight();
				rect.set(left, child.getTop(), right, child.getBottom());
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					if (onItemClickListener != null) {
						// Example: firstIndex 4 and the tapped child at index 2 give position 7;
						// the id argument is always 0.
						onItemClickListener.onItemClick(HorizontalListView.this, child, firstIndex + 1 + i, 0);
					}

					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(HorizontalListView.this, child, firstIndex + 1 + i,
								0);
					}
					break;
				}
			}

			return true;
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		reset();
	}

	private void addChildView(View child, int position) {

		LayoutParams params = child.getLayoutParams();
		// Children without layout params get FILL_PARENT in both directions.
		if (params == null) {
			params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
		
		// itemSpacing is kept across reset(), so it applies to every child added.
		child.setPadding(itemSpacing, 0, itemSpacing, 0);
		int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		int height = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		// Measured with this view's size as an upper bound; fillLeft, fillRight and positionItems
		// rely on the measured width.
		child.measure(width, height);
		
		child.setBackground(createItemBackground(child.getMeasuredWidth()));
		// Position 0 puts the child first, -1 appends it last.
		addViewInLayout(child, position, params, true);
		
	}

	private static ShapeDrawable createRoundRectDrawable(float topLeft, float topRight, float bottomLeft,
			float bottomRight, int fillColor) {

		ShapeDrawable drawable = new ShapeDrawable();
		// Passed to RoundRectShape as the outer radii, one x,y pair per corner; every caller here
		// passes zeros, so corners are square.
		float[] radii = { topRight, bottomRight, topRight, bottomLeft, topLeft, bottomRight, topLeft, bottomLeft };
		drawable.setShape(new RoundRectShape(radii, null, null));
		drawable.getPaint().setColor(fillColor);
		return drawable;
	}

	// Permet de créer une décoration pour chaque lignes.
	private LayerDrawable createItemBackground(int width) {

		// Define background shape
		Drawable[] layers = new Drawable[2];
		layers[0] = createRoundRectDrawable(0, 0, 0, 0, dividerColor);
		layers[1] = createRoundRectDrawable(0, 0, 0, 0, getResources().getColor(android.R.color.transparent));

		LayerDrawable backgroundBG = new LayerDrawable(layers);
		// Layer 0 is inset width-1 from the left and 15 from top and bottom, leaving a one-pixel
		// divider at the right edge. Example: width 120 gives a dividerColor line from x 119 to
		// 120, 15 pixels short at each end; layer 1 stops one pixel before it.
		backgroundBG.setLayerInset(0, width - 1, 15, 0, 15);
		backgroundBG.setLayerInset(1, 0, 0, 1, 0);

		return backgroundBG;
	}

	private void fillEdges(int scrollFactor) {

		int left, right;

		View lastChild = getChildAt(getChildCount() - 1);
		if (lastChild != null) {
			right = lastChild.getRight();
			// Remembered for setSelection, which assumes every item has this width.
			childWidth = lastChild.getMeasuredWidth();
			System.out.println("HHK:" + childWidth);
		} else {
			right = 0;
		}
		// The right side is filled first; the left edge is then read afresh from the first child.
		fillRight(right, scrollFactor);

		View firstChild = getChildAt(0);
		if (firstChild != null) {
			left = firstChild.getLeft();
		} else {
			left = 0;
		}
		fillLeft(left, scrollFactor);
	}

	private void fillLeft(int left, int scrollFactor) {
		// Adds earlier items while the first child's left edge, after the pending shift, is still
		// inside the view; each one pulls leftOffset back by its width so positionItems starts
		// further left.
		while (left + scrollFactor > 0 && firstIndex >= 0) {
			View child = adapter.getView(firstIndex, (View) viewCache.poll(), this);

			addChildView(child, 0);
			
			left -= child.getMeasuredWidth();
			firstIndex--;
			leftOffset -= child.getMeasuredWidth();

		}
	}

	private void fillRight(int right, int scrollFactor) {
		while (right + scrollFactor < getWidth() && lastIndex < adapter.getCount()) {
			View child = adapter.getView(lastIndex, (View) viewCache.poll(), this);
			addChildView(child, -1);
			right += child.getMeasuredWidth();

			if (lastIndex == adapter.getCount() - 1) {
				// Set when the last item is added. Example: previousScrollX 0, right 900 and width
				// 600 give maxScrollX 300; content narrower than the view is clamped to 0 below.
				maxScrollX = previousScrollX + right - getWidth();
			}
			if (maxScrollX < 0) {
				maxScrollX = 0;
			}
			lastIndex++;

		}
	}

	private void positionItems(int scrollFactor) {

		if (getChildCount() > 0) {
			// Children are laid touching each other from leftOffset shifted by this pass's
			// scrollFactor, which is then folded into leftOffset.
			int childLeft = leftOffset + scrollFactor;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
			leftOffset += scrollFactor;
		}
	}

	private void removeNonVisibleViews(int scrollFactor) {

		// Remove non visible views from left
		View firstChild = getChildAt(0);
		// A child whose right edge would be at or left of 0 after the shift is off screen;
		// leftOffset moves right by its width because the next child becomes first.
		while (firstChild != null && firstChild.getRight() + scrollFactor <= 0) {
			
			leftOffset += firstChild.getMeasuredWidth();
			viewCache.offer(firstChild);
			removeViewInLayout(firstChild);
			firstIndex++;
			firstChild = getChildAt(0);
		}

		// Remove non visible views from right
		View last = getChildAt(getChildCount() - 1);
		// On the right, a child starting at or beyond the width is dropped and lastIndex steps
		// back so fillRight can add it again later.
		while (last != null && last.getLeft() + scrollFactor >= getWidth()) {
			viewCache.offer(last);
			removeViewInLayout(last);
			lastIndex--;
			last = getChildAt(getChildCount() - 1);
		}
	}

	private void reset() {
		// Only resets indexes and scroll state; callers remove the children themselves, and a new
		// Scroller and GestureDetector replace the old ones.
		firstIndex = -1;
		lastIndex = 0;
		leftOffset = 0;
		previousScrollX = 0;
		scrollX = 0;
		maxScrollX = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Pressed feedback is drawn only when a listener is set: the pressed colour on
		// ACTION_DOWN, the normal background again on ACTION_UP.
		if (onItemClickListener != null || onItemSelectedListener != null) {
			Rect rect = new Rect();
			int left, right;

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				left = child.getLeft();
				right = child.getRight();
				rect.set(left, child.getTop(), right, child.getBottom());
				if (rect.contains((int) ev.getX(), (int) ev.getY())) {
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						child.setBackgroundColor(getContext().getResources().getColor(R.color.item_pressed));
						break;
					case MotionEvent.ACTION_UP:
						child.setBackground(createItemBackground(child.getMeasuredWidth()));
						break;
					}
					break;
				}
			}
		}
		super.dispatchTouchEvent(ev);
		// Children still receive the event, but the gesture detector's answer is what this view
		// returns.
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked, so there is never a selected view.
		return null;
	}

	protected boolean handleDown(MotionEvent e) {
		// A touch stops any running fling at its current position.
		scroller.forceFinished(true);
		return true;
	}

	protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (HorizontalListView.this) {
			// Velocity is negated because scrollX grows as content moves left; the fling is
			// bounded to 0 through maxScrollX.
			scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
		}
		requestLayout();

		return true;
	}

	@Override
	synchronized protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (adapter == null) {
			return;
		}

		if (scroller.computeScrollOffset()) {
			scrollX = scroller.getCurrX();
		}

		// We don't want the scroller to keep scrolling when we reach either edge of the scrollable list.
		if (scrollX < 0) {
			scrollX = 0;
			scroller.forceFinished(true);
		}
		if (scrollX > maxScrollX) {
			scrollX = maxScrollX;
			scroller.forceFinished(true);
		}

		// Example: previousScrollX 100 and scrollX 130 give -30, moving every child 30 pixels
		// left.
		int scrollFactor = previousScrollX - scrollX;
		// Removal runs first so fillEdges sees the edges after off-screen children are gone.
		removeNonVisibleViews(scrollFactor);
		fillEdges(scrollFactor);
		positionItems(scrollFactor);
		previousScrollX = scrollX;

		if (!scroller.isFinished()) {
			// Posting another layout keeps the fling moving frame by frame until the scroller
			// finishes.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * Applies only to backgrounds created afterwards; no layout is requested.
	 */
	public void setDividerColor(int color) {
		dividerColor = color;
	}

	/**
	 * Used as the left and right padding of children added afterwards.
	 */
	public void setItemSpacing(int spacing) {
		itemSpacing = spacing;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		
		// Absolute, not relative to the current scroll. Example: position 3 with childWidth 120
		// scrolls to 360, clamped in the next onLayout. childWidth is 0 until a layout has run, so
		// the list stays at the start before then.
		scrollX = position * childWidth;
		requestLayout();
			
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// The old adapter is detached so its changes no longer reset this view.
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}

		this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);

		reset();
		removeAllViewsInLayout();
		requestLayout();

	}
}
