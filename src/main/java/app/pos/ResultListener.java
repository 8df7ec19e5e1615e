package app.pos;

import android.os.IInterface;

/**
 * Binder callback slot of Scanner2.scan; the client always passes null.
 */
public interface ResultListener extends IInterface {
}
