/*
 * Keeps an untyped list of items; releaseLast acts only on the entry at the last index.
 */
package app.compat;

import java.util.ArrayList;

import app.collections.ListUtil;

final class SessionStack {
    private final ArrayList items = new ArrayList();

    public SessionStack() {
    }

    public final void releaseLast() {
        int i = ListUtil.lastIndex(this.items);
        // A negative last index skips all work.
        if (-1 < i) {
            android.support.v4.media.session.b_2.a(this.items.get(i));
            throw null;
        }
    }
}
