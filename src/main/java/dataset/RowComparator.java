/*
 * Orders Record objects column by column, comparing each field according to its column type and
 * stopping at the first difference. That result is negated for DESC columns. forSortOrders reuses
 * one shared instance, so each call replaces the columns and orders seen by any earlier holder.
 */
package dataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import app.util.AppUtils;


final class RowComparator implements java.util.Comparator {

private static RowComparator instance;

private HashMap sortOrders;
private ArrayList columnNames;


private RowComparator() {
}

static RowComparator forSortOrders(HashMap sortOrders) {
  if(instance == null)
    instance = new RowComparator();
  instance.sortOrders = sortOrders;
  // Columns are compared in the HashMap's key order, which HashMap leaves unspecified.
  instance.columnNames = new ArrayList(sortOrders.keySet());
  return instance;
}

// compares column by column until the first difference
public int compareRows(Record record1, Record record2) {
  int compared = 0;
  for(Iterator it = columnNames.iterator(); it.hasNext(); ) {
    String name = (String)it.next();
    DataField f1 = record1.getField(name);
    DataField f2 = record2.getField(name);
    // Both fields are compared using the first record's field type.
    switch(f1.definition.type) {
      case dtfInteger:
        compared = Integer.compare(f1.getInt(), f2.getInt());
        break;
      case dtfFloat:
        compared = java.lang.Float.compare(f1.getFloat(), f2.getFloat());
        break;
      case dtfDate:
      case dtfDateTime:
        // Date values are parsed again from their text on every comparison.
        compared = AppUtils.parseDate(null, f1.getValue()).compareTo(AppUtils.parseDate(null, f2.getValue()));
        break;
      default:
        String dt = f2.getDisplayText();
        String dt1 = f1.getDisplayText();
        // A null text sorts before any non-null text; two null texts count as equal.
        if(dt1 == null || dt == null) compared = (dt1 == null ? 0 : 1) - (dt == null ? 0 : 1);
        else compared = dt1.compareToIgnoreCase(dt);
    }
    if(compared != 0) {
      // A DESC column turns, for example, 1 into -1, and the remaining columns are skipped.
      if(sortOrders.get(name) == ClientDataSet.SortOrder.DESC) compared = -compared;
      break;
    }
  }
  // Zero when every column matches or the map is empty.
  return compared;
}

@Override
public int compare(Object r1, Object r2) {
  return compareRows((Record)r1, (Record)r2);
}

} // class RowComparator
