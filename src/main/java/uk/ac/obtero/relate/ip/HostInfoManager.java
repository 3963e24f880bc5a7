package uk.ac.obtero.relate.ip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.events.EventListener;
import uk.ac.obtero.relate.events.RelateEvent;

/**
 * Manages a set of {@link Service} instances, by listening for device
 * information data and updating the list of available nodes.
 * 
 */
public class HostInfoManager extends ServiceDiscovery implements EventListener {

	/** The timeout, 20s **/
	private final static int TIMEOUT = 20000;
	/** A correction used to schedule cleaning jobs **/
	private static double CLEAN = .7;
	private static Logger logger = Logger.getLogger(HostInfoManager.class);
	private static HostInfoManager instance = null;
	private Timer timer = new Timer();

	private static Hashtable configurations;

	/**
	 * Obtain the hostinfo manager singleton instance
	 */
	public static HostInfoManager getHostInfoManager() {
		return getHostInfoManager(null);
	}

	/**
	 * Obtain a hostinfo manager singleton instance
	 * 
	 * @param Interface_Names_Blacklist
	 *            Passed on when the instance is first created
	 * @return The singleton instance
	 */
	public static HostInfoManager getHostInfoManager(String[] Interface_Names_Blacklist) {

		if (instance == null) {
			logger.debug("Creating singleton instance");
			instance = new HostInfoManager(Interface_Names_Blacklist);
			configurations = new Hashtable();
		}
		if (instance == null) {
			logger.warn("Returning null instance");
		}
		return instance;
	}

	private HostInfoManager(String[] Interface_Names_Blacklist) {

		// The first sweep runs after 20000 ms and then every 14000 ms (20000 * 0.7). A host is
		// dropped once its last packet is over 20 s old, so removal comes between 20 and 34 s
		// after that packet.
		timer.schedule(new Cleaner(this), TIMEOUT, (long) (TIMEOUT * CLEAN));
	}

	/**
	 * Inheritted from EventListener, this will process incoming host info
	 * packets, so it can update the list of available services.
	 * 
	 * @see uk.ac.obtero.relate.events.EventListener#eventReceived(uk.ac.obtero.relate.events.RelateEvent)
	 */
	public void eventReceived(RelateEvent e) {

		if (!(e instanceof DeviceInformationEvent)) {
			logger.warn("received a non-hostinfo event");
			return;
		}

		Configuration c = ((DeviceInformationEvent) e).getConfig();
		byte id = c.getDeviceId();
		logger.info("received configration: " + c);

		// Configurations are keyed by Integer but services by Byte. Lookups must use the matching
		// wrapper, since an Integer never equals a Byte of the same value.
		configurations.put(new Integer(id), c);

		/** Now this particular packet contains a HostInfo **/
		Service service = new Service(c.getInetAddress(), c.getUserName(), id, e.getTimeStamp());
		service.setConfiguration(c);

		// Only the first packet from an id fires a connection event. Later packets replace the
		// stored service, and its timestamp, without firing anything.
		boolean isNewEntry = false;
		synchronized (services) {
			if (!services.containsKey(new Byte(id))) {
				isNewEntry = true;
			}
			services.put(new Byte(id), service);
		}

		/** Fire the updated event **/
		if (isNewEntry)
			fireEvent(new RelateConnectionEvent(this, service));
	}

	public Configuration getConfigurationForId(int id) {
		return (Configuration) configurations.get(new Integer(id));
	}

	/**
	 * Disposable task, used to check for any hosts timing out
	 * 
	 */
	private static class Cleaner extends TimerTask {

		private final HostInfoManager manager;

		/**
		 * Constructor
		 * 
		 * @param m
		 *            The HostInfoManager instance whose services are checked
		 */
		private Cleaner(HostInfoManager m) {

			this.manager = m;
		}

		public void run() {

			// The services lock is held for the whole sweep so eventReceived cannot put while the
			// iterator is live. Removal goes through the iterator, and listeners run inside this
			// lock on the Timer thread.
			synchronized (manager.services) {
				Iterator iter = manager.services.values().iterator();
				while (iter.hasNext()) {
					Service s = (Service) iter.next();

					long t = s.getTimestamp();

					/** Has the service timed out **/
					if (System.currentTimeMillis() > t + TIMEOUT) {
						logger.info("Service " + s.getDeviceId() + " timed out, removing from list.");
						iter.remove();

						/** Fire a removed event **/
						manager.fireEvent(new RelateDisconnectionEvent(manager, s));
					}
				}
			}
		}
	}
}
