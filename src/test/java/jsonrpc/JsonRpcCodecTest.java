/*
 * Round-trips JSON-RPC 2.0 messages through the codec. A built request is encoded to text and then
 * parsed back with org.json to check the version tag, id, method and nested params. Two response
 * texts are then decoded, one with a result and one with an error, to check that each fills only
 * its own side and leaves the other null.
 */
package jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jsonadapter.JsonObjectAdapter;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcCodecTest {

    @Test
    public void encodesRequestAndDecodesResultAndError() throws Exception {
        JsonRpcCodec codec = new JsonRpcCodecImpl();
        JsonRpcRequest request = new JsonRpcRequest.JsonRpcRequestBuilder()
                .setId(7)
                .setMethod("openDevice")
                .setParams(new JsonObjectAdapter(new JSONObject().put("handle", 3)))
                .build();

        // The encoded string is parsed again rather than compared as text, so key order and
        // spacing in the codec's output do not matter.
        JSONObject sent = new JSONObject(codec.encode(request));
        assertEquals("2.0", sent.getString("jsonrpc"));
        assertEquals(7, sent.getInt("id"));
        assertEquals("openDevice", sent.getString("method"));
        assertEquals(3, sent.getJSONObject("params").getInt("handle"));

        // A result object is read back field by field, here handle 12, while the error side must
        // stay null.
        JsonRpcResponse ok = codec.decode("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"handle\":12}}");
        assertEquals(7, ok.getId());
        assertEquals(12, ok.getResult().getInt("handle"));
        assertNull(ok.getError());

        // -32601 is the JSON-RPC 2.0 code for an unknown method; the test only checks that the
        // code and the message pass through unchanged.
        JsonRpcResponse failed = codec.decode("{\"jsonrpc\":\"2.0\",\"id\":7,\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}");
        assertNull(failed.getResult());
        assertEquals(-32601, failed.getError().getCode());
        assertEquals("Method not found", failed.getError().getMessage());
    }
}
