/*
 * Immutable JSON-RPC error made of a numeric code, a message and an optional data object, readable
 * from and writable to JSON. A static table supplies default messages for the known codes.
 */
package jsonrpc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jsonadapter.JsonObjectAdapter;
import jsonio.JsonWritable;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRpcError implements JsonWritable {

    /**
     * Default messages keyed by code; the map cannot be changed after the static block.
     */
    private static final Map messagesByCode;

    static {
        Map map = new HashMap();
        map.put(1, "Wait timeout");
        map.put(-32700, "Parse error");
        map.put(-32600, "Invalid request");
        map.put(-32601, "Method not found");
        map.put(-32602, "Invalid method parameter(s)");
        map.put(-32603, "Internal error");
        map.put(-32500, "Connection error");
        messagesByCode = Collections.unmodifiableMap(map);
    }

    private final int code;
    private final String message;
    private final JSONObject data;

    public JsonRpcError(int code) {
        // A code missing from the table gets an empty message.
        this(code, (String) messagesByCode.getOrDefault(code, ""));
    }

    public JsonRpcError(int code, String message) {
        this(code, message, null);
    }

    public JsonRpcError(int code, String message, JsonWritable data) {
        this.code = code;
        this.message = message;
        // The data is converted to a JSONObject once, at construction.
        this.data = data != null ? data.toJsonObject() : null;
    }

    public static JsonRpcError fromJson(JSONObject json) throws JSONException {
        // getInt throws when code is missing or not numeric; a missing message falls back to a
        // fixed text.
        int code = json.getInt("code");
        String message = json.optString("message", "Unknown - no message provided");
        JSONObject data = json.optJSONObject("data");
        return new JsonRpcError(code, message, new JsonObjectAdapter(data));
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key that is put with a null value, so data is left out when absent.
            jsonObject.put("code", code)
                    .put("message", message)
                    .put("data", data);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || this.getClass() != object.getClass()) return false;

        JsonRpcError error = (JsonRpcError) object;
        // Equality looks at the code alone and ignores message and data.
        return this.code == error.code;
    }

    @Override
    public int hashCode() {
        int result = code;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (data != null ? data.toString().hashCode() : 0);
        return result;
    }

}
