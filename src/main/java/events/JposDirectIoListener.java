package events;

import java.util.EventListener;

/**
 * Receives the JposDirectIoEvent of a AlriRix device control.
 */
public interface JposDirectIoListener extends EventListener {
	void onEvent(JposDirectIoEvent event);
}
