/*
 * Wraps one arbitrary value so it can be written into a Parcel and read back in the generic value
 * format.
 */
package app.pos;

import android.os.Parcel;

/**
 * The object carried by a ScanEvent, written as a Parcel value.
 */
public class EventPayload {
    public Object value;

    public EventPayload(Object value) {
        this.value = value;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.value);
    }

    public void readFromParcel(Parcel source) {
        // Replaces the held value in place; EventPayload's class loader resolves any Parcelable or
        // Serializable class inside the value.
        this.value = source.readValue(EventPayload.class.getClassLoader());
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
