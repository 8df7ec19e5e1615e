package app.descriptors;

import enums.EntryList;
import enums.EntryLists;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Built once from values(), so getEntries returns the same list instance every time.
     */
    private static final EntryList $ENTRIES = EntryLists.of(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
