package alririx.control;

import android.os.RemoteException;

import app.pos.ConnectionFactory;
import app.pos.JposErrorMapper;
import app.pos.Scanner2;

import events.JposDataListener;
import events.JposDirectIoListener;
import events.JposServiceStatusListener;
import events.JposStatusListener;

/**
 * Every device call here follows the same pattern. It fails through JposErrorMapper.closed() when
 * the control is not open, then fetches the remote Scanner2. RemoteException, SecurityException
 * and any other exception are all mapped to a JposException.
 */
public class JposScannerControl extends BaseJposControl {

	protected String deviceDescription = "AlriRix Scanner Device Control";
	protected int serviceVersion = 1014000;

	/**
	 * Creates the control with the connection to the Remote Service Interface
	 */
	public JposScannerControl() {
		this.serviceConnector = ConnectionFactory.create();
	}

	/**
	 * Claims the device via the <code>setMode</code> method of the RSI
	 * 
	 * @param timeout
	 *            device specific timeout value
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	@Override
	public void claim(int timeout) throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.setMode(deviceHandle, timeout);
			// The claim is recorded only after the remote call succeeds, so a failed claim leaves
			// the stored state unchanged. The timeout is kept for replay on recovery.
			this.updateClaim(true, timeout);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Opens a new handle to the Service through the specified device name and
	 * registers the callbacks for the listeners already added
	 * 
	 * @param deviceName
	 *            the logical name of the device
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	@Override
	public synchronized void open(String deviceName) throws JposException {

		// A second open without a close fails. Recovery depends on onServiceDisconnected having
		// cleared opened before this runs.
		if (this.opened) {
			throw new JposException(106, "Device Control already open");
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			// The previous deviceHandle is sent and then replaced by the handle the Service
			// returns. That handle is -1 before the first open and after close. On a recovery
			// reopen, the callback objects from before the disconnect are passed again.
			this.deviceHandle = deviceInstance.scan(deviceHandle, deviceName,
					statusUpdateCallback, directIoCallback, dataEventCallback,
					serviceStatusCallback, null, null);
			// updateOpen must run before the add calls, because they register a callback only
			// while opened is true. Passing null adds no listener, but it does register callbacks
			// for listeners added before open.
			this.updateOpen(true, deviceName);
			this.addStatusListener(null);
			this.addDirectIoListener(null);
			this.addServiceStatusListener(null);
			this.addDataListener(null);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Enables or disables the device via the <code>setOption</code> method of
	 * the RSI
	 * 
	 * @param newVal
	 *            enable or disable
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	@Override
	public void setDeviceEnabled(boolean newVal) throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.setOption(deviceHandle, newVal);
			// Recorded only after the remote call succeeds. Enabling is stored only while the
			// control is claimed.
			this.updateDeviceEnabled(newVal);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Sets the power notify parameter via the <code>setParameter</code> method
	 * of the RSI
	 * 
	 * @param powerNotify
	 *            AlriRix PowerNotify value
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	@Override
	public void setPowerNotify(int powerNotify) throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.setParameter(deviceHandle, powerNotify);
			// Recorded only after the remote call succeeds, so a rejected value is not replayed on
			// recovery.
			this.updatePowerNotify(powerNotify);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}

	}

	/**
	 * Adds the JPOS Status listener to this instance's list of listeners
	 * 
	 * @param listener
	 *            listener to be added to the list
	 */
	public void addStatusListener(JposStatusListener listener) {

		synchronized (this.statusListeners) {
			if (listener != null) {
				this.statusListeners.addElement(listener);
			}
			// A callback is created and registered once, and only while open with at least one
			// listener. Remote failures are ignored. The field is already set by then, so later
			// adds do not retry registration.
			if (this.opened && this.statusUpdateCallback == null
					&& this.statusListeners.size() != 0) {
				try {
					this.statusUpdateCallback = new StatusUpdateCallback();
					Scanner2 deviceInstance = (Scanner2) getRemoteService();
					deviceInstance.removeDataListener(deviceHandle,
							statusUpdateCallback);
				} catch (RemoteException re) {
				} catch (SecurityException r) {
				}
			}
		}
	}

	/**
	 * Adds the JPOS DirectIO listener to this instance's list of listeners
	 * 
	 * @param listener
	 *            listener to be added to the list
	 */
	public void addDirectIoListener(JposDirectIoListener listener) {

		synchronized (this.directIoListeners) {
			if (listener != null) {
				this.directIoListeners.addElement(listener);
			}
			if (this.opened && this.directIoCallback == null
					&& this.directIoListeners.size() != 0) {
				try {
					this.directIoCallback = new DirectIoCallback();
					Scanner2 deviceInstance = (Scanner2) getRemoteService();
					deviceInstance.setImageListener(deviceHandle,
							directIoCallback);
				} catch (RemoteException re) {

				} catch (SecurityException r) {
				}
			}
		}
	}

	/**
	 * Adds the scanner data listener to this instance's list of listeners
	 * 
	 * @param listener
	 *            listener to be added to the list
	 */
	public void addDataListener(JposDataListener listener) {

		synchronized (this.dataListeners) {
			if (listener != null) {
				this.dataListeners.addElement(listener);
			}
			if (this.opened && this.dataEventCallback == null
					&& this.dataListeners.size() != 0) {
				try {
					this.dataEventCallback = new DataEventCallback();
					Scanner2 deviceInstance = (Scanner2) getRemoteService();
					deviceInstance.setErrorListener(deviceHandle,
							dataEventCallback);
				} catch (RemoteException re) {

				} catch (SecurityException r) {
				}
			}
		}
	}

	/**
	 * Adds the Service Status listener to this instance's list of listeners
	 * 
	 * @param listener
	 *            listener to be added to the list
	 */
	public void addServiceStatusListener(JposServiceStatusListener listener) {

		synchronized (this.serviceStatusListeners) {
			if (listener != null) {
				this.serviceStatusListeners.addElement(listener);
			}

			if (this.opened && this.serviceStatusCallback == null
					&& this.serviceStatusListeners.size() != 0) {
				try {
					this.serviceStatusCallback = new ServiceStatusCallback();
					Scanner2 deviceInstance = (Scanner2) getRemoteService();
					deviceInstance.setStatusListener(deviceHandle,
							serviceStatusCallback);
				} catch (RemoteException re) {
				} catch (SecurityException r) {
				}
			}
		}
	}

	/**
	 * Clears the buffered input data and cancel an asynchronous data read maps
	 * onto the Abort method in the RSI
	 * 
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	public void clearInput() throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.abort(deviceHandle);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Closes down the device maps to the <code>stop</code> method in the RSI
	 * this also will release the handle to the RSI
	 * 
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	public synchronized void close() throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.stop(deviceHandle);
			this.serviceStatusCallback = null;
			this.dataEventCallback = null;
			this.directIoCallback = null;
			this.statusUpdateCallback = null;
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		} finally {
			// Runs even when stop fails, so a failed close still leaves the control closed with
			// handle -1. updateOpen clears the saved claim, enable and power state, so nothing is
			// replayed later.
			this.deviceHandle = -1;
			this.updateOpen(false, null);
		}
	}

	/**
	 * Returns the scanner data maps to the <code>getImage</code> method in the
	 * RSI
	 * 
	 * @return array of bytes from the scan data
	 * @throws JposException
	 *             is mapped from the exception within the Service
	 */
	public byte[] getScanData() throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			return deviceInstance.getImage(deviceHandle);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Releases the exclusive access to the device maps to the
	 * <code>reset</code> method in the RSI
	 * 
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	public void release() throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.reset(deviceHandle);
			// Clearing the claim also clears deviceEnabled, so a later recovery neither reclaims
			// nor re-enables the device.
			this.updateClaim(false, -1);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Removes the specified status listener from this instance's list of
	 * listeners
	 * 
	 * @param listener
	 *            listener to remove
	 */
	public void removeStatusListener(JposStatusListener listener) {

		synchronized (this.statusListeners) {
			this.statusListeners.removeElement(listener);
			// unregister the callback once no listener is left
			if (this.opened && this.statusUpdateCallback != null
					&& this.statusListeners.size() == 0) {
				try {
					Scanner2 deviceInstance = (Scanner2) getRemoteService();
					deviceInstance.setDataListener(deviceHandle,
							statusUpdateCallback);
					this.statusUpdateCallback = null;
				} catch (RemoteException re) {
				} catch (SecurityException r) {
				}
			}
		}
	}

	/**
	 * Allows or disallows the decoding of scanner events into decoded scanner
	 * events maps to the <code>setEnabled</code> method in the RSI
	 * 
	 * @param decodeData
	 *            enable or disable
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	public void setDecodeData(boolean decodeData) throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.setEnabled(deviceHandle, decodeData);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}

	/**
	 * Turns on or off the freeze events mechanism maps to the
	 * <code>setFlag</code> method in the RSI
	 * 
	 * @param freezeEvents
	 *            true or false
	 * @throws a
	 *             JposException is mapped from the exception within the Service
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {

		if (!this.opened) {
			throw JposErrorMapper.closed();
		}
		try {
			Scanner2 deviceInstance = (Scanner2) getRemoteService();
			deviceInstance.setFlag(deviceHandle, freezeEvents);
		} catch (RemoteException re) {
			throw JposErrorMapper.fromRemote(re);
		} catch (SecurityException r) {
			throw JposErrorMapper.fromRemote(r);
		} catch (Exception e) {
			throw JposErrorMapper.fromException(e);
		}
	}
}
