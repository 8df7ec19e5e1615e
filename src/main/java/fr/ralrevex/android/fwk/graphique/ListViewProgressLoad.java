/*
 * A ListView that loads further items as the user scrolls near its end, with a progress bar in a
 * footer row while a load runs. The view registers itself as its own scroll listener, forwards
 * every callback to an optional client listener, and on each scroll decides whether to start a
 * load through loadMore. configure must be called before loads can start, since it supplies the
 * adapter, the page size and the loader that LoadMoreTask calls on a background thread. The
 * loadingMore and allLoaded flags, shared by loadMore, hideFooter and the task, stop overlapping
 * loads and any load after the data runs out.
 */
package fr.ralrevex.android.fwk.graphique;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import fr.ralrevex.android.hm1.R;

public class ListViewProgressLoad extends ListView implements AbsListView.OnScrollListener {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface ScrollStopListener {
        void onScrollStopped();
    }

    /**
     * Used by loadMore only when no LoadMoreListener is set; a null task from createTask is
     * ignored.
     */
    public interface AsyncTaskBuilder {
        /**
         * @return an extension of the {@link AsyncTask} class whose result is an Integer
         */
        AsyncTask createTask();
    }

    /**
     * Implement to be notified of item count loads
     */
    public interface ItemCountLoader {
        /**
         * Load the next items
         *
         * @return the number of items loaded
         */
        int loadItemCount();

        /**
         * Called once a load has finished
         *
         * @param count the number of items loaded
         */
        void onLoaded(Integer count);
    }

    /**
     * Once true, loadMore starts nothing until setIsAllLoaded(false) is called.
     */
    private boolean allLoaded;
    /**
     * Set by loadMore and cleared only by hideFooter, so each load must end with hideFooter or no
     * further load can start.
     */
    private boolean loadingMore = false;
    private BaseAdapter adapter;
    private ItemCountLoader itemCountLoader;
    private ScrollStopListener stopScrollingListener;
    private LoadMoreListener loadMoreListener;
    private AsyncTaskBuilder asyncTaskBuilder;
    private OnScrollListener scrollListener;

    private LayoutInflater inflater;
    private RelativeLayout footerView;
    private ProgressBar progressBar;

    /**
     * Expected page size: a load that returns fewer items marks the list complete, e.g. threshold
     * 20 and a load of 12 sets allLoaded.
     */
    private int loadThreshold;
    private int loadOffset;
    /**
     * Last state given to onScrollStateChanged; onScroll starts loads only while this is not idle.
     */
    private int scrollState;

    private class LoadMoreTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // With no loader the result is 0, which marks the list complete whenever the threshold
            // is positive.
            if (itemCountLoader != null) {
                return itemCountLoader.loadItemCount();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer aInteger) {
            super.onPostExecute(aInteger);
            if (aInteger < loadThreshold) {
                setIsAllLoaded(true);
            }
            // Clears loadingMore before the adapter refresh, so the scroll callbacks it causes may
            // start the next load.
            hideFooter();
            adapter.notifyDataSetChanged();
            if (itemCountLoader != null)
            {
                itemCountLoader.onLoaded(aInteger);
            }
        }
    }

    public ListViewProgressLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated and the view is not registered for scrolling,
        // so the footer and progress bar stay null.
        if (!isInEditMode()) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing this as parent with attachToRoot false gives the footer list layout params;
            // addFooterView then adds it as a row.
            footerView = (RelativeLayout) inflater.inflate(R.layout.load_more_footer, this, false);

            progressBar = (ProgressBar) footerView.findViewById(R.id.loadMoreProgressBar);

            addFooterView(footerView);

            // Calls super because setOnScrollListener is overridden to store only the client
            // listener; this registers the view itself as the real listener.
            super.setOnScrollListener(this);
        }
    }

    /**
     * Sets the load offset equal to the threshold and installs both a task builder and a load
     * listener; as loadMore prefers the listener, the builder takes effect only if the listener is
     * later set to null.
     */
    public void configure(BaseAdapter adapter, int loadThreshold, ItemCountLoader loader) {
        this.loadThreshold = loadThreshold;
        this.adapter = adapter;
        this.itemCountLoader = loader;
        setAdapter(adapter);
        setLoadOffset(loadThreshold);
        setOnStopScrollingListener(new ScrollStopListener() {
            @Override
            public void onScrollStopped() {
                ListViewProgressLoad.this.adapter.notifyDataSetChanged();
            }
        });

        setOnBuildLoadMoreAsyncTask(new AsyncTaskBuilder() {
            @Override
            public AsyncTask createTask() {
                return new LoadMoreTask();
            }
        });


        setOnLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                new LoadMoreTask().execute();
            }
        });
    }

    public void triggerLoadMore(int firstVisibleItem) {
        loadMore(loadMoreListener, firstVisibleItem);
    }

    /**
     * Starts a load when firstVisibleItem plus loadOffset reaches getCount(): with offset 20 and a
     * count of 40, a value of 25 gives 45, which starts a load.
     */
    public void loadMore(LoadMoreListener loadListener, int firstVisibleItem) {
        // listener to call whenever the user reach the end of the list, overrides asyncTaskBuilder
        boolean load =
                // there are still records to load
                !allLoaded &&
                        // a load is not already on going
                        !loadingMore &&
                        // user has come near the end of the list
                        firstVisibleItem + loadOffset >= getCount();
        if (load) {
            loadingMore = true;

            // Show the loading footer view
            progressBar.setVisibility(View.VISIBLE);

            Log.d("LoadMoreListView", "onLoadMore");
            // A listener takes precedence over the task builder.
            if (loadListener != null) {
                loadListener.onLoadMore();
            } else {
                if (asyncTaskBuilder != null) {
                    AsyncTask task = asyncTaskBuilder.createTask();
                    if (task != null) {
                        task.execute(new Void[0]);
                    }
                }
            }
        }
    }

    /**
     * Hides only the progress bar; the footer row stays in the list.
     */
    public void hideFooter() {
        progressBar.setVisibility(View.GONE);
        loadingMore = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (loadMoreListener != null || asyncTaskBuilder != null) {
            // Hide the footer when every item is visible,
            // otherwise load more items while the user is scrolling
            if ((!loadingMore && visibleItemCount == totalItemCount)) {
                progressBar.setVisibility(View.GONE);
            } else if (scrollState != SCROLL_STATE_IDLE) {
                // Passes the position just past the last visible row, so the offset is measured
                // from the bottom of the screen.
                triggerLoadMore(firstVisibleItem + visibleItemCount);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newScrollState) {
        // Stored before forwarding so later onScroll calls see the current state.
        scrollState = newScrollState;

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, newScrollState);
        }

        if (newScrollState == SCROLL_STATE_IDLE) {
            if (stopScrollingListener != null) {
                stopScrollingListener.onScrollStopped();
            }
        }
    }

    public void setIsAllLoaded(boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    public void setLoadOffset(int loadOffset) {
        this.loadOffset = loadOffset;
    }

    public void setOnBuildLoadMoreAsyncTask(AsyncTaskBuilder builder) {
        this.asyncTaskBuilder = builder;
    }

    public void setOnLoadMoreListener(LoadMoreListener loadListener) {
        this.loadMoreListener = loadListener;
    }

    /**
     * Does not call super, so this view stays the registered listener and relays callbacks to the
     * one stored here.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnStopScrollingListener(ScrollStopListener listener) {
        this.stopScrollingListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }
}
