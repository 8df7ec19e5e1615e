/*
 * A pending result that answers with a fixed Result, whatever happens.
 */
package x3;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class ConstantPendingResult extends BasePendingResult {
   private final Result result;

   public ConstantPendingResult(ApiClient client, Result result) {
      super(client);
      this.result = result;
   }

   @Override
   protected final Result createFailedResult(Status status) {
      return this.result;
   }
}
