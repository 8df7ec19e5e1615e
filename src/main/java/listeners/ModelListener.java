/*
 * Base observer that receives a ClientDataSet's notifications and hands each one to the hook names
 * subclasses override, which do nothing by default.
 */
package listeners;

import dataset.ClientDataSet;

/**
 * Observer of a ClientDataSet: its data, its current row or state, and its fields. The second
 * name of each hook is the one some observers override.
 */
public abstract class ModelListener
{
	public void onDataChanged(ClientDataSet dataSet)
	{
		onDataSetChanged(dataSet);
	}

	public void onDataSetChanged(ClientDataSet dataSet) {}

	public void onRowChanged(ClientDataSet dataSet)
	{
		// A row change runs onModeChanged before onStateChanged, so an override of both sees them
		// in that order.
		onModeChanged(dataSet);
		onStateChanged(dataSet);
	}

	public void onModeChanged(ClientDataSet dataSet) {}

	public void onStateChanged(ClientDataSet dataSet) {}

	/**
	 * DataField hands the new value first, then the field's name.
	 */
	public void onFieldChanged(ClientDataSet dataSet, String value, String fieldName) {}
}
