/*
 * Contract for objects that produce their own JSON form.
 */
package jsonio;

import org.json.JSONObject;

/**
 * Something that writes itself as a JSONObject.
 */
public interface JsonWritable {
    JSONObject toJsonObject();
}
