// Stand-in for the scan callback type of the Telit/Stollmann Terminal I/O BLE layer (not served):
// the devices are handed one; this stand-in does no scanning.
package app.ble;

interface BleScanCallback {
}
