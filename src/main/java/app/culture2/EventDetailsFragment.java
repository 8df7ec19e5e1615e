/*
 * Shows one stock-movement event in a dialog-style fragment that is not full screen: an origin and
 * a destination culture label, a list of incoming movements and a list of outgoing movements.
 * getInstance stores the event index, and onSaveInstanceState and onCreate carry it across
 * recreation. onViewCreated creates a StockMovementStore and then fills the labels, the entry list
 * and the exit list in that order, all from that one store. Each list first calls
 * loadStockMovements for the event with its own flag and then wraps one of the store's tables in
 * an ImageRow adapter.
 */
package app.culture2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.grid.ImageRow;
import app.stock.StockMovementStore;

import fr.ralrevex.android.hm1.R;

import ui.SupportFragmentBase;

public class EventDetailsFragment extends SupportFragmentBase
{
	/**
	 * Position of the event in the store's data, set by getInstance and saved under the key
	 * "eventIndex".
	 */
	private int eventIndex;
	private StockMovementStore eventStore;

	private void setupCloseButton(View container)
	{
		Button closeBtn = (Button) container.findViewById(R.id.DInfoEvent_BtnCLose);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}


	private void bindCultureLabels(View container)
	{
		TextView originCulture = (TextView) container.findViewWithTag("Tv_CulOrigin");
		TextView destCulture = (TextView) container.findViewWithTag("Tv_CulDest");
		// getCulture takes true for the origin label and false for the destination label, on the
		// same event index.
		originCulture.setText(eventStore.getCulture(eventIndex, true));
		destCulture.setText(eventStore.getCulture(eventIndex, false));
	}


	private void setupEntryList(View container)
	{
		// The flag false loads before the adapter is built over movementTable. setupExitList
		// repeats this pattern with true and originTable, so each list's load call runs right
		// before its table is wrapped.
		eventStore.loadStockMovements(eventIndex, false);
		
		ListView lvEntry = (ListView) container.findViewWithTag("lv_Mouvement_Stock_Ent");
		// Each row binds only the IM_COMMENT column into the rowlv_mouvement_stock layout.
		String[] fieldMapping = new String[]{"IM_COMMENT"};
		ImageRow adapter = new ImageRow(getActivity(), R.layout.rowlv_mouvement_stock, eventStore.movementTable, fieldMapping, eventStore);
		lvEntry.setAdapter(adapter);
	}


	private void setupExitList(View container)
	{
		eventStore.loadStockMovements(eventIndex, true);
		
		ListView lvExit = (ListView) container.findViewWithTag("lv_Mouvement_Stock_Sor");
		String[] fieldMapping = new String[]{"IM_COMMENT"};
		ImageRow adapter = new ImageRow(getActivity(), R.layout.rowlv_mouvement_stock, eventStore.originTable, fieldMapping, eventStore);
		lvExit.setAdapter(adapter);
	}


	public static EventDetailsFragment getInstance(Context context, boolean addContainer, int eventIndex)
	{
		// The index is put in a plain field, not in fragment arguments, so the saved-state bundle
		// is what keeps it when the system recreates the fragment.
		EventDetailsFragment frag = (EventDetailsFragment) SupportFragmentBase.newInstance(context, EventDetailsFragment.class, addContainer);
		frag.eventIndex = eventIndex;
		return frag;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// If the key is absent, the value already in the field is kept.
			eventIndex = savedInstanceState.getInt("eventIndex", eventIndex);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("eventIndex", eventIndex);
	}


	@Override
	protected int[] getDialogSize()
	{
		final int width = resources.getDimensionPixelSize(R.dimen.FragInfo_Width);
		final int height = resources.getDimensionPixelSize(R.dimen.FragInfo_Height);
		return new int[] { width, height };
	}


	@Override
	protected boolean isFullScreen()
	{
		return false;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_event_details, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The store is created here, before the label and list setup calls that all read it, so
		// those calls must stay after this line.
		eventStore = new StockMovementStore(context);

		bindCultureLabels(view);
		setupEntryList(view);
		setupExitList(view);

		setupCloseButton(view);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the title bar from the dialog built by the base class.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
