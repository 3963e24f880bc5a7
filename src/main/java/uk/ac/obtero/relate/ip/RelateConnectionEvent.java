package uk.ac.obtero.relate.ip;

/**
 * An event for when a new service connects to the network, and its host name is
 * known.
 * 
 */
public class RelateConnectionEvent extends RelateServiceEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * This is also sent to a newly added listener for every service already known.
	 */
	public RelateConnectionEvent(Object source, Service service) {

		super(source, service);
	}
}
