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
		onModeChanged(dataSet);
		onStateChanged(dataSet);
	}

	public void onModeChanged(ClientDataSet dataSet) {}

	public void onStateChanged(ClientDataSet dataSet) {}

	/**
	 * ClientDataSet passes the field's name, then its value; DataField hands them in that order.
	 */
	public void onFieldChanged(ClientDataSet dataSet, String fieldName, String value) {}
}
