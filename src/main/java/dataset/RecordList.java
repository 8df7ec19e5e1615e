/*
 * Keeps records in an untyped ArrayList, exposed through the Collection interface and through
 * typed, index-based accessors. The typed getters cast elements to Record, so every stored element
 * must be a Record.
 */
package dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RecordList implements Collection {
    protected final ArrayList items;

    public RecordList() {
        items = new ArrayList();
    }

    public RecordList(final RecordList source) {
        // ArrayList's copy constructor reads source.toArray(), so the new list holds the same
        // Record objects, not copies.
        items = new ArrayList(source);
    }

    @Override
    public boolean add(final Object object) {
        // The cast throws ClassCastException for non-Record objects, whereas addAll adds elements
        // without any cast.
        return addRecord((Record) object);
    }

    @Override
    public boolean addAll(final Collection collection) {
        return items.addAll(collection);
    }

    public void insertAt(final int index, final Record object) {
        items.add(index, object);
    }

    public boolean addRecord(final Record object) {
        return items.add(object);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return items.contains(object);
    }

    @Override
    public boolean containsAll(final Collection collection) {
        return items.containsAll(collection);
    }

    /**
     * This grows only the backing array ahead of a known number of adds; the size is unchanged.
     */
    void reserve(final int capacity) {
        items.ensureCapacity(capacity);
    }

    public Record get(final int index) {
        return (Record) items.get(index);
    }

    public int indexOf(final Record object) {
        return items.indexOf(object);
    }

    public Record removeAt(final int location) {
        return (Record) items.remove(location);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return items.iterator();
    }

    @Override
    public boolean remove(final Object object) {
        // Removes the first equal element. Record does not override equals, so remove, contains
        // and indexOf all match by identity.
        return items.remove(object);
    }

    @Override
    public boolean removeAll(final Collection collection) {
        return items.removeAll(collection);
    }

    @Override
    public boolean retainAll(final Collection collection) {
        return items.retainAll(collection);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public Object[] toArray(final Object[] array) {
        return items.toArray(array);
    }

    public Record getRecord(final int index) { return get(index); }

    public int indexOfRecord(final Record record) { return indexOf(record); }
}
