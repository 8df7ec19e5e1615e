// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanapi;

public class ClientCredentials {

	private final String id;
	private final String name;
	private final String key;

	public ClientCredentials(String id, String name, String key) {
		this.id = id;
		this.name = name;
		this.key = key;
	}
}
