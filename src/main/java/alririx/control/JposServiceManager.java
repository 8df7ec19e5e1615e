package alririx.control;

import android.content.Context;

import app.pos.ServiceBinder;
import app.pos.ServiceCallback;

public abstract class JposServiceManager {

	private static ServiceBinder connector;
	private static Context context;

	/**
	 * Static method to initialize the AlriRix service manager with the context
	 * of the Android application. This method is responsible for binding the
	 * library to the Service
	 * 
	 * @param con
	 *            Context of the Application Activity, ignored when null
	 * @param callback
	 *            callback for the connect and disconnect for the service
	 */
	public static void initialize(Context con, ServiceCallback callback) {
		// A null context leaves everything unchanged. The context is replaced on every call, but
		// the Service is bound only once until release clears the connector.
		if (con != null) {
			context = con;
			if (connector == null) {
				connector = ServiceBinder.bind(con, callback);
			}
		}
	}

	/**
	 * Static method to release the AlriRix service manager Essentially
	 * unbinding the library from the Service
	 */
	public static void release() {
		ServiceBinder.unbind();
		connector = null;
	}
}
