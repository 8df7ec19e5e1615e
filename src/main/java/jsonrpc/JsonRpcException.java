/*
 * Unchecked exception that carries a JSON-RPC error code, with factories for the parse error
 * (-32700) and invalid request (-32600) codes.
 */
package jsonrpc;

public final class JsonRpcException extends RuntimeException {

    public final int code;

    public JsonRpcException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static JsonRpcException invalidRequest(Throwable cause) {
        return new JsonRpcException(-32600, "Invalid request", cause);
    }

    public static JsonRpcException parseError(Throwable cause) {
        return new JsonRpcException(-32700, "Parse error", cause);
    }

}
