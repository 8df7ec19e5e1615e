/*
 * Default, empty hooks for a data set's row events, several of which forward to a second hook so
 * that a subclass can override either name. Only afterInsert and afterRowChange keep state between
 * calls: the inserted flag set by an insert makes the next row change skip afterScroll.
 */
package listeners;

import dataset.Record;
import exceptions.DataException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

/**
 * Hooks of a ClientDataSet's row life cycle. ClientDataSet and Record call the first hook of each
 * pair; the one after it is the same hook under the name some callbacks override.
 */
public abstract class DbTableCallback
{
	/**
	 * Runs all three calculation hooks in this order on every call, so a subclass that overrides
	 * more than one sees each of them run.
	 */
	public void calculateFields(Record row) throws ValidationException, DataException
	{
		onCalcFields(row);
		onCalculate(row);
		onRowLoaded(row);
	}

	public void onCalcFields(Record row) {}

	public void onCalculate(Record row) {}

	public void onRowLoaded(Record row) {}

	public void beforeRowChange() throws ValidationException2 {}

	/** Set by afterInsert: the row change that follows an append is no scroll. */
	private boolean inserted;

	public void afterRowChange() throws ValidationException2
	{
		// A new row is not a move to another row: afterScroll (which reloads what depends on the
		// current row) runs only for real moves, so an edit that opens a new row keeps its data.
		if (inserted) inserted = false;
		else afterScroll();
	}

	public void afterScroll() {}

	public void beforeInsert() {}

	public void afterInsert() throws ValidationException2
	{
		// The flag stays set until the next afterRowChange, which then skips afterScroll once,
		// whatever row change that is.
		inserted = true;
		onNewRecord();
	}

	public void onNewRecord() {}

	public void beforeEdit() throws ValidationException2
	{
		beforeChange();
	}

	public void beforeChange() {}

	public void afterEdit() throws ValidationException2
	{
		onEdit();
	}

	public void onEdit() {}

	public void beforePost() throws ValidationException2
	{
		// validate is the single check made before a post; the default one accepts every row.
		validate();
	}

	public void validate() throws ValidationException {}

	public void afterPost() {}

	/** After afterPost, once the posted row and what afterPost wrote are saved. */
	public void afterCommit() {}

	public void beforeCancel() throws ValidationException2
	{
		onCancel();
	}

	public void onCancel() {}

	public void afterCancel(Record row) throws ValidationException2 {}

	public void beforeDelete() throws ValidationException2
	{
		onDelete();
	}

	public void onDelete() throws ValidationException {}

	public void afterDelete(Record row) throws ValidationException2 {}
}
