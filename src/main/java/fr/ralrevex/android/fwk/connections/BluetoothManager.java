/*
 * Collects nearby Bluetooth devices into both a device list and a ClientDataSet of name, address
 * and paired flag, filtered by a device class chosen at construction. The constructor registers a
 * receiver for found devices and for discovery end; startDiscovering clears both stores, adds
 * bonded devices first, then restarts adapter discovery so the receiver appends unbonded ones.
 * pairDevice and unpairDevice rebuild the stores by restarting discovery, and stopDiscovering
 * cancels the scan and unregisters the receiver. The listener hears start, each bonded device,
 * discovery end and stop.
 */
package fr.ralrevex.android.fwk.connections;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import compat.PermissionHelper;

import app.util.AppUtils;

import dataset.ClientDataSet;
import dataset.FieldDef;
import dataset.Record;

import fr.ralrevex.android.hm1.R;

import listeners.FieldListener;

public class BluetoothManager {

	private final Context _myContext;
	/**
	 * Optional; every call to it is guarded by a null check.
	 */
	private OnDiscoveringListener _myListener;

	// ---------------------------------------------------
	// Variables pour le bluetooth
	private final BluetoothAdapter _myBtAdapter;
	/**
	 * Filled in the same order as the rows appended to myCDSBlueTooth, and both are cleared
	 * together in startDiscovering.
	 */
	private final ArrayList<BluetoothDevice> _myListBluetoothDevices;

	/**
	 * DISPLAY_ALL accepts every device that has a Bluetooth class; any other value is compared
	 * with both the major device class and the full device class. Example: with DISPLAY_PHONE
	 * (512), a device whose major class is 512 passes.
	 */
	public static final int DISPLAY_ALL = 1000;
	public static final int DISPLAY_EPSON_PRINTER = 1664;
	public static final int DISPLAY_PHONE = 512;
	public static final int DISPLAY_COMPUTER_LAPTOP = 268;
	public static final int DISPLAY_COMPUTER_DESKTOP = 260;
	public static final int DISPLAY_NETWORKING = 768;

	// ---------------------------------------------------
	// Variables pour le CDS
	private final int _myConstantFilter;
	public ClientDataSet myCDSBlueTooth;
	private final Resources _myRes;
	public static final String TAG_DEVICE_NAME = "DEVNAME";
	public static final String TAG_DEVICE_ADD = "DEVADD";
	public static final String TAG_DEVICE_IS_PAIRED = "IsPaired";

	public BluetoothManager(Context c, int typefiltre) {
		_myContext = c;
		_myRes = _myContext.getResources();
		_myConstantFilter = typefiltre;

		_myBtAdapter = BluetoothAdapter.getDefaultAdapter();
		_myListBluetoothDevices = new ArrayList<BluetoothDevice>();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered only here; once stopDiscovering reaches unregisterReceiver, found devices and
		// discovery end are no longer reported by this instance.
		c.registerReceiver(_myReceiver, filter);

		createCDS();
	}

	/**
	 * Must run before any discovery, since every fill step writes to these three fields by tag.
	 */
	private void createCDS() {

		myCDSBlueTooth = new ClientDataSet(_myContext);
		myCDSBlueTooth.fieldDefs.add(new FieldDef(TAG_DEVICE_NAME, FieldDef.FieldType.dtfString));
		myCDSBlueTooth.fieldDefs.add(new FieldDef(TAG_DEVICE_ADD, FieldDef.FieldType.dtfString));
		myCDSBlueTooth.fieldDefs.add(new FieldDef(TAG_DEVICE_IS_PAIRED, FieldDef.FieldType.dtfOther, new FieldListener() {
			@Override
			public String getDisplayText(String value, Record theRecord) {
				// setBoolean stores true as "1"; any other value is shown as not paired.
				if (value.equals("1"))
					return _myRes.getString(R.string.bt_paired);
				else
					return _myRes.getString(R.string.bt_not_paired);
			}
		}));
	}

	// On gere ici l'ajout des devices appaires
	//
	private void fillPairedDevices() {

		// Android 12+ needs BLUETOOTH_CONNECT to read bonded devices; without it a toast is shown
		// and nothing is added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // POUR ANDROID 12 +
			if (PermissionHelper.checkPermission(_myContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				AppUtils.showErrorToast(_myContext, "Permission scan bluetooth manquant !");
				return;
			}
		}

		Set<BluetoothDevice> pairedDevices = _myBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// The listener is told of every bonded device, before the class filter and even
				// when the device has no class.
				if (_myListener != null)
					_myListener.onDiscovering(device);

				// Devices with no Bluetooth class are never listed, whatever the filter.
				if (device.getBluetoothClass() != null) {
					if ((_myConstantFilter == DISPLAY_ALL)
							|| (device.getBluetoothClass().getMajorDeviceClass() == _myConstantFilter)
							|| (device.getBluetoothClass().getDeviceClass() == _myConstantFilter)) {
						_myListBluetoothDevices.add(device);
						// Each row goes through append, then the field writes, then post to be
						// stored.
						myCDSBlueTooth.append();
						myCDSBlueTooth.getField(TAG_DEVICE_NAME).setString(device.getName());
						myCDSBlueTooth.getField(TAG_DEVICE_ADD).setString(device.getAddress());
						myCDSBlueTooth.getField(TAG_DEVICE_IS_PAIRED).setBoolean(true);
						myCDSBlueTooth.post();
					}
				}
			}
		}
	}

	public ArrayList<BluetoothDevice> getListOfBlueToothDevices() {
		return _myListBluetoothDevices;
	}

	// Permet de jumeler le device passe en parametre :
	//
	public boolean pairDevice(BluetoothDevice device) {

		// True only means createBond was invoked without throwing; the bonding itself completes
		// later.
		boolean result = false;
		try {
			System.out.println("Connection en cours...........");
			Method m = device.getClass().getMethod("createBond", (Class[]) null);
			m.invoke(device, (Object[]) null);

			System.out.println("Connection est etablie...........");
			result = true;
			// Restarting discovery clears and refills both stores.
			startDiscovering();

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public void setOnDiscoveringListener(OnDiscoveringListener listener) {
		_myListener = listener;
	}

	// Permet de lancer la recherche de devices bluetooth :
	//
	public void startDiscovering() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // POUR ANDROID 12 +
			if (PermissionHelper.checkPermission(_myContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				AppUtils.showErrorToast(_myContext, "Permission scan bluetooth manquant !");
				return;
			}
		}

		if (_myListener != null)
			_myListener.onStartDiscovering();

		// On reinitialise tout :
		myCDSBlueTooth.clear();
		_myListBluetoothDevices.clear();

		// On ajoute tout d'abord les devices deja appaires :
		//
		fillPairedDevices();

		// Ensuite on lance la recherche :
		//
		if (_myBtAdapter.isDiscovering())
			_myBtAdapter.cancelDiscovery();
		_myBtAdapter.startDiscovery();
	}

	public void stopDiscovering() {

		// With no adapter the scan step is skipped, but the listener is still told and the
		// receiver still unregistered.
		if (_myBtAdapter != null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // POUR ANDROID 12 +
				if (PermissionHelper.checkPermission(_myContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					AppUtils.showErrorToast(_myContext, "Permission scan bluetooth manquant !");
					return;
				}
			}

			_myBtAdapter.cancelDiscovery();
		}

		if (_myListener != null)
			_myListener.onStopDiscovering();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as on a second call.
		try {
			_myContext.unregisterReceiver(_myReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver already unregistered
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// RECEIVERS
	// ---------------------------------------------------------------------------------------------------------------------------------
	// The BroadcastReceiver that listens for discovered devices and
	// for the end of the discovery
	private final BroadcastReceiver _myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // ANDROID 12+
					if (PermissionHelper.checkPermission(_myContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						AppUtils.showErrorToast(_myContext, "Permission scan bluetooth manquant !");
						return;
					}
				}

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because fillPairedDevices already listed them;
				// devices found here do not reach the listener's onDiscovering.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

					if (device.getBluetoothClass() != null) {
						if ((_myConstantFilter == DISPLAY_ALL)
								|| (device.getBluetoothClass().getMajorDeviceClass() == _myConstantFilter)
								|| (device.getBluetoothClass().getDeviceClass() == _myConstantFilter)) {

							myCDSBlueTooth.append();
							String s = device.getName();
							// Unnamed devices are listed under their address so the name column is
							// never empty.
							if ((s == null) || (s.equals("")))
								s = device.getAddress();

							_myListBluetoothDevices.add(device);
							myCDSBlueTooth.getField(TAG_DEVICE_NAME).setString(s);
							myCDSBlueTooth.getField(TAG_DEVICE_ADD).setString(device.getAddress());
							myCDSBlueTooth.getField(TAG_DEVICE_IS_PAIRED).setBoolean(false);
							myCDSBlueTooth.post();
						}
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (_myListener != null)
					_myListener.onFinishDiscovering();
			}
		}
	};

	/**
	 * Mirrors pairDevice with removeBond: true when the call does not throw, after which discovery
	 * is restarted.
	 */
	public boolean unpairDevice(BluetoothDevice device) {

		boolean result = false;
		System.out.println("DECONNECTION en cours...........");

		try {
			device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
			System.out.println("DECONNECTION CAYEEEE");
			result = true;
			startDiscovering();
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Called from this manager's methods and from its broadcast receiver.
	 */
	public interface OnDiscoveringListener {
		public void onStartDiscovering();

		public void onDiscovering(BluetoothDevice device);

		public void onFinishDiscovering();

		public void onStopDiscovering();
	}
}
