/*
 * Carries one scanner event across a binder call: an event number, an int of data and an
 * EventPayload. Reading from a parcel creates the payload if it is absent, so getObject works on
 * any event built by CREATOR.
 */
package app.pos;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanEvent implements Parcelable {
    public static final Creator<ScanEvent> CREATOR = new Creator<ScanEvent>() {
        public ScanEvent createFromParcel(Parcel source) {
            return new ScanEvent(source);
        }

        public ScanEvent[] newArray(int size) {
            return new ScanEvent[size];
        }
    };
    protected int data;
    protected int eventNumber;
    protected EventPayload object;

    public ScanEvent(Parcel in) {
        readFromParcel(in);
    }

    public int getData() {
        return this.data;
    }

    public Object getObject() {
        return this.object.value;
    }

    public int getEventNumber() {
        return this.eventNumber;
    }

    public void setData(int data) {
        this.data = data;
    }

    /**
     * Reuses the existing payload when there is one, so only its value changes.
     */
    public void setObject(Object object) {
        if (this.object == null) {
            this.object = new EventPayload(object);
        } else {
            this.object.value = object;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The wire order is event number, data, then the payload's own fields, the reverse of the
     * order the first two fields are declared in; readFromParcel must read them in this same
     * order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.eventNumber);
        dest.writeInt(this.data);
        this.object.writeToParcel(dest, flags);
    }

    public void readFromParcel(Parcel source) {
        this.eventNumber = source.readInt();
        this.data = source.readInt();
        if (this.object == null) {
            this.object = new EventPayload(null);
        }
        this.object.readFromParcel(source);
    }

    public String toString() {
        return "eventNumber : " + this.eventNumber + ", data : " + this.data + ", object : " + this.object;
    }
}
