/*
 * Lists the two transport kinds, BLE and ClassicBT; there are no others.
 */
package transport;

public enum TransportType {
	BLE,
	ClassicBT;
}
