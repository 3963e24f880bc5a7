package uk.ac.obtero.relate.ip;

/**
 * An event for when a service disconnects from the network.
 * 
 */
public class RelateDisconnectionEvent extends RelateServiceEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The cleaner fires this once a service's timestamp is over 20 s old.
	 */
	public RelateDisconnectionEvent(Object source, Service service) {

		super(source, service);
	}
}
