/*
 * JSON-RPC response holding a version, an id and either an error or a result object. parse turns
 * text into a response through JsonRpcResponseBuilder. Malformed JSON becomes a parse-error
 * exception, and a missing version becomes an invalid-request one. Equality and hashing compare
 * the result by its JSON text.
 */
package jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import jsonadapter.JsonObjectAdapter;
import jsonio.JsonWritable;

public final class JsonRpcResponse {
    
    private JSONObject  result;
    private   JsonRpcError error;
    private   Object        id; 
    private     String      jsonrpc;

    private JsonRpcResponse(String jsonrpc, Object id, JsonRpcError error, JSONObject result) {
        this.jsonrpc = jsonrpc;
        this.id      = id;
        this.error   = error;
        this.result  = result;
    }

    public static JsonRpcResponse parse(String jsonRpcResponse) {
        JSONObject responseObject;
        try {
            responseObject = new JSONObject(jsonRpcResponse);
        } catch (JSONException e) {
            // Text that is not a JSON object raises code -32700.
            throw JsonRpcException.parseError(e);
        }

        final JsonRpcResponseBuilder builder = new JsonRpcResponseBuilder();
        try {
            // getString throws when jsonrpc is absent, which surfaces as code -32600. The id may
            // be any JSON value or null.
            final String     jsonrpc      = responseObject.getString("jsonrpc");
            final Object     id           = responseObject.opt("id");
            final JSONObject errorObject  = responseObject.optJSONObject("error");
            final JSONObject resultObject = responseObject.optJSONObject("result");

            builder.setJsonrpc(jsonrpc);
            builder.setId(id);
            // When an error object is present the result is ignored, so a response carries one or
            // the other.
            if (errorObject != null) {
                builder.setError(JsonRpcError.fromJson(errorObject));
            } else {
                // The result is wrapped even when absent, so build calls toJsonObject on an
                // adapter holding a null object.
                builder.setResult(new JsonObjectAdapter(resultObject));
            }
        } catch (JSONException e) {
            throw JsonRpcException.invalidRequest(e);
        }
        return builder.build();
    }

    public JsonRpcError getError() {
        return error;
    }

    public Object getId() {
        return id;
    }

    public JSONObject getResult() {
        return result;
    }


    /**
     * org.json's put drops a null result, and the error is written only when set.
     */
    public String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("jsonrpc", this.jsonrpc)
                    .put("id", this.id)
                    .put("result", this.result);
            if (error != null) {
                jsonObject.put("error", error.toJsonObject());
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || this.getClass() != object.getClass()) return false;

        JsonRpcResponse response = (JsonRpcResponse) object;
        if (!jsonrpc.equals(response.jsonrpc)) return false;
        // Errors compare by code only, through JsonRpcError.equals.
        if (error != null ? !error.equals(response.error) : response.error != null) return false;
        if (id != null ? !id.equals(response.id) : response.id != null) return false;
        // JSONObject does not override equals, so results are compared by their serialized text.
        return result != null ? response.result != null && result.toString().equals(response.result.toString()) : response.result == null;
    }

    @Override
    public int hashCode() {
        int result1 = jsonrpc.hashCode();
        result1 = 31 * result1 + (error != null ? error.hashCode() : 0);
        result1 = 31 * result1 + (id != null ? id.hashCode() : 0);
        result1 = 31 * result1 + (result != null ? result.toString().hashCode() : 0);
        return result1;
    }

    public static class JsonRpcResponseBuilder {
        private String jsonrpc = "2.0";
        private Object id;
        private JsonWritable result;
        private JsonRpcError error;

        /**
         * setError and setResult each clear the other, so the last call wins.
         */
        public JsonRpcResponseBuilder setError(JsonRpcError errorObject) {
            this.error  = errorObject;
            this.result = null;
            return this;
        }

        public JsonRpcResponseBuilder setId(Object id){
            this.id = id;
            return this;
        }

        public JsonRpcResponseBuilder setResult(JsonWritable resultObject) {
            this.result = resultObject;
            this.error  = null;
            return this;
        }

        public JsonRpcResponseBuilder setJsonrpc(String jsonrpc){
            this.jsonrpc = jsonrpc;
            return this;
        }

        public JsonRpcResponse build(){
            JSONObject resultObject = (result != null) ? result.toJsonObject() : null;
            return new JsonRpcResponse(jsonrpc, id, error, resultObject);
        }
    }
}
