/*
 * Shows a searchable list of lots on the fabrication screen. Each onResume starts a LoadLotsTask
 * with the search box text. Its background step builds a fresh LotStockList for the phase ids and
 * loads a first page. Its UI step wraps that model in a RowColorAdapter and hands it to the list
 * view. After that, typed queries reload the same model through the adapter's query listener, and
 * scrolling asks it for more pages. lotModel and lotAdapter are shared by the task and these
 * callbacks, and every resume replaces them.
 */
package app.culture.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import app.culture.StockQueries;
import data.AppConfig;
import app.grid.RowColorAdapter;
import app.stock.LotStockList;
import app.util.ProgressTask;

import fr.ralrevex.android.fwk.graphique.ListViewProgressLoad;
import fr.ralrevex.android.hm1.Act_Fabrication;
import fr.ralrevex.android.hm1.R;

public class FabricationLotListFragment extends Fragment {

  private LotStockList lotModel;
  private RowColorAdapter lotAdapter;
  private ListViewProgressLoad listView;
  private SearchView searchView;

  public static FabricationLotListFragment newInstance(Bundle parameters) {
    FabricationLotListFragment fragment = new FabricationLotListFragment();
    fragment.setArguments(parameters);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.frag_list_lot, container,false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // onViewCreated has already bound searchView before the first resume, so this is the box's
    // text; the empty string covers a missing view.
    String query = searchView != null ? searchView.getQuery().toString() : "";
    new LoadLotsTask(getActivity(), ProgressTask.ProgressMode.PROGRESS_ON).execute(query);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getActivity() != null) {
      ((Act_Fabrication)getActivity()).setTitleAndSubtitle(getString(R.string.Act_Label_ListLotFabrication),"");
    }

    listView = view.findViewById(R.id.lvCustomSearch);
    searchView = view.findViewById(R.id.fabrication_numSerie);

  }

  private class LoadLotsTask extends ProgressTask {

    public LoadLotsTask(Context context, ProgressTask.ProgressMode mode) {
      super(context, mode);
    }

    /**
     * Returns an empty string on success, or else the exception's message (its toString when the
     * message is null), so the failure text reaches onPostExecute2.
     */
    @Override
    protected String doInBackground2(Object... inputArgs) {
      super.doInBackground2(inputArgs);
      try {
        lotModel = new LotStockList(getActivity(), StockQueries.getPhaseIds(getActivity()));
        lotModel.appendPage(inputArgs[0].toString());
      } catch (Exception e) {
        if (e.getMessage() != null) {
          return e.getMessage();
        } else {
          return e.toString();
        }
      }
      return "";
    }

    @Override
    protected void onPostExecute2(String result) {
      super.onPostExecute2(result);

      // Builds no adapter while no model exists; a model left from an earlier resume is still
      // used.
      if (lotModel == null) {
        return;
      }

      String[] tags = new String[] {
          "ROW_CLICK",
          "ROW_CONTAINER",
      };

      lotAdapter = new RowColorAdapter(
          getActivity(), R.layout.rowlv_fabrication_listlot, lotModel.lotTable, tags, searchView
      );

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      // A stored -1 turns live filtering off with a zero delay; any other value is the delay in
      // milliseconds, 1000 when unset.
      int delay = Integer.parseInt(
          settings.getString(
              getString(R.string.pref_desactivateAutomaticalSearch),"1000"
          )
      );
      boolean filterMode = delay != -1;

      AppConfig config = AppConfig.getInstance(context);
      lotAdapter.setHighlightColor(config.highlightColor);
      lotAdapter.setDelayMillis(delay == -1 ? 0 : delay);
      lotAdapter.setLiveFilter(filterMode);

      // Each query reloads the shared model with the text and redraws the list, and does nothing
      // until both model and adapter exist.
      lotAdapter.setQueryListener((text) -> {

        FabricationLotListFragment fragment = outerFragment();

        if (fragment.lotModel != null && fragment.lotAdapter != null) {
          fragment.lotModel.reload(text);
          fragment.lotAdapter.notifyDataSetChanged();
        }

      });

      listView.configure(lotAdapter, 80, new ListViewProgressLoad.ItemCountLoader() {
        @Override
        public void onLoaded(Integer count) { }

        @Override
        public int loadItemCount() {
          // Loads the next page with the current query and returns what appendPage reports, or -1
          // when the search view is missing.
          return searchView != null ? lotModel.appendPage(searchView.getQuery()) : -1;
        }

      });

    }

    private FabricationLotListFragment outerFragment() {
      return FabricationLotListFragment.this;
    }

  }

}
