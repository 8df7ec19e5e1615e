/*
 * Parcelable result codes; describeContents returns 0 because no file descriptors are involved.
 */
package x2;

import android.os.Parcel;
import android.os.Parcelable;

public enum ResultCode implements Parcelable {
   S_OK,
   S_ERR,
   Err_InvalidParameter,
   Err_NotSupport,
   Err_NotFindProfile;

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
   }
}
