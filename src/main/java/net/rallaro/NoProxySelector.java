/*
 * ProxySelector that sends connections direct: select answers each non-null URI with a one-element
 * list holding Proxy.NO_PROXY, and connectFailed ignores reported failures.
 */
package net.rallaro;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Implements a ProxySelector that uses no proxy.
 */
public final class NoProxySelector extends ProxySelector {

    /**
     * The private constructor makes this the only instance.
     */
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    private NoProxySelector() {
    }

    /**
     * There is no proxy to mark as failed, so nothing is recorded.
     */
    @Override
    public void connectFailed(final URI uri,
                              final SocketAddress sa,
                              final IOException ioe) {
        // no-op
    }

    @Override
    public List<Proxy> select(final URI uri) {
        // A null URI throws IllegalArgumentException instead of returning a list.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        } else {
            return CollectionsKt.listOf(Proxy.NO_PROXY);
        }
    }
}
