package events;

import java.util.EventObject;

/**
 * Status of the Service behind a AlriRix device control (2005: the Service is gone).
 */
public class JposServiceStatusEvent extends EventObject {
	private final int status;

	public JposServiceStatusEvent(Object source, int status) {
		super(source);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
