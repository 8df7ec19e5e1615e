/*
 * Single-method contract for objects that can give their content as JSON.
 */
package app.source;

import org.json.JSONObject;

/**
 * Something that hands out its content as a JSONObject.
 */
public interface JsonSource {
    JSONObject getJson();
}
