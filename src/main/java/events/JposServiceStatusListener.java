package events;

import java.util.EventListener;

/**
 * Receives the JposServiceStatusEvent of a AlriRix device control.
 */
public interface JposServiceStatusListener extends EventListener {
	void onEvent(JposServiceStatusEvent event);
}
