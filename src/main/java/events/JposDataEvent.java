package events;

import java.util.EventObject;

/**
 * Data event of a AlriRix device control: the status the Service reported with the data.
 */
public class JposDataEvent extends EventObject {
	private final int status;

	public JposDataEvent(Object source, int status) {
		super(source);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
