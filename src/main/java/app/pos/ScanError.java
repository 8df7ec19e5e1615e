/*
 * Carries one scanner error across a binder call as four ints: code, extended code, locus and
 * response. Only response has a setter, so a listener that receives the error can fill it in
 * before the error is written back.
 */
package app.pos;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanError implements Parcelable {
    public static final Creator<ScanError> CREATOR = new Creator<ScanError>() {
        public ScanError createFromParcel(Parcel source) {
            return new ScanError(source);
        }

        public ScanError[] newArray(int size) {
            return new ScanError[size];
        }
    };
    protected int errorCode;
    protected int errorCodeExtended;
    protected int errorLocus;
    protected int response;

    public ScanError(Parcel in) {
        readFromParcel(in);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getErrorCodeExtended() {
        return this.errorCodeExtended;
    }

    public int getErrorLocus() {
        return this.errorLocus;
    }

    public int getResponse() {
        return this.response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    /**
     * Zero, because the object holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in this order, and readFromParcel takes them back in the same order; changing
     * only one side puts each value into the wrong field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.errorCode);
        dest.writeInt(this.errorCodeExtended);
        dest.writeInt(this.errorLocus);
        dest.writeInt(this.response);
    }

    public void readFromParcel(Parcel source) {
        this.errorCode = source.readInt();
        this.errorCodeExtended = source.readInt();
        this.errorLocus = source.readInt();
        this.response = source.readInt();
    }

    public String toString() {
        return "errorCode : " + this.errorCode + ", errorCodeExtended : " + this.errorCodeExtended + ", errorLocus : " + this.errorLocus + ", Response : " + this.response;
    }
}
