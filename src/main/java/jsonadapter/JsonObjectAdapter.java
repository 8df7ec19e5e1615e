/*
 * Wraps a ready JSONObject so it can be passed where a JsonWritable is expected, returning the
 * very reference it was given.
 */
package jsonadapter;

import org.json.JSONObject;

import jsonio.JsonWritable;

/**
 * Writes a JSONObject that is already built, as given (null stays null).
 */
public final class JsonObjectAdapter implements JsonWritable {

    private final JSONObject json;

    public JsonObjectAdapter(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject toJsonObject() {
        return json;
    }
}
