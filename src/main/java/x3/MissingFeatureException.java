/*
 * Unchecked exception for a Google API Feature that is not available.
 */
package x3;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
   private final Feature feature;

   public MissingFeatureException(Feature feature) {
      this.feature = feature;
   }

   @Override
   public String getMessage() {
      // String.valueOf turns a null feature into "null", so the message reads "Missing null".
      String featureText = String.valueOf(this.feature);
      return "Missing ".concat(featureText);
   }
}
