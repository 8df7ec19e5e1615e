package x3;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import y3.StatusPendingResult;
import z3.Preconditions;

public abstract class PendingResults {

    /**
     * Wraps a result that is already known; a null result is rejected.
     */
    public static PendingResult immediateResult(Result result, ApiClient client) {
        Preconditions.m(result, "Result must not be null");
        Preconditions.b(!result.getStatus().l(), "Status code must not be SUCCESS");
        // The returned object always yields this same result.
        BasePendingResult basePendingResult = new ConstantPendingResult(client, result);
        basePendingResult.f(result);
        return basePendingResult;
    }

    /**
     * Only a null check here; the status itself is not tested.
     */
    public static PendingResult immediateStatusResult(Status status, ApiClient client) {
        Preconditions.m(status, "Result must not be null");
        BasePendingResult basePendingResult = new StatusPendingResult(client);
        basePendingResult.f(status);
        return basePendingResult;
    }
}
