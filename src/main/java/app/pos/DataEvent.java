/*
 * Value object holding one int that crosses the Binder boundary in its Parcel form.
 */
package app.pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable data event: one int, the status of the data the Service holds for getImage.
 */
public class DataEvent implements Parcelable {
    public static final Creator<DataEvent> CREATOR = new Creator<DataEvent>() {
        public DataEvent createFromParcel(Parcel source) {
            // The parcel holds only the int, so this must read exactly what writeToParcel writes:
            // one int, nothing more.
            return new DataEvent(source.readInt());
        }

        public DataEvent[] newArray(int size) {
            return new DataEvent[size];
        }
    };
    protected int data;

    public DataEvent(int data) {
        this.data = data;
    }

    public int getData() {
        return this.data;
    }

    public int describeContents() {
        // The parcel carries no file descriptors, hence 0.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.data);
    }

    public String toString() {
        return "data : " + this.data;
    }
}
