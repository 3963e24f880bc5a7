package uk.ac.obtero.relate.ip;

/**
 * Event notifying of a change in the algorithm used
 * 
 */
public class RelateAlgorithmEvent extends RelateServiceEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * fireEvent delivers only connection and disconnection events, so this type is logged and
	 * dropped.
	 */
	public RelateAlgorithmEvent(Object source, Service service) {

		super(source, service);
	}
}
