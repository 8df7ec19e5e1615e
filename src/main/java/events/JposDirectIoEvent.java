package events;

import java.util.EventObject;

/**
 * DirectIO event of a AlriRix device control. Its data and object are passed back to the Service.
 */
public class JposDirectIoEvent extends EventObject {
	private final int eventNumber;
	private final int data;
	private final Object object;

	public JposDirectIoEvent(Object source, int eventNumber, int data, Object object) {
		super(source);
		this.eventNumber = eventNumber;
		this.data = data;
		this.object = object;
	}

	public int getEventNumber() {
		return eventNumber;
	}

	public int getData() {
		return data;
	}

	public Object getObject() {
		return object;
	}

}
