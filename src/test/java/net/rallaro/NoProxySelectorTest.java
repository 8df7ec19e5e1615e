/*
 * Checks that the shared selector sends every URI, here a local FTP address, straight through with
 * Proxy.NO_PROXY as the only entry, and rejects a null URI with IllegalArgumentException, as
 * java.net.ProxySelector's contract asks.
 */
package net.rallaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.net.Proxy;
import java.net.URI;
import java.util.Collections;

public class NoProxySelectorTest {

    @Test
    public void everyUriGoesDirectAndNullIsRefused() {
        assertEquals(Collections.singletonList(Proxy.NO_PROXY),
                NoProxySelector.INSTANCE.select(URI.create("ftp://127.0.0.1/")));
        assertThrows(IllegalArgumentException.class, () -> NoProxySelector.INSTANCE.select(null));
    }
}
