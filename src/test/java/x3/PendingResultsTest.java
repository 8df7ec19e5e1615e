/*
 * Checks the Play services PendingResults factories. An immediate result hands back the very
 * Result it was given, here one with a cancelled status, and an immediate status result hands back
 * its Status, both without waiting. immediateResult rejects a Result whose status is success.
 */
package x3;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PendingResultsTest {

    @Test
    public void pendingResultsHandOverTheirResult() {
        Result canceled = () -> Status.RESULT_CANCELED;
        // A zero timeout is enough because the result is already set when await is called.
        assertSame(canceled, PendingResults.immediateResult(canceled, null).await(0, TimeUnit.SECONDS));
        assertSame(Status.RESULT_SUCCESS,
                PendingResults.immediateStatusResult(Status.RESULT_SUCCESS, null).await(0, TimeUnit.SECONDS));
    }

    @Test
    public void immediateResultRefusesASuccess() {
        Result success = () -> Status.RESULT_SUCCESS;
        assertThrows(IllegalArgumentException.class, () -> PendingResults.immediateResult(success, null));
    }
}
