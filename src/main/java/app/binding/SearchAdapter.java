/*
 * Connects a SearchView to a data set adapter without filtering rows itself. The query is handed
 * to a QueryListener, debounced through a Handler during live filtering or run on submit
 * otherwise, and the result count is refreshed each time. bindWidget colours each query term in
 * bound text views, optionally matching on accent-stripped text, and posts a NearEndListener call
 * when the last row is bound. nearEndRowCount links the two paths: every query change or clear
 * resets it to -1, so the next last-row bind reports again.
 */
package app.binding;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import dataset.ClientDataSet;
import dataset.Record;

import app.util.AppUtils;
import app.util.KeyboardUtils;
import app.util.StringUtils;

import fr.ralrevex.android.hm1.R;

public abstract class SearchAdapter extends BaseDataAdapter {
	private SearchView searchView;
	private Context context;
	/**
	 * Both constructors pass false, so accent-stripped matching stays off.
	 */
	private boolean normalizeEnabled;
	private TextView resultCountView;
	private int highlightColor = -1;
	private Handler handler;
	private boolean liveFilter;
	private QueryListener queryListener;
	private int delayMillis;
	private int overrideColor = -1;
	private NearEndListener nearEndListener;
	/**
	 * Row count at the last near-end report; -1 means none since the last query change.
	 */
	private int nearEndRowCount = -1;

	public interface QueryListener {
		void onQueryChanged(CharSequence query);
	}

	/**
	 * Told, with the current query, when the last row of the data set is bound.
	 */
	public interface NearEndListener {
		void onNearEnd(String query);
	}

	public interface Submitter {
	}

	public interface Clearer {
	}

	/**
	 * initialLiveFilter chooses between filtering on every change and filtering only on submit.
	 */
	public SearchAdapter(Context context, int itemViewResource, ClientDataSet dataSet, String[] displayFields, SearchView searchView, boolean initialLiveFilter) {
		super(context, itemViewResource, dataSet, displayFields);
		init(context, searchView, initialLiveFilter, false);
	}

	public SearchAdapter(Context context, int itemViewResource, ClientDataSet dataSet, String[] displayFields, SearchView searchView) {
		super(context, itemViewResource, dataSet, displayFields);
		init(context, searchView, true, false);
	}

	private void init(Context context, final SearchView searchView, boolean liveFilterEnabled, boolean normalize) {
		this.normalizeEnabled = normalize;
		this.liveFilter = liveFilterEnabled;
		this.context = context;
		handler = new Handler();
		this.searchView = searchView;

		// Finds the platform close button by resource name; if it is absent, no click handler is
		// attached.
		int closeButtonId = context.getResources().getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButton = (ImageView) searchView.findViewById(closeButtonId);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the text without submitting, resets near-end tracking, and tells the
					// listener directly that the query is empty.
					searchView.setQuery("", false);
					nearEndRowCount = -1;
					if (queryListener != null) {
						queryListener.onQueryChanged("");
					}
				}
			});
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (liveFilter) {
					// Cancelling first means rapid typing yields a single run, delayMillis after
					// the last change.
					handler.removeCallbacks(searchRunnable);
					handler.postDelayed(searchRunnable, delayMillis);
					return true;
				}
				// Returning false when not live leaves the change unhandled for the SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit runs the search synchronously only in submit mode; returning false keeps
				// the SearchView's default submit handling.
				if (!liveFilter) {
					searchRunnable.run();
				}
				return false;
			}

			private final Runnable searchRunnable = new Runnable() {
				@Override
				public void run() {
					if (resultCountView != null) {
						resultCountView.setText(dataSet.getRowCount() + " " + SearchAdapter.this.context.getString(R.string.resultsLabel));
					}
					nearEndRowCount = -1;
					if (queryListener != null) {
						queryListener.onQueryChanged(searchView.getQuery().toString());
					}
					// The keyboard is hidden after a delayed live search or any submit-mode
					// search, and kept open for zero-delay live filtering.
					if (delayMillis != 0 || !liveFilter) {
						KeyboardUtils.hideKeyboard(SearchAdapter.this.context, searchView);
					}
				}
			};
		});

		// Closing only refreshes the count; the query listener is not told.
		searchView.setOnCloseListener(() -> {
			updateResultCount();
			return true;
		});
	}

	public void updateResultCount() {
		if (resultCountView != null) {
			resultCountView.setText(dataSet.getRowCount() + " " + context.getString(R.string.resultsLabel));
		}
	}

	public boolean getLiveFilter() {
		return liveFilter;
	}

	public void setLiveFilter(boolean value) {
		liveFilter = value;
	}

	public void setQueryListener(QueryListener listener) {
		this.queryListener = listener;
	}

	/**
	 * Read on each text change; the default of zero posts the search immediately.
	 */
	public void setDelayMillis(int delay) {
		this.delayMillis = delay;
	}

	public void setOnNearEndListener(NearEndListener listener) {
		this.nearEndListener = listener;
	}

	@Override
	protected void bindWidget(View widget, View itemView, String fieldName, Record record, int position) {
		if (widget instanceof TextView) {
			highlightMatches((TextView) widget);
		}
		// Posted, so the listener may change the data set once this row is bound; told once per
		// row count, so a page that adds no rows does not ask again on every rebind.
		if (nearEndListener != null && position == dataSet.getRowCount() - 1 && nearEndRowCount != dataSet.getRowCount()) {
			nearEndRowCount = dataSet.getRowCount();
			final String query = searchView == null ? "" : searchView.getQuery().toString();
			handler.post(() -> nearEndListener.onNearEnd(query));
		}
	}

	private void highlightMatches(TextView textView) {
		String text = textView.getText().toString();
		String normalizedText = text;

		String queryText = "";
		if (searchView != null) {
			queryText = searchView.getQuery().toString();
		}
		// Terms split on single spaces, so doubled spaces produce empty terms.
		String[] terms = queryText.split(" ");

		// Match on accent-stripped text while keeping the original text for display
		if (normalizeEnabled && searchView != null) {
			normalizedText = AppUtils.removeAccents(context, text);
			queryText = searchView.getQuery().toString();
			queryText = AppUtils.removeAccents(context, queryText);
			terms = queryText.split(" ");
		}

		SpannableString spannable = new SpannableString(text);
		for (String term : terms) {
			// Only the first case-insensitive occurrence of each term is coloured, with
			// overrideColor above the theme colour from highlightColor, above red.
			int start = StringUtils.indexOfIgnoreCase(normalizedText, term);
			if (start != -1) {
				int end = start + term.length();
				int color = Color.RED;
				if (highlightColor != -1) {
					color = AppUtils.getThemeColor(context, highlightColor, R.attr.colorAccent);
				}
				if (overrideColor != -1) {
					color = overrideColor;
				}
				spannable.setSpan(new ForegroundColorSpan(color), start, end, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
			}
			// An empty term, from an empty query or doubled spaces, paints the whole text with the
			// hint colour through applyDefaultColor.
			if (term.isEmpty()) {
				applyDefaultColor(spannable, text.length());
			}
		}
		textView.setText(spannable);
	}

	/**
	 * Subclasses may override this to change how text looks when a term is empty.
	 */
	protected void applyDefaultColor(SpannableString spannable, int length) {
		int defaultColor = context.getResources().getColor(R.color.hintColor);
		spannable.setSpan(new ForegroundColorSpan(defaultColor), 0, length, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
	}

	public void setOverrideColor(int color) {
		this.overrideColor = color;
	}

	/**
	 * Shows the current row count at once rather than waiting for the next query.
	 */
	public void setResultCountView(TextView textView) {
		this.resultCountView = textView;
		resultCountView.setText(dataSet.getRowCount() + " " + context.getString(R.string.resultsLabel));
	}

	public void setHighlightColor(int color) {
		this.highlightColor = color;
	}
}
