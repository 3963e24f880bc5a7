package uk.ac.obtero.relate.events;

/**
 * Receives relate events from the EventDispatcher.
 */
public interface EventListener {

	public void eventReceived(RelateEvent event);
}
