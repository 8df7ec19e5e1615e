/*
 * Converts JSON-RPC responses from text and requests to text.
 */
package jsonrpc;

public interface JsonRpcCodec {

    JsonRpcResponse decode(String jsonRpcResponse);

    String encode(JsonRpcRequest jsonRpcRequest);
}
