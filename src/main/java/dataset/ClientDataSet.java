/*
 * Holds rows from a database cursor or SQL query in memory, keeps a current row position, and runs
 * a browse, edit, insert and delete state machine over them. Loads go through openQuery or
 * loadCursor, which clear the rows, build field definitions from the cursor's columns when none
 * exist, and wrap each cursor row in a Record. Edits start with edit, append, insert or
 * appendCopy; post writes the current row to tableName using the configured field lists and where
 * clauses, and cancel reverts it. Moving to another row posts a pending edit first. ModelListener
 * objects and one DbTableCallback hear about data, row and field changes, and validation
 * exceptions raised inside these operations are logged and, on the main thread, shown in a dialog.
 */
package dataset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.Dialogs;
import app.util.StringUtils;
import dataset.FieldDef.FieldKind;
import dataset.FieldDef.FieldType;
import exceptions.ValidationException;
import exceptions.ValidationException2;
import listeners.DbTableCallback;
import listeners.ModelListener;
import fr.ralrevex.android.hm1.R;

/**
 * The rows are the RecordList's own items, so size, get, removeAt and insertAt act on them
 * directly, while the current position is kept apart in rowIndex.
 */
public class ClientDataSet extends RecordList implements Serializable
{
	public enum FilterOperator
	{
		EQUAL, NOT_EQUAL, EQUAL_IGNORE_CASE, NOT_EQUAL_IGNORE_CASE
	}
	
	public enum SortOrder
	{
		ASC, DESC, NONE
	}
	
	/**
	 * BROWSE is the only state in which the position may move or a new row be started; EDIT and
	 * INSERT are left through post or cancel, and delete sets DELETE and resets it to BROWSE at
	 * its end.
	 */
	public enum EditState
	{
		BROWSE, EDIT, INSERT, DELETE
	}
	
	public String tableName = "";
	/**
	 * Field names whose values, in order, fill the arguments of updateWhere; a name containing
	 * OLD_ takes the row's stored value for the name without that prefix.
	 */
	public String[] whereFields;
	public String[] updateFields;
	public String[] insertFields;
	/**
	 * Same scheme as whereFields but for deleteWhere; dates are bound as stored values, other
	 * types as display text.
	 */
	public String[] deleteFields;
	public String updateWhere = "";
	public String deleteWhere = "";
	/**
	 * Gates row and field notifications, and is the execEvent that loadCursor and openQuery pass
	 * on; data-changed events follow execEvent instead.
	 */
	public boolean eventsEnabled = true;
	EditState state = EditState.BROWSE;
	/**
	 * -1 means no current row; size() means past the last row, which is what isEof tests.
	 */
	private int rowIndex = -1;
	boolean loaded;
	/**
	 * When true, a load that yields rows lands on row 0; when false, a load keeps the old position
	 * if it is still in range.
	 */
	public boolean autoFirst = true;
	transient Context context;
	private transient ArrayList listeners = new ArrayList();
	transient DbTableCallback eventListener;
	private HashMap attributes = new HashMap();
	private RecordList index;
	/**
	 * Left empty, it is filled from the column names of the first non-empty cursor; new Records
	 * are built against this list.
	 */
	public ArrayList<FieldDef> fieldDefs = new ArrayList<FieldDef>();
	/** fieldDefs under the name some callers use (the same list). */
	public final ArrayList<FieldDef> fields = fieldDefs;
	
	public ClientDataSet(Context context)
	{
		setContext(context);
	}
	
	/**
	 * Default deserialization leaves the transient listeners null, which would make every notify
	 * loop throw; context and eventListener stay null until set again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		listeners = new ArrayList();
	}
	
	/**
	 * Writes the current row's updateFields back to tableName, matching rows with updateWhere; it
	 * returns without writing when tableName is empty or no update fields are set, and otherwise
	 * needs whereFields to be non-null.
	 */
	private void updateRecord()
	{
		if (tableName.equals("") == true || updateFields == null || updateFields.length <= 0)
		{
			return;
		}
		
		ContentValues values = new ContentValues();
		for (String fieldName : updateFields)
		{
			DataField field = getField(fieldName);
			
			// Float fields go in through getFloat so the column receives a number; every other
			// type is written as the field's raw value string.
			if (field.definition.type == FieldType.dtfFloat)
			{
				values.put(fieldName, field.getFloat());
			}
			else
			{
				values.put(fieldName, field.value);
			}
		}
		
		String[] values2 = new String[whereFields.length];
		for (int index = 0; index < whereFields.length; index++)
		{
			String fieldName = whereFields[index];
			
			// For example OLD_CODE becomes CODE and is read through getOldValue, from the Record's
			// getFieldValue, rather than from the DataField's value; replace removes every OLD_ in
			// the name.
			if (fieldName.contains("OLD_"))
			{
				fieldName = fieldName.replace("OLD_", "");
				values2[index] = getOldValue(fieldName);
			}
			else
			{
				DataField field = getField(fieldName);
				values2[index] = field.value;
			}
		}
		
		DataBaseHelper.getDatabase(context).update(tableName, values, updateWhere, values2);
	}
	
	/**
	 * Unlike the other notifiers, it ignores eventsEnabled and fires only on its execEvent
	 * argument.
	 */
	private void notifyDataChanged(boolean execEvent)
	{
		if (execEvent == true)
		{
			for (Object element : listeners)
			{
				((ModelListener) element).onDataChanged(this);				
			}
		}
	}
	
	private void notifyRowChanged()
	{
		if (eventsEnabled == true)
		{
			for (Object element : listeners)
			{
				((ModelListener) element).onRowChanged(this);
			}
		}
	}
	
	/**
	 * Asks the current Record to revert; does nothing when no row is current.
	 */
	private void restoreRow()
	{
		if (rowIndex >= 0 && rowIndex < size())
		{
			Record row = get(rowIndex);
			row.revert();
		}
	}
	
	private void insertRecord()
	{
		if (tableName.equals ("") == true || insertFields == null || insertFields.length <= 0)
		{
			return;
		}
		
		ContentValues values = new ContentValues();
		for (String fieldName : insertFields)
		{
			DataField field = getField(fieldName);
			
			if (field.definition.type == FieldType.dtfFloat)
			{
				values.put(fieldName, field.getFloat());
			}
			else
			{
				values.put(fieldName, field.value);
			}
		}
		
		DataBaseHelper.getDatabase(context).insertOrThrow(tableName, null, values);
	}
	
	/**
	 * Asks the current Record to commit its values once a post has succeeded; does nothing when no
	 * row is current.
	 */
	private void finishRowEdit()
	{
		if (rowIndex >= 0 && rowIndex < size())
		{
			Record row = get(rowIndex);
			row.commit();
		}
	}
	
	/**
	 * Returns an empty string rather than null when no row is current.
	 */
	private String getOldValue(String fieldName)
	{
		if (rowIndex >= 0 && rowIndex < size())
		{
			Record row = get(rowIndex);
			
			return row.getFieldValue(fieldName);
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * With no current row, returns a detached field with an empty value built from a fresh
	 * FieldDef, so callers get a field object rather than null.
	 */
	public DataField getField(String fieldName)
	{
		if (rowIndex >= 0 && rowIndex < size())
		{
			Record row = get(rowIndex);
			DataField field = row.getField(fieldName);
			
			return field;
		}
		else
		{
			FieldDef fieldDef = new FieldDef(fieldName);
			return new DataField(fieldDef, "", null, this);
		}
	}
	
	public DataField fieldByName(String fieldName) { return getField(fieldName); }

	/**
	 * Compares each named field's getText with the value at the same position, checking fields
	 * from last to first; the inner loop only runs out, leaving index2 at -1, when all fields
	 * matched. For example names {A,B} and values {x,y}: a row with B=y but A=z breaks at index2 0
	 * and the next row is tried. Null or mismatched arrays give false.
	 */
	public boolean hasMatch(String[] fieldNames, String[] values)
	{
		if (fieldNames == null || values == null || fieldNames.length != values.length)
		{
			return false;
		}
		
		int index2;
		Record row;
		DataField field;
		int size = size();
		
		for (int index = 0; index < size; index++)
		{
			row = get(index);
			index2 = fieldNames.length;
			
			while (--index2 >= 0)
			{
				field = row.getField(fieldNames[index2]);
				
				if (values[index2].equals(field.getText()) == false)
				{
					break;
				}
			}
			
			if (index2 < 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Notifie au CDS qu'il a changé car un des champ a été modifie
	 * @param fieldValue La nouvelle valeur
	 */
	void notifyFieldChanged (String fieldName, String fieldValue)
	{
		if (eventsEnabled == false)
		{
			return;
		}
		
		for (Object element : listeners)
		{
			((ModelListener) element).onFieldChanged(this, fieldName, fieldValue);
		}
	}
	
	/**
	 * Expects rowIndex to point at a row and calls loadFromCursor on it before handing it out;
	 * cancel and delete use it to capture the row they pass to the callbacks.
	 */
	public Record getEditableRow()
	{
		Record row = get(rowIndex);
		row.loadFromCursor();
		
		return row;		
	}
	
	public Record getRow(int index)
	{
		if (index < 0 || index >= size())
		{
			return null;
		}
		else
		{
			return get(index);			
		}
	}
	
	public Record getRecord(int index) { return getRow(index); }

	public int indexOfRecord(Record row) { return indexOf(row); }

	public boolean isClosed() { return false; }

	public void openCursor(Cursor cursor) { loadCursor(cursor); }

	public void deleteRecord() { delete(); }

	public boolean moveFirst() { return first(); }

	public boolean moveNext() { return next(); }

	public int getRowIndex()
	{
		return rowIndex;
	}
	
	public Record getCurrentRow()
	{
		return get(rowIndex);
	}
	
	public int getRowCount()
	{
		return size();
	}
	
	public EditState getState()
	{
		return state;
	}
	
	/**
	 * Adds getFloat of the field over every row, whatever the current row is; an empty set gives
	 * 0.
	 */
	public float sumField(String fieldName)
	{
		float result = 0;
		
		for (Object item2 : this)
		{
			Record row = (Record) item2;
			result += row.getField(fieldName).getFloat();
		}
		
		return result;
	}
	
	/**
	 * Same matching as hasMatch, but returns the first matching position, or -1, and leaves
	 * rowIndex unchanged.
	 */
	public int indexOfRow(String[] fieldNames, String[] values)
	{
		if (fieldNames == null || values == null || fieldNames.length != values.length)
		{
			return -1;
		}
		
		Record row;
		DataField field;
		int size = size();
		int index2;
		
		for (int index = 0; index < size; index++)
		{
			row = get(index);
			index2 = fieldNames.length;
			
			while (--index2 >= 0)
			{
				field = row.getField(fieldNames[index2]);
				
				if (values[index2].equals(field.getText()) == false)
				{
					break;
				}
			}
			
			if (index2 < 0)
			{
				return index;
			}
		}
		
		return -1;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	 * An empty set counts as at the end; otherwise only the past-the-end position does. With 3
	 * rows, next() from row 2 calls goTo(3), which sets rowIndex to 3, and isEof becomes true.
	 */
	public boolean isEof()
	{
		if (size() == 0)
		{
			return true;
		}
		else
		{
			return rowIndex == size();
		}
	}
	
	public boolean isFirstRow()
	{
		return rowIndex == 0 && size() != 0;
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public boolean isLastRow()
	{
		int rowCount = size();
		
		return rowIndex == rowCount - 1 && rowCount != 0;
	}
	
	public void loadCursor(Cursor cursor)
	{
		loadCursorAt(cursor, eventsEnabled);
	}
	
	/**
	 * clear drops the rows and resets rowIndex to -1, so the old position is saved first. For
	 * example an old index of 5, 3 new rows and autoFirst false leave rowIndex at -1.
	 */
	public void loadCursorAt(Cursor cursor, boolean execEvent)
	{
		int oldRowIndex = rowIndex;
		
		clear();
		fillFromCursor(cursor, execEvent);
		
		if (isEmpty() == false && autoFirst == true)
		{
			rowIndex = 0;
		}
		
		else if (isEmpty() == false && oldRowIndex > -1 && oldRowIndex <= size() - 1)
		{
			rowIndex = oldRowIndex;
		}
	}
	
	public void openQuery(String sql)
	{
		openQueryAt(sql, eventsEnabled);
	}
	
	public void openQueryAt(String sql, boolean execEvent)
	{
		Cursor cursor;
		
	    cursor = DataBaseHelper.getDatabase(context).rawQuery(sql, null);
	    loadCursorAt(cursor, execEvent);
	}
	
	/**
	 * Appends cursor rows to the rows already held, so loadCursorAt clears first while
	 * fillFromQuery adds to the existing rows.
	 */
	public void fillFromCursor(Cursor cursor, boolean execEvent)
	{
		Record record;
		
		int rowCount = cursor.getCount();
		
		if (rowCount > 0)
		{
			reserve(size() + rowCount);
			String[] columnNames = cursor.getColumnNames();
			
			if (fieldDefs.isEmpty())
			{
				for (String item1 : columnNames)
				{
					FieldDef fieldDef = new FieldDef(item1);
					fieldDefs.add(fieldDef);
				}
			}
			
			FieldDef fieldDef;
			int columnIndex;
			int index = fieldDefs.size();
			// Position in the cursor of each field definition, -1 when absent
			int[] indexMap = new int[index];
			String fieldName;
			
			// Maps each field definition to its cursor column by a case-insensitive name match;
			// non-data kinds and names missing from the cursor map to -1. The search starts at the
			// last column, so with duplicate names the last one wins. Definitions [ID, NAME] over
			// columns [name, id] give [1, 0].
			while (--index >= 0)
			{
				fieldDef = fieldDefs.get(index);
				columnIndex = -1;
				
				if (fieldDef.kind == FieldKind.tfData)
				{
					int index2 = columnNames.length;
					

					while (--index2 >= 0)
					{
						fieldName = columnNames[index2];
						
						
						if (StringUtils.equalsIgnoreCaseNullSafe(fieldName, fieldDef.name))
						{
							columnIndex = index2;
							break;
						}
					}
					
					if (columnIndex == -1)
					{
						AppUtils.logLine(fieldDef.name + " n'est pas dans le cusor");	
						AppUtils.doNothing();
					}
				}
				
				indexMap[index] = columnIndex;
			}
			
			
			
			// One loader holds the cursor and the column map for all rows; each Record gets its
			// row position in the cursor.
			SharedCursor rowLoader = new SharedCursor(cursor, indexMap);
			
			for (int index2 = 0; index2 < rowCount; index2++)
			{
				record = Record.create(this, rowLoader, index2);
				addRecord(record);
			}
			
		}
		
		// Fires even when the cursor had no rows, as long as execEvent is set.
		notifyDataChanged(execEvent);
	}
	
	/**
	 * Adds the query's rows without clearing the current ones, unlike openQuery.
	 */
	public void fillFromQuery(String sql, boolean execEvent)
	{
		Cursor cursor;
		
	    cursor = DataBaseHelper.getDatabase(context).rawQuery(sql, null);
	    fillFromCursor(cursor, execEvent);
	}
	
	/**
	 * 
	 * @param fieldNames
	 *            Tableau des noms de champ du CDS a tester
	 * @param values
	 *            Tableau des valeurs a rechercher. Pour les dates et dates+heures,
	 *            les valeurs sont comparees a la valeur du champ. Pour tous les
	 *            autres types de champ, les valeurs doivent etre au format
	 *            d'affichage.
	 */
	public boolean locate(String[] fieldNames, String[] values)
	{
		if (fieldNames == null || values == null || fieldNames.length != values.length)
		{
			return false;
		}
		
		Record row;
		
		int index2;
		DataField field;
		int size = size();
		for (int index = 0; index < size; index++)
		{
			row = get(index);
			index2 = fieldNames.length;
			
			while (--index2 >= 0)
			{
				field = row.getField(fieldNames[index2]);
				
				FieldType type = field.definition.type;
				String fieldData;
				
				if (type == FieldType.dtfDate || type == FieldType.dtfDateTime)
				{
					fieldData = field.getValue();
				}
				else
				{
					fieldData = field.getDisplayText();
				}
				
				if (values[index2].equals(fieldData) == false)
				{
					break;
				}
			}
			
			if (index2 < 0) 
			{
				if (goTo(index) == true)
				{
					return true;	
				}
				else
				{
					return false;
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * rowIndex is not adjusted, so after the move the current position may hold a different row.
	 */
	public void moveRow(int fromIndex, int toIndex)
	{
		Record row = get(fromIndex);
		removeAt(fromIndex);
		insertAt(toIndex, row);
	}
	
	/**
	 * Past the end, a pending edit or insert is posted first and on failure the position stays;
	 * otherwise rowIndex becomes size() and false is returned. Below zero, rowIndex becomes -1
	 * with no post. The same row returns true with no post. For any other row a pending edit is
	 * posted, and the move is refused while the state is still not BROWSE, which covers a failed
	 * post.
	 */
	public boolean goTo(int recNo)
	{
		try
		{
			int rowCount = size();
		
			if (recNo >= rowCount)
			{
				if ((state == EditState.EDIT || state == EditState.INSERT) && post() == false)
				{
					return false;
				}
				
				rowIndex = rowCount;
				return false;
			}
			else if (recNo < 0)
			{
				rowIndex = -1;
				return false;
			}
			else if (recNo == rowIndex)
			{
				return true;
			}
			else
			{
				if (state == EditState.EDIT || state == EditState.INSERT)
				{
					post();
				}
				
				if (state != EditState.BROWSE)
				{
					return false;
				}
				else
				{
					// rowIndex is already changed before afterRowChange, so a validation exception
					// from that callback leaves the new position in place.
					if (eventListener != null)
					{
						eventListener.beforeRowChange();
					}
					
					rowIndex = recNo;
					notifyRowChanged();
					
					if (eventListener != null)
					{
						eventListener.afterRowChange();
					}
				
					return true;
				}
			}
		}
		
		catch (ValidationException e)
		{
			// Dialogs only open on the main looper, since other threads may not touch the UI; the
			// exception is logged either way.
			if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
			AppUtils.logException(e);
		}
		
		catch (ValidationException2 e)
		{
			if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
			AppUtils.logException(e);
		}
		
		return false;
	}
	
	public boolean first()
	{
		return goTo(0);
	}
	
	/**
	 * A pending edit or insert is discarded without posting, because the state goes straight to
	 * BROWSE.
	 */
	@Override
	public void clear()
	{
		state = EditState.BROWSE;
		super.clear();
		rowIndex = -1;
		notifyRowChanged();
	}
	
	/**
	 * From rowIndex -1 this lands on row 0.
	 */
	public boolean next()
	{
		return goTo(rowIndex + 1);
	}
	
	public boolean prior()
	{
		return goTo(rowIndex - 1);
	}
	
	/**
	 * A listener added twice is held once.
	 */
	public void addListener(ModelListener listener)
	{
		if (listeners.contains(listener) == false)
		{
			listeners.add(listener);
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		AppUtils.logLine("CDS finalized");
	}
	
	public void setListener(DbTableCallback listener)
	{
		eventListener = listener;
	}

	/**
	 * Reorders the items in place with a comparator built from the sort map; rowIndex keeps its
	 * number, so it may now refer to another row. An empty map leaves the order as it is.
	 */
	public void sort(LinkedHashMap sortOrder)
	{
		if (index == null)
		{
			index = new RecordList(this);
		}
		
		if (sortOrder.isEmpty() == false) 
		{
			Collections.sort(items, RowComparator.forSortOrders(sortOrder));
		}
	}
	
	/**
	 * A pending EDIT is posted first but a pending INSERT is not, so a second append before post
	 * returns null. The new row goes at the end, becomes current, and reaches the table only
	 * through post.
	 */
	public Record append()
	{
		if (state == EditState.EDIT)
		{
			post();
		}
		
		if (state == EditState.BROWSE)
		{
			try
			{
				if (eventListener != null)
				{
					eventListener.beforeRowChange();
					eventListener.beforeInsert();	
				}
				
				state = EditState.INSERT;
				Record newRecord = new Record(this, fieldDefs);
				addRecord(newRecord);
				rowIndex = size() - 1;
				notifyRowChanged();
				
				if (eventListener != null)
				{
					eventListener.afterInsert();
					eventListener.afterRowChange();
				}
				
				return newRecord;
			}
			
			catch (ValidationException e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
				AppUtils.logException(e);
				return null;
			}
			
			catch (ValidationException2 e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
				AppUtils.logException(e);
				return null;
			}
		}
		
		else
		{
			return null;
		}
	}
	
	/**
	 * Same flow as append, but the new row is a copy of sourceRecord made for this set.
	 */
	public Record appendCopy(Record sourceRecord)
	{
		if (state == EditState.EDIT)
		{
			post();
		}
		
		if (state == EditState.BROWSE)
		{
			try
			{
				if (eventListener != null)
				{
					eventListener.beforeRowChange();
					eventListener.beforeInsert();	
				}
				
				state = EditState.INSERT;
				Record newRecord = sourceRecord.copy(this);
				addRecord(newRecord);
				rowIndex = size() - 1;
				notifyRowChanged();
				
				if (eventListener != null)
				{
					eventListener.afterInsert();
					eventListener.afterRowChange();
				}
		
				return newRecord;
			}
			
			catch (ValidationException e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
				AppUtils.logException(e);
				return null;
			}
			
			catch (ValidationException2 e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
				AppUtils.logException(e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	public void cancel()
	{
		if (state == EditState.BROWSE)
		{
			return;
		}
		else
		{
			// Captured before the switch so afterCancel receives the row even when an insert has
			// been removed from the list.
			Record row = getEditableRow();
			
			try
			{
				if (eventListener != null)
				{
					eventListener.beforeCancel();
				}

				// An EDIT reverts the row's values. An INSERT removes the new row, leaving the
				// original row current, or steps back one when the new row was at the end; prior()
				// does not post because the state is already BROWSE.
				switch (state)
				{
				case EDIT:
					restoreRow();
					state = EditState.BROWSE;
				break;
					
				case INSERT:
					removeAt(rowIndex);
					
					notifyRowChanged();
					
					state = EditState.BROWSE;
					if (rowIndex >= size())
					{
						prior();
					}
				break;
				}
				
				if (eventListener != null)
				{
					eventListener.afterCancel(row);
				}
			}
			
			catch (ValidationException e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
				AppUtils.logException(e);
			}
			
			catch (ValidationException2 e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
				AppUtils.logException(e);
			}
		}
	}
	
	/**
	 * Does nothing on an empty set; otherwise removes the current row from the list and, when
	 * tableName and deleteWhere are set, from the table.
	 */
	public void delete()
	{
		if (size() <= 0)
		{
			return;
		}
		
		Record row = getEditableRow();
		
		try
		{
			if (eventListener != null)
			{
				eventListener.beforeRowChange();
				eventListener.beforeDelete();
			}
			
			state = EditState.DELETE;
			
			if (!tableName.equals("") && !deleteWhere.equals(""))
			{
				String[] values = new String[deleteFields.length];
				
				for (int index = 0; index < deleteFields.length; index++)
				{
					String fieldName = deleteFields[index];
					
					// OLD_ names read the row's stored value; other names bind dates by stored
					// value and other types by display text, the same forms locate compares.
					if (fieldName.contains("OLD_"))
					{
						fieldName = fieldName.replace("OLD_", "");
						values[index] = getOldValue(fieldName);
					}
					else
					{
						DataField field = getField(fieldName);
						FieldType type = field.definition.type;
						
						if (type == FieldType.dtfDate || type == FieldType.dtfDateTime)
						{
							values[index] = field.getValue();
						}
						
						else
						{
							values[index] = field.getDisplayText();
						}
					}
				}
				
				DataBaseHelper.getDatabase(context).delete(tableName, deleteWhere, values);
			}
			
			removeAt(rowIndex);
			notifyRowChanged();
			
			// Keeps the position on a real row: with 3 rows, deleting row 2 leaves 2 rows and
			// rowIndex steps back to 1; deleting the only row leaves -1.
			if (rowIndex == size())
			{
				rowIndex--;
			}
			
			state = EditState.BROWSE;
			
			if (eventListener != null)
			{
				eventListener.afterDelete(row);
				eventListener.afterRowChange();
			}
		}
		
		catch (ValidationException e)
		{
			if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
			AppUtils.logException(e);
		}
		
		catch (ValidationException2 e)
		{
			if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Only acts in BROWSE; an empty set or no current row raises a validation error that is shown
	 * and logged here. Nothing is written until post.
	 */
	public void edit()
	{
		if (state == EditState.BROWSE)
		{
			try
			{
				if (this.isEmpty() == true || rowIndex < 0)
				{
					throw new ValidationException("Impossible de passer en edition sur un clientDataSet vide");
				}
				
				if (eventListener != null)
				{
					eventListener.beforeEdit();
				}

				state = EditState.EDIT;
				
				if (eventListener != null)
				{
					eventListener.afterEdit();
				}
			}
			
			catch (ValidationException e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
				AppUtils.logException(e);
			}
			
			catch (ValidationException2 e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
				AppUtils.logException(e);
			}
		}
	}
	
	/**
	 * With no current row it behaves as append. Otherwise the new row is inserted at rowIndex, so
	 * it becomes current and the former current row moves down one place.
	 */
	public Record insert()
	{
		if (rowIndex < 0)
		{
			return append();
		}
		else
		{
			if (state == EditState.EDIT)
			{
				post();
			}
			
			if (state == EditState.BROWSE)
			{
				try
				{
					if (eventListener != null)
					{
						eventListener.beforeRowChange();
						eventListener.beforeInsert();
					}
					
					state = EditState.INSERT;
					Record newRecord = new Record(this, fieldDefs);
					insertAt(rowIndex, newRecord);
					notifyRowChanged();
					
					if (eventListener != null)
					{
						eventListener.afterInsert();
						eventListener.afterRowChange();
					}
					
					return newRecord;
				}
				
				catch (ValidationException e)
				{
					if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
					AppUtils.logException(e);
					return null;
				}
				
				catch (ValidationException2 e)
				{
					if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
					AppUtils.logException(e);
					return null;
				}
			}
			else
			{
				return null;
			}
		}
	}
	
	public boolean post()
	{
		return postRow(true);
	}
	
	/**
	 * BROWSE has nothing to write and counts as success. execEvent only gates the callbacks. False
	 * comes only from a caught validation exception; one raised before the state reset leaves EDIT
	 * or INSERT in place. An SQLException from insertOrThrow is not caught here and reaches the
	 * caller.
	 */
	public boolean postRow(boolean execEvent)
	{
		if (state == EditState.BROWSE)
		{
			return true;
		}
		else
		{
			try
			{
				if (execEvent == true && eventListener != null)
				{
					eventListener.beforePost();
				}
				
				switch (state)
				{
				case EDIT:
					updateRecord();
				break;
					
				case INSERT:
					insertRecord();
					
					break;
				}
				
				// The state returns to BROWSE before the row is committed and the after callbacks
				// run.
				state = EditState.BROWSE;
				finishRowEdit();
				
				if (execEvent == true && eventListener != null)
				{
					eventListener.afterPost();
					eventListener.afterCommit();
				}
				
				return true;
			}
			
			catch (ValidationException e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationErrorTitle), e.getMessage(), context);
				AppUtils.logException(e);
			}
			
			catch (ValidationException2 e)
			{
				if (Looper.myLooper() == Looper.getMainLooper()) Dialogs.showDialog(context.getString(R.string.validationError2Title), e.getMessage(), context);
				AppUtils.logException(e);
			}
			
			return false;
		}
	}
}
