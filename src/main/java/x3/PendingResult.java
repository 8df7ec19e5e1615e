/*
 * Abstract pending result: a caller either blocks with a timeout for the Result or registers a
 * callback that receives a Status.
 */
package x3;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult {

    public abstract Result await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback callback);

    public interface ResultCallback {
        void onResult(Status status);
    }
}
