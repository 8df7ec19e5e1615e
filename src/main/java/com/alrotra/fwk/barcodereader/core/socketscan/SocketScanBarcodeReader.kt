/*
 * Connects to a scan service client and relays its events to BarcodeReaderBase. The client is
 * built once, from credentials read from string resources. connect installs deviceListener and
 * starts the connection, with connection errors going to connectionListener. Device state events
 * open or close the device. Data events are posted as barcodes, and error codes are mapped to
 * SocketScanException subclasses. disconnect swaps in a listener that ignores everything before
 * disconnecting, so events that arrive later are dropped. Lifecycle events connect or disconnect
 * only while running is false.
 */
package com.alrotra.fwk.barcodereader.core.socketscan

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alrotra.fwk.barcodereader.R
import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase
import scanapi.ClientCredentials
import scanapi.ScanError
import scanclient.ConnectionCallback
import scanclient.ConnectionState
import scanclient.DeviceManagerStateEvent
import scanclient.DeviceStateEvent
import scanclient.ScanClient
import scanclient.ScanClientOptions
import scanclient.ScanDataEvent
import scanclient.ScanDevice

internal class SocketScanBarcodeReader(pContext: Context) : BarcodeReaderBase(pContext.applicationContext) {

    /* ---------------------------------------------------------------------
     *  Socket SDK state
     * ------------------------------------------------------------------ */
    private val deviceManager: ScanClient = run {
        // The client name is the format resource filled with the argument resource.
        val scannerChooser = ClientCredentials(
            context.getString(R.string.socketscan_client_id),
            String.format(context.getString(R.string.socketscan_client_name_format), context.getString(R.string.socketscan_client_name_arg)),
            context.getString(R.string.socketscan_client_key),
        )

        val options = ScanClientOptions()
        options.setContext(context)
        ScanClient(options.setCredentials(scannerChooser))
    }

    private val deviceListener = object : ScanClient.Listener {
        override fun onDeviceManagerStateEvent(stateEvent: DeviceManagerStateEvent) = handleDeviceState(
            stateEvent.device,
            stateEvent.state.value,
        )

        override fun onDeviceStateEvent(deviceStateEvent: DeviceStateEvent) {
            handleDeviceState(
                deviceStateEvent.device,
                deviceStateEvent.state.value,
            )
            // Only a state value of 8 sets the reader enabled; any other device state sets it
            // disabled.
            setEnabled(deviceStateEvent.state.value == 8)
        }

        override fun onData(dataEvent: ScanDataEvent) {
            postBarcode(dataEvent.decodedData.string)
        }

        override fun onError(error: ScanError) {
            reportError(error)
        }

    }

    /**
     * Code -32500 is posted only if the client is not running and is dropped otherwise. Codes
     * without a mapping become a generic exception whose text includes the code, for example
     * "message [-12]".
     */
    private fun reportError(error: ScanError) {
        when (error.code) {
            -32500 -> {
                if (!deviceManager.isRunning()) {
                    postError(
                        SocketScanException.ScanServiceException("Service not running: ${error.message}")
                    )
                }
            }

            -587 -> postError(
                SocketScanException.CompanionNotInstalledException("Companion not installed")
            )

            -47 -> postError(
                SocketScanException.BluetoothDisabledException("Bluetooth Not enabled")
            )

            else -> postError(
                SocketScanException.ScanServiceException("${error.message} [${error.code}]")
            )
        }
    }

    /**
     * Every callback does nothing. disconnect installs this listener so that late events neither
     * open devices nor post data or errors.
     */
    private class NoOpDeviceListener : ScanClient.Listener {
        override fun onDeviceManagerStateEvent(stateEvent: DeviceManagerStateEvent) = Unit
        override fun onDeviceStateEvent(deviceStateEvent: DeviceStateEvent) = Unit
        override fun onData(dataEvent: ScanDataEvent) = Unit
        override fun onError(error: ScanError) = Unit
    }

    private val noOpListener = NoOpDeviceListener()
    private val connectionListener = object : ConnectionCallback {
        override fun onConnectionStateChanged(connectionState: ConnectionState) {
            // State changes without an error are ignored.
            if (!connectionState.hasError()) return
            reportError(connectionState.error)
        }
    }

    /**
     * State 0 closes the device and state 2 opens it. All other values do nothing.
     */
    private fun handleDeviceState(device: ScanDevice, state: Int) =
        when (state) {
            0 -> device.close()
            2 -> device.open()
            else -> { /* other states ignored   */ }
        }

    override val enabled: Boolean
        get() = deviceManager.run {
            // This is computed on every read: a running client with an empty device list still
            // reports false.
            isRunning().let { alive -> alive && deviceClientList.isNotEmpty() }
        }

    /* ---------------------------------------------------------------------
     *  Lifecycle hooks
     * ------------------------------------------------------------------ */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        // Lifecycle events are only handled while not running
        if (running) return

        when (event) {
            Lifecycle.Event.ON_RESUME -> connect()
            Lifecycle.Event.ON_PAUSE -> disconnect()
            else -> Unit
        }
    }

    /* ---------------------------------------------------------------------
     *  Connection management
     * ------------------------------------------------------------------ */
    override fun connect(): Boolean {
        deviceManager.setListener(deviceListener)
        // The result is true regardless of outcome, because failures arrive later through
        // connectionListener or onError.
        deviceManager.connect(10, connectionListener)
        return true
    }

    override fun disconnect(): Boolean {
        // The listener is swapped before disconnecting, so events raised during teardown are
        // ignored.
        deviceManager.setListener(noOpListener)
        deviceManager.disconnect()
        return true
    }
}
