/*
 * Factories for Google API pending results that are already complete when returned. The return
 * type is the library's PendingResult, not the class of that name in this package.
 */
package x3;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.StatusPendingResult;
import com.google.android.gms.common.internal.Preconditions;

public abstract class PendingResults {

    /**
     * Accepts only a non-null result whose status is not successful. It builds a
     * ConstantPendingResult and sets the result at once, so await returns without waiting.
     */
    public static PendingResult immediateResult(Result result, ApiClient client) {
        // A null result makes the library throw a NullPointerException, and a successful status
        // fails the next check with an IllegalArgumentException.
        Preconditions.checkNotNull(result, "Result must not be null");
        Preconditions.checkArgument(!result.getStatus().isSuccess(), "Status code must not be SUCCESS");
        BasePendingResult basePendingResult = new ConstantPendingResult(client, result);
        basePendingResult.setResult(result);
        return basePendingResult;
    }

    /**
     * Unlike immediateResult, this accepts any status, including success, and completes a
     * StatusPendingResult with it at once.
     */
    public static PendingResult immediateStatusResult(Status status, ApiClient client) {
        Preconditions.checkNotNull(status, "Result must not be null");
        BasePendingResult basePendingResult = new StatusPendingResult(client);
        basePendingResult.setResult(status);
        return basePendingResult;
    }
}
