/*
 * Adapts an existing JSONObject to JsonSource, returning the same instance it was constructed
 * with.
 */
package app.json;

import org.json.JSONObject;

import app.source.JsonSource;

public final class JsonWrapper implements JsonSource {

    private final JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
