package reader.bluetooth;

import datapacket.ButtonPacket;
import datapacket.MenuResponsePacket;
import datapacket.MessagePacket;

import transport.StringPair;

import java.util.EventListener;

/**
 * An interface used to send information from the library to the app.
 * The app might register a listener to be notified when an event happens during communication with the scanner
 * Note: The app should create a listener object of any class that implements the interface ReaderListener.
 *
 *
 */
public  interface ReaderListener extends EventListener {

    /**
     * Process raw data event
     * This() data event is fired whenever data is received from the scanner
     * @param data  - the return data from scanner
     *
     */
    void onDataReceived(byte[] data);
    /**
     * Process barcode decoded data event
     * This() data event is fired whenever barcode data is received from the scanner
     * @param data  - the return decoded barcode data from scanner
     * @param barcodeData  - the barcode data pair
     *
     */
    void onBarcodeRead(MessagePacket data, StringPair barcodeData);
    /**
     * Process battery, trigger event
     * This() data event is fired whenever data from trigger/battery is received from the scanner
     * @param deviceStatus  - the return device data from scanner
     *
     */
    void onDeviceStatus(ButtonPacket deviceStatus);
    /**
     * Process menu scan  data event
     * This() data event is fired whenever scan data is received from the scanner
     * @param data  - the return scan data from scanner
     *
     */
    void onScanResult(MenuResponsePacket data);
    /**
     * Process error event
     * This() data event is fired whenever error occurs
     * @param  error  - the error code
     * @param  msg  - the error message
     * @param  errorData  - the error data pair
     *
     */

    void onError(int error, String msg, StringPair errorData);
    /**
     * Process scanner info data event
     * This() data event is fired whenever scanner info received from the scanner
     * @param data  - the return scanner info from scanner
     *
     */
    void onDeviceInfo(DeviceInfo data);

    /**
     * Per its parameter names, this takes a scanned-byte count and a total. The interface declares
     * no default methods, so every listener must implement this and the six other callbacks, even
     * ones it ignores.
     */
    void onProgress(int bytesScanned, int totalBytes);

}
