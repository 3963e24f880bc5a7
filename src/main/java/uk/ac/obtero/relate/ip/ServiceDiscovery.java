package uk.ac.obtero.relate.ip;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Base class for name service discovery services
 * 
 * 
 */
abstract class ServiceDiscovery {

	private static Logger logger = Logger.getLogger(ServiceDiscovery.class);

	/**
	 * An array with names of interfaces to be ignored e.g. vmnet (VMWare network
	 * interface).
	 */
	public static final String[] Interface_Names_Blacklist = { "vmnet", "lo" };

	/**
	 * A list of the listeners for this name service discovery service. They are
	 * notified when an event occurs.
	 */
	protected Vector listeners = new Vector();

	/**
	 * The currently available services
	 */
	protected HashMap services = new HashMap();

	/**
	 * Constructor
	 * 
	 */
	protected ServiceDiscovery() {

		/** Do nothing **/
	}

	/**
	 * Add a listener to this service
	 * 
	 * @param rsl
	 *            The listener to notify of service discovery events
	 */
	public void addListener(RelateServiceListener rsl) {

		// make sure that we only have listeners once in here!
		if (!listeners.contains(rsl)) {

			// Listeners are compared with equals, so adding the same one twice is ignored. A new
			// listener is then sent one connection event per known service, on the caller's
			// thread, so it need not wait for the next packet.
			listeners.add(rsl);

			// notify the new listener of the currently available nodes
			Iterator iter = services.values().iterator();
			while (iter.hasNext()) {
				rsl.eventAction(new RelateConnectionEvent(this, (Service) iter.next()));
			}
		}
	}

	/**
	 * Remove a listener from this service
	 * 
	 * @param rsl
	 *            The listener who should no longer be notified of service
	 *            discovery events.
	 */
	public void removeListener(RelateServiceListener rsl) {

		// Removing a listener that was never added does nothing.
		listeners.remove(rsl);
	}

	/**
	 * Perform the propagation of events
	 * 
	 * @param e
	 *            The event from the discovery service
	 */
	protected void fireEvent(RelateServiceEvent e) {

		RelateServiceListener l;
		Enumeration enumeration = listeners.elements();

		// Listeners are called in the order they were added, on the thread that fires the event.
		while (enumeration.hasMoreElements()) {
			l = (RelateServiceListener) enumeration.nextElement();

			// Only connection and disconnection events reach listeners. Any other subclass is
			// logged once per listener and dropped, and with no listeners nothing is logged.
			if (e instanceof RelateConnectionEvent) {
				l.eventAction((RelateConnectionEvent) e);
			} else if (e instanceof RelateDisconnectionEvent) {
				l.eventAction((RelateDisconnectionEvent) e);
			} else {
				logger.warn("Unsupported event type");
			}
		}
	}
}
