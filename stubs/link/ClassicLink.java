// Stand-in for the classic Bluetooth link of the Honeywell Bluetooth scanner SDK (not served),
// written over Android's Bluetooth API: an RFCOMM socket to the scanner's serial port profile.
package link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import exceptions.LinkException;

public class ClassicLink {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private final byte[] buffer = new byte[1024];
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    public ClassicLink(String address) {
        this.address = address;
    }

    public void connect() throws LinkException {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("No Bluetooth adapter");
            }
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            disconnect();
            throw new LinkException("Cannot connect to " + address + ": " + e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void write(byte[] data) throws LinkException {
        try {
            if (out == null) {
                throw new IOException("Not connected");
            }
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new LinkException("Write failed: " + e.getMessage(), e);
        }
    }

    /**
     * Waits for the next bytes from the scanner.
     */
    public byte[] read() throws LinkException {
        try {
            if (in == null) {
                throw new IOException("Not connected");
            }
            int n = in.read(buffer);
            if (n < 0) {
                throw new IOException("Link closed");
            }
            return Arrays.copyOf(buffer, n);
        } catch (IOException e) {
            throw new LinkException("Read failed: " + e.getMessage(), e);
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        socket = null;
        in = null;
        out = null;
    }
}
