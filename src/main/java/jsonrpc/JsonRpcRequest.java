/*
 * Immutable JSON-RPC request holding an id, version, method and either array or object params. It
 * is built through JsonRpcRequestBuilder and can be serialized two ways. toJsonString writes
 * whichever params form is present. toJsonObject writes only object params and leaves out a null
 * id. The builder always makes object params from a JsonWritable, so array params can be set only
 * through the private constructor.
 */
package jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jsonio.JsonWritable;

public final class JsonRpcRequest implements JsonWritable {

    private final Object       id;
    private final String       jsonrpc;
    private final String       method;
    private final JSONArray    arrayParams;
    private final JSONObject   objectParams;

    private JsonRpcRequest(String jsonrpc, Object id, String method, JSONArray arrayParams, JSONObject objectParams) {
        this.id      = id;
        this.jsonrpc = jsonrpc;
        this.method  = method;
        // Array params win: when both forms are given, the object params are discarded, so at most
        // one form is kept.
        if (arrayParams != null) {
            this.arrayParams  = arrayParams;
            this.objectParams = null;
        } else {
            this.arrayParams  = null;
            this.objectParams = objectParams;
        }
    }

    public JSONArray getArrayParams() {
        return arrayParams;
    }

    public JSONObject getObjectParams() {
        return objectParams;
    }

    /**
     * params values:
     * 1 - array type
     * 2 - object type.
     * @return params value type
     */
    public int getParamsType() {
        // When both forms are null, the type is also reported as 2.
        if (arrayParams != null) {
            return 1;
        }
        return 2;
    }

    public String toJsonString() {
        final Object params;
        if (getParamsType() == 1) {
            params = getArrayParams();
        } else {
            params =  getObjectParams();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json leaves out keys whose value is null, such as an unset id or missing params.
            jsonObject.put("id", id)
                    .put("jsonrpc", jsonrpc)
                    .put("method", method)
                    .put("params", params);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            if (id != null) {
                jsonObject.put("id", id);
            }
            jsonObject.put("jsonrpc", jsonrpc)
                .put("method", method)
                .put("params", getObjectParams());

            return jsonObject;
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked, so callers get it without a throws clause; the
            // throw keyword only satisfies the compiler.
            throw JsonRpcRequest.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || this.getClass() != object.getClass()) return false;

        JsonRpcRequest request = (JsonRpcRequest) object;
        // id, jsonrpc and method are compared directly, so each must be non-null here; hashCode
        // has the same requirement.
        if (!id.equals(request.id)) return false;
        if (!jsonrpc.equals(request.jsonrpc)) return false;
        if (!method.equals(request.method)) return false;
        if (arrayParams != null ? !arrayParams.equals(request.arrayParams) : request.arrayParams != null) return false;
        return objectParams != null ? objectParams.equals(request.objectParams) : request.objectParams == null;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + jsonrpc.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (arrayParams != null ? arrayParams.hashCode() : 0);
        result = 31 * result + (objectParams != null ? objectParams.hashCode() : 0);
        return result;
    }

    public static class JsonRpcRequestBuilder {

        /**
         * The version defaults to 2.0, and the builder has no setter for it.
         */
        private String       jsonrpc = "2.0";
        private Object       id;
        private String       method;
        private JsonWritable paramsProvider;

        public JsonRpcRequestBuilder setId(int id){
            // The int is boxed to an Integer, which is what gets serialized as the id.
            this.id = id;
            return this;
        }

        public JsonRpcRequestBuilder setMethod(String method){
            this.method = method;
            return this;
        }

        public JsonRpcRequestBuilder setParams(JsonWritable paramsProvider) {
            this.paramsProvider = paramsProvider;
            return this;
        }

        public JsonRpcRequest build() {
            // Params are taken from the provider when build runs; without a provider the request
            // has no params.
            JSONObject paramsObject = (paramsProvider != null) ? paramsProvider.toJsonObject() : null;
            return new JsonRpcRequest(jsonrpc, id, method, null, paramsObject);
        }
    }

    /**
     * Callback that receives the parsed response to a request.
     */
    public interface ResponseListener {

        void onResponse(JsonRpcResponse response);
    }
}
