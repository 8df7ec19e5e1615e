/*
 * Lists the stock rows of a lot model in a single-column RecyclerView. newInstance stores the
 * model in a field. onViewCreated first binds and sets up the recycler, then builds a StockEditRow
 * over the model's stockTable with quantities hidden, but only when the model is set.
 * refreshAdapter and onResume redraw the rows after the shared model changes.
 */
package app.culture.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.grid.StockEditRow;
import app.stock.LotStockBase;

import fr.ralrevex.android.hm1.R;

public class LotEventListFragment extends BaseFragment {

  private RecyclerView recyclerView;
  protected StockEditRow lotAdapter;

  private LotStockBase lotModel;
  protected boolean loaded = false;

  public static Fragment newInstance(Context context, LotStockBase lotModel) {

    LotEventListFragment fragment = (LotEventListFragment)BaseFragment.newInstance(context, LotEventListFragment.class);

    fragment.lotModel = lotModel;

    return fragment;

  }

  private void bindViews() {

    recyclerView = (RecyclerView)getViewById(R.id.lv_data);
    // With no item animator, notifyDataSetChanged redraws rows without change animations.
    recyclerView.setItemAnimator(null);

    ImageView addLotsButton = (ImageView)getViewById(R.id.ACounting_BtnAddLots);

    // The layout may have no add-lots button, hence the null check before hiding it.
    if (addLotsButton != null) {

      addLotsButton.setVisibility(View.GONE);

    }

    setupRecycler();

  }

  private void setupRecycler() {

    recyclerView.setHasFixedSize(false);

    // A grid with span 1 lays rows out as a vertical list.
    GridLayoutManager layoutManager = new GridLayoutManager(context,1);
    recyclerView.setLayoutManager(layoutManager);

  }

  public void refreshAdapter() {

    if (lotAdapter != null) {

      lotAdapter.notifyDataSetChanged();

    }

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.layout_list_lot_event, container,false);
  }

  @Override
  protected boolean isFullScreen() {
    return false;
  }

  @Override
  public void onResume() {

    super.onResume();

    if (lotAdapter != null) {

      lotAdapter.notifyDataSetChanged();

    }

  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    bindViews();
    // Without a model the recycler is still set up but gets no adapter, so the list stays empty
    // and refreshAdapter does nothing.
    if (lotModel == null) {
      return;
    }

    // The same tag set StockListFragment passes with this row layout.
    String[] tags = new String[]{
        "IM_Container",
        "Tag_SPhysiqueHorsUL1",
        "Tag_QteHorsUl1",
        "Tag_QteAffichee",
        "Tag_Sphy",
        "CLICK_DESIGNATION",
        "ROW_CLICK"
    };

    lotAdapter = new StockEditRow(context, R.layout.rowlv_listlotstock, lotModel.stockTable, tags, lotModel);
    lotAdapter.setQtyHidden(true);

    recyclerView.setAdapter(lotAdapter);

  }

}
