package alririx.control;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.pos.ConnectionManager;
import app.pos.DataEvent;
import app.pos.DataListener;
import app.pos.ErrorListener;
import app.pos.ImageListener;
import app.pos.ScanError;
import app.pos.ScanEvent;
import app.pos.StatusEvent;
import app.pos.StatusListener;

import java.util.Vector;

import events.JposDataEvent;
import events.JposDataListener;
import events.JposDirectIoEvent;
import events.JposDirectIoListener;
import events.JposErrorEvent;
import events.JposServiceStatusEvent;
import events.JposServiceStatusListener;
import events.JposStatusListener;

/**
 * Base for AlriRix device controls bound to a remote Service. It keeps the open, claim, enable and
 * power-notify state so that a control can be reopened and restored after the Service disconnects
 * and later reconnects.
 */
public abstract class BaseJposControl {

	protected int claimId = -1;
	protected boolean claimed;
	protected boolean deviceEnabled;
	protected String deviceName;
	protected int deviceHandle = -1;
	protected int powerState;

	protected Vector statusListeners = new Vector();
	protected Vector directIoListeners = new Vector();
	protected Vector dataListeners = new Vector();
	protected Vector outputListeners = new Vector();
	protected Vector serviceStatusListeners = new Vector();
	protected Vector errorListeners = new Vector();

	protected boolean opened = false;
	protected boolean reconnectPending;
	protected boolean recovering = false;
	protected ConnectionManager serviceConnector;

	protected ServiceStatusCallback serviceStatusCallback = null;
	protected DataEventCallback dataEventCallback = null;
	protected DirectIoCallback directIoCallback = null;
	protected StatusUpdateCallback statusUpdateCallback = null;

	private Thread recoverThread;
	/**
	 * Posts to the main looper, so the disconnect status event reaches the service status callback
	 * on the main thread, not on whatever thread called onServiceDisconnected.
	 */
	public Handler eventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// special case for SERVICE_DISCONNECTED
				case 300 :
					if (serviceStatusCallback != null) {
						Log.i(
								"BaseJposControl",
								"onServiceDisconnected: fire JPOS_PS_SERVICE_DISCONNECTED status event");
						// 2005: status reported when the service is gone
						serviceStatusCallback.onStatus(new StatusEvent(2005));
					}
					break;
			}
		}
	};

	/**
	 * Opens the device with the given logical name
	 * 
	 * @throws JposException
	 *             excpetion happens during open
	 */
	public abstract void open(String deviceName) throws JposException;

	/**
	 * Claims the device for exclusive access
	 * 
	 * @throws JposException
	 *             excpetion happens during claim
	 */
	public abstract void claim(int timeout) throws JposException;

	/**
	 * Enables or disables the device
	 * 
	 * @throws JposException
	 *             excpetion happens during set device enabled
	 */
	public abstract void setDeviceEnabled(boolean newVal)
			throws JposException;

	/**
	 * Enables or disables power state monitoring
	 * 
	 * @throws JposException
	 *             excpetion happens during set power notify
	 */
	public abstract void setPowerNotify(int powerNotify) throws JposException;

	/**
	 * Returns an Remote Service Interface
	 * 
	 * @return IInterface instance of the RSI
	 * @throws RemoteException
	 *             no service is connected
	 */
	protected IInterface getRemoteService() throws RemoteException {
		// Throws instead of returning null, so callers map a missing Service through the same
		// RemoteException handler as a failed remote call.
		IInterface rc = null;
		rc = this.serviceConnector.getService();
		if (rc == null) {
			throw new RemoteException("Could not connect to service");
		}
		return rc;
	}

	/**
	 * Recovers the connection to the Service if a disconnect happens
	 */
	public synchronized void onServiceConnected() {

		// Nothing is restored when no reconnect is pending, for example when the control was
		// already closed at disconnect.
		if (this.reconnectPending) {
			Log.i("BaseJposControl", "onServiceConnected : run recover thread");
			// The restore runs on its own thread, so its remote calls do not run while this method
			// holds the object lock.
			this.recoverThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Log.i("BaseJposControl", "onServiceConnected: reopen( "
								+ deviceName + " )");
						// While recovering is true, the update methods keep the saved claim,
						// enable and power values instead of resetting them, so the values
						// replayed below are the ones from before the disconnect. updateOpen still
						// sets opened.
						recovering = true;
						open(deviceName);
						// now resume the device state prior to the Service
						// disconnect
						if (powerState != 0) {
							Log.i("BaseJposControl",
									"onServiceConnected: setPowerNotify( "
											+ powerState + " )");
							setPowerNotify(powerState);
						}
						// claimId holds the timeout of the last successful claim, -1 (wait forever)
						// included, and is reused as the claim timeout. Enable is replayed only
						// inside a restored claim.
						if (claimed) {
							Log.i("BaseJposControl",
									"onServiceConnected: claim( " + claimId
											+ " )");
							claim(BaseJposControl.this.claimId);
							if (deviceEnabled) {
								Log.i("BaseJposControl",
										"onServiceConnected: setDeviceEnabled( true )");
								setDeviceEnabled(true);
								Log.i("BaseJposControl",
										"onServiceConnected: recover done");
							}
						}
					} catch (JposException e) {
						Log.e("BaseJposControl", e.toString());
					} catch (Exception e) {
						Log.e("BaseJposControl", e.toString());
					}
					// Reset after the try, so state tracking resumes even when a step failed. Any
					// steps after a failed one are not replayed.
					recovering = false;

				}
			});
			this.recoverThread.start();
		}
	}

	/**
	 * called if the connection to the Service is lost due to disconnect or dead
	 * process
	 */
	public synchronized void onServiceDisconnected() {

		// Recovery is armed only for a control that was open when the Service went away. Clearing
		// opened here lets the reopen in onServiceConnected get past the already-open check in
		// open().
		this.reconnectPending = this.opened;
		if (this.reconnectPending) {
			this.opened = false;
			Log
					.i("BaseJposControl",
							"onServiceDisconnected : send MSG_SERVICE_DISCONNECTED message");
			this.eventHandler.obtainMessage(300, null).sendToTarget();
		}
	}

	/**
	 * updates the internal claim state of the object
	 * 
	 * @param flag
	 *            true or false
	 * @param timeout
	 *            claim timeout to reuse on recovery
	 */
	protected void updateClaim(boolean flag, int timeout) {

		// During recovery the stored claim state is left as it is, so the replayed claim does not
		// overwrite it. A claim is recorded only while open. Any other case clears claimId to -1
		// and also drops deviceEnabled.
		if (this.recovering) {
			return;
		}
		if (this.opened && flag) {
			this.claimed = true;
			this.claimId = timeout;
		} else {
			this.claimed = false;
			this.claimId = -1;
			this.deviceEnabled = false;
		}
	}

	/**
	 * updates the decice enabled state
	 * 
	 * @param newVal
	 *            true or false
	 */
	protected void updateDeviceEnabled(boolean newVal) {

		if (this.recovering) {
			return;
		}
		// The device counts as enabled only when it is open and claimed. Disabling, or enabling in
		// any other state, stores false.
		if ((this.opened) && (this.claimed) && (newVal)) {
			this.deviceEnabled = true;
		} else {
			this.deviceEnabled = false;
		}
	}

	/**
	 * updates the open state
	 * 
	 * @param open
	 *            true or false
	 * @param deviceName
	 *            logical name of the opened device
	 */
	protected void updateOpen(boolean open, String deviceName) {

		// During recovery only the opened flag is set. deviceName and the saved state keep their
		// values, and the control is not added to the connector a second time.
		if (this.recovering) {
			if ((!this.opened) && (open)) {
				this.opened = true;
			}
			return;
		}
		// A call that does not change the open state does nothing. Closing resets all saved state
		// and unregisters the control from the connector.
		if (this.opened && !open) {
			this.serviceConnector.removeListener(this);
			this.opened = false;
			this.deviceName = null;
			this.claimed = false;
			this.powerState = 0;
			this.claimId = -1;
			this.deviceEnabled = false;
		} else if (!this.opened && open) {
			this.opened = true;
			this.deviceName = deviceName;
			this.claimed = false;
			this.powerState = 0;
			this.claimId = -1;
			this.deviceEnabled = false;
			this.serviceConnector.addListener(this);
		}
	}

	/**
	 * updates the power notify state
	 * 
	 * @param state
	 *            AlriRix state
	 */
	protected void updatePowerNotify(int state) {

		if (this.recovering) {
			return;
		}
		// 0 means power notify is off. Any value set on a closed control is stored as 0, and only
		// a nonzero value is replayed on recovery.
		if (!this.opened || state == 0) {
			this.powerState = 0;
		} else {
			this.powerState = state;
		}
	}

	/**
	 * Internal class for the error callback from the Service implementation
	 * implements the ErrorListener.Stub
	 */
	class DataEventCallback extends ErrorListener.Stub {

		/**
		 * Builds the error event, hands it to every data listener and passes
		 * its response back to the Service
		 * 
		 * @param error
		 *            error reported by the Service
		 */
		@Override
		public void onError(ScanError error) {
			JposErrorEvent jEvent = new JposErrorEvent(this, error
					.getErrorCode(), error.getErrorCodeExtended(), error
					.getErrorLocus(), error.getResponse());
			for (int i = 0; i < BaseJposControl.this.dataListeners.size(); i++) {
				((JposDataListener) BaseJposControl.this.dataListeners.elementAt(i)).onEvent(jEvent);
			}
			// The event's response is written back onto the ScanError object that the Service
			// passed in.
			error.setResponse(jEvent.getResponse());
		}

	}

	/**
	 * Internal class for the data callback from the Service implementation
	 * implements the DataListener.Stub
	 */
	class StatusUpdateCallback extends DataListener.Stub {

		/**
		 * Calls the onEvent method of every listener registered on the Control
		 * 
		 * @param event
		 *            data event from the Service
		 */
		@Override
		public void onData(DataEvent event) {
			int status = event.getData();
			JposDataEvent jEvent = new JposDataEvent(this, status);
			// Listeners run in registration order on the calling thread. An exception from one
			// listener stops the ones after it.
			for (int i = 0; i < BaseJposControl.this.statusListeners.size(); i++) {
				JposStatusListener listener = (JposStatusListener) BaseJposControl.this.statusListeners
						.elementAt(i);
				listener.onEvent(jEvent);
			}
		}
	}

	/**
	 * Internal class for the DirectIO callback from the Service
	 * implementation implements the ImageListener.Stub
	 */
	class DirectIoCallback extends ImageListener.Stub {

		/**
		 * Builds the DirectIO event, hands it to every DirectIO listener and
		 * passes its data and object back to the Service
		 * 
		 * @param event
		 *            DirectIO event from the Service
		 */
		@Override
		public void onImage(ScanEvent event) {
			int eventNumber = event.getEventNumber();
			int data = event.getData();
			java.lang.Object object = event.getObject();

			JposDirectIoEvent jEvent = new JposDirectIoEvent(this, eventNumber,
					data, object);
			for (int i = 0; i < BaseJposControl.this.directIoListeners.size(); i++) {
				((JposDirectIoListener) BaseJposControl.this.directIoListeners.elementAt(i)).onEvent(jEvent);
			}
			// The event's data and object are copied back onto the ScanEvent, so the Service
			// receives them.
			event.setData(jEvent.getData());
			event.setObject(jEvent.getObject());

		}
	}

	/**
	 * Internal class for the status callback from the Service implementation
	 * implements the StatusListener.Stub
	 */
	class ServiceStatusCallback extends StatusListener.Stub {

		/**
		 * Builds the service status event and hands it to every service status
		 * listener
		 * 
		 * @param event
		 *            status event from the Service
		 */
		@Override
		public void onStatus(StatusEvent event) {
			JposServiceStatusEvent jEvent = new JposServiceStatusEvent(this, event.getStatus());
			for (int i = 0; i < BaseJposControl.this.serviceStatusListeners.size(); i++) {
				((JposServiceStatusListener) BaseJposControl.this.serviceStatusListeners.elementAt(i)).onEvent(jEvent);
			}
		}
	}
}
