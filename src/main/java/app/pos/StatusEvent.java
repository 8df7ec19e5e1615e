/*
 * Holds a single int that travels through a Parcel between the Service and a StatusListener.
 */
package app.pos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable status event of the Service: one int.
 */
public class StatusEvent implements Parcelable {
    public static final Creator<StatusEvent> CREATOR = new Creator<StatusEvent>() {
        public StatusEvent createFromParcel(Parcel source) {
            // Reads the one int that writeToParcel writes; the two must stay in step, since a
            // parcel has no field names.
            return new StatusEvent(source.readInt());
        }

        public StatusEvent[] newArray(int size) {
            return new StatusEvent[size];
        }
    };
    protected int status;

    public StatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
    }

    public String toString() {
        return "status : " + this.status;
    }
}
