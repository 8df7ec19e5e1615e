package events;

import java.util.EventListener;

/**
 * Receives the JposDataEvent of a AlriRix device control.
 */
public interface JposStatusListener extends EventListener {
	void onEvent(JposDataEvent event);
}
