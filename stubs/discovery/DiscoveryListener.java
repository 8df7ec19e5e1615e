// Stand-in for the discovery listener of the Honeywell Bluetooth scanner SDK (not served): told
// of each scanner found (address, name) and of the end of the discovery.
package discovery;

import transport.StringPair;

public interface DiscoveryListener {
    void onDeviceFound(StringPair device);

    void onDiscoveryFinished();
}
