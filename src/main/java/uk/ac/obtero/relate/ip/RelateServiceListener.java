package uk.ac.obtero.relate.ip;

/**
 * An entity for listening for Relate-related events. It should be added to a
 * {@link ServiceDiscovery} to receive events from this service
 * discovery mechanism.
 * 
 */
public interface RelateServiceListener {

	/**
	 * An event has been detected. This handler will then perform any action
	 * needed to handle the event
	 * 
	 * @param rse
	 *            The event that describes the service action.
	 */
	public void eventAction(RelateServiceEvent rse);
}
