/*
 * Errors that SocketScanBarcodeReader posts. Being sealed, a when expression can cover all three,
 * and each subclass carries only a message.
 */
package com.alrotra.fwk.barcodereader.core.socketscan

sealed class SocketScanException(message: String): Exception(message) {
    class ScanServiceException(pMessage: String) : SocketScanException(pMessage)
    class CompanionNotInstalledException(pMessage: String) : SocketScanException(pMessage)
    class BluetoothDisabledException(pMessage: String) : SocketScanException(pMessage)
}
