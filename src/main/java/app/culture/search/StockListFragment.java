/*
 * Shows stock rows from a ClientDataSet in a single-column RecyclerView, with a quantity header
 * chosen by the user's display preference. newInstance passes the dataset and the lot model
 * separately. onViewCreated sets up the views, then builds a StockEditRow over the dataset with
 * the model attached and quantities hidden, but only when the dataset is set. refreshAdapter,
 * reloadData and onResume all just redraw the existing adapter.
 */
package app.culture.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.grid.StockEditRow;
import app.stock.LotStockBase;
import dataset.ClientDataSet;

import fr.ralrevex.android.hm1.R;

public class StockListFragment extends BaseFragment {

  private RecyclerView recyclerView;
  /**
   * Public, and null until onViewCreated finds a dataset.
   */
  public StockEditRow stockAdapter;

  private ClientDataSet items;

  private LotStockBase lotModel;

  private TextView percentView;
  private TextView calculatedQtyView;

  private void setupViews() {

    recyclerView = (RecyclerView)getViewById(R.id.lv_data);
    // With no animator, full redraws after notifyDataSetChanged run without change animations.
    recyclerView.setItemAnimator(null);

    percentView = (TextView)getViewById(R.id.ACounting_TvPercent);
    // The percent and calculated-quantity labels of the shared layout are hidden on this list.
    percentView.setVisibility(View.GONE);

    calculatedQtyView = (TextView)getViewById(R.id.ACounting_TvQteCalculed);
    calculatedQtyView.setVisibility(View.GONE);

    TextView qtyTextView = (TextView)getViewById(R.id.QteAfficher);
    SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(context);
    String value = shr.getString(
        getResources().getString(R.string.pref_AffichageQte_key),
        getResources().getString(R.string.value_affichage_Qte_Dispo)
    );

    // An unset preference defaults to the available-quantity value, so the header then reads
    // available; any other stored value shows the reserved label.
    if (value.equals(getString(R.string.value_affichage_Qte_Dispo)))  {
      qtyTextView.setText(getString(R.string.Counting_Lab_Qty_Available));
    } else {
      qtyTextView.setText(getString(R.string.Counting_Lab_Qty_Reserved));
    }

    setupRecycler();

  }

  private void setupRecycler() {

    recyclerView.setHasFixedSize(false);

    // Span 1 lays the rows out as a plain vertical list.
    GridLayoutManager layoutManager = new GridLayoutManager(context,1);
    recyclerView.setLayoutManager(layoutManager);

  }

  public static Fragment newInstance(Context context, LotStockBase lotModel, ClientDataSet items) {

    StockListFragment fragment = (StockListFragment)BaseFragment.newInstance(context, StockListFragment.class);

    fragment.items = items;
    fragment.lotModel = lotModel;

    return fragment;

  }

  public void refreshAdapter() {

    if (stockAdapter != null) {

      stockAdapter.notifyDataSetChanged();

    }

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.layout_list_lot_event, container,false);
  }

  @Override
  protected boolean isFullScreen() {return false;}

  @Override
  public void onResume() {

    super.onResume();

    if (stockAdapter != null) {

      stockAdapter.notifyDataSetChanged();

    }

  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupViews();
    // Without a dataset the views are still set up but no adapter is attached, and the refresh
    // methods then do nothing.
    if (items == null) {
      return;
    }

    String[] tags = new String[]{
        "IM_Container",
        "Tag_SPhysiqueHorsUL1",
        "Tag_QteHorsUl1",
        "Tag_QteAffichee",
        "Tag_Sphy",
        "CLICK_DESIGNATION",
        "ROW_CLICK"
    };

    // Rows come from items while lotModel is passed alongside, unlike LotEventListFragment, which
    // reads rows from the model's own stockTable.
    stockAdapter = new StockEditRow(context, R.layout.rowlv_listlotstock, items, tags, lotModel);
    stockAdapter.setQtyHidden(true);

    recyclerView.setAdapter(stockAdapter);

  }

  public void reloadData() {

    if (stockAdapter != null)
      stockAdapter.notifyDataSetChanged();

  }

}
