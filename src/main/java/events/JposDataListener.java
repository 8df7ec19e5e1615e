package events;

import java.util.EventListener;

/**
 * Receives the JposErrorEvent of a AlriRix device control.
 */
public interface JposDataListener extends EventListener {
	void onEvent(JposErrorEvent event);
}
