/*
 * Delegates decoding to JsonRpcResponse.parse and encoding to JsonRpcRequest.toJsonString, with
 * their exceptions and null results.
 */
package jsonrpc;

public final class JsonRpcCodecImpl implements JsonRpcCodec {

    @Override
    public JsonRpcResponse decode(String jsonRpcResponse) {
        return JsonRpcResponse.parse(jsonRpcResponse);
    }

    @Override
    public String encode(JsonRpcRequest jsonRpcRequest) {
        return jsonRpcRequest.toJsonString();
    }
}
