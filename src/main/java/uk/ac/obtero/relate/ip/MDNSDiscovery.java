package uk.ac.obtero.relate.ip;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.log4j.Logger;

/**
 * Name service discovery over multicast DNS. Each host announces the id of its
 * device as an mDNS service, so that other hosts can look up its address from
 * the device id. Hosts that announce themselves or go away are passed to the
 * listeners as {@link RelateConnectionEvent} and
 * {@link RelateDisconnectionEvent}.
 * 
 */
public class MDNSDiscovery extends ServiceDiscovery {

	/** The mDNS service type under which device ids are announced **/
	static final String SERVICE_TYPE = "_relate._tcp.local.";

	private static Logger logger = Logger.getLogger(MDNSDiscovery.class);

	private static MDNSDiscovery instance = null;

	/** One JmDNS instance per usable local address **/
	private Vector jmdns = new Vector();

	/**
	 * Obtain the mDNS discovery singleton instance, starting mDNS on first
	 * request.
	 * 
	 * @return The singleton instance
	 * @throws IOException
	 *             If mDNS could not be started on any interface
	 */
	public static synchronized MDNSDiscovery getMDNSDiscovery() throws IOException {

		if (instance == null) {
			logger.debug("Creating singleton instance");
			instance = new MDNSDiscovery();
		}
		return instance;
	}

	/**
	 * Starts one JmDNS instance on each IPv4 address (the only family jmdns
	 * 1.0 speaks) of every interface not named in the blacklist.
	 */
	private MDNSDiscovery() throws IOException {

		Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
		while (ifaces.hasMoreElements()) {
			NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
			if (isBlacklisted(iface.getName())) {
				logger.debug("skipping interface " + iface.getName());
				continue;
			}
			Enumeration addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = (InetAddress) addresses.nextElement();
				if (!(address instanceof Inet4Address)) {
					continue;
				}
				try {
					JmDNS dns = new JmDNS(address);
					dns.addServiceListener(SERVICE_TYPE, new Collector());
					jmdns.add(dns);
					logger.debug("mDNS started on " + address);
				} catch (IOException e) {
					logger.warn("couldn't start mDNS on address " + address + ": " + e);
				}
			}
		}
		if (jmdns.isEmpty()) {
			throw new IOException("mDNS could not be started on any interface");
		}
	}

	/**
	 * Whether an interface is to be ignored
	 * 
	 * @param name
	 *            The name of the interface
	 * @return true if the name starts with an entry of
	 *         Interface_Names_Blacklist
	 */
	static boolean isBlacklisted(String name) {

		for (int i = 0; i < Interface_Names_Blacklist.length; i++) {
			if (name.startsWith(Interface_Names_Blacklist[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Announce the id of the local device on every interface. The id is the
	 * name of the announced service; no port is offered.
	 * 
	 * @param id
	 *            The id of the local device
	 * @throws IOException
	 *             If the announcement fails
	 */
	public void registerLocalDeviceId(byte id) throws IOException {

		Iterator iter = jmdns.iterator();
		while (iter.hasNext()) {
			JmDNS dns = (JmDNS) iter.next();
			dns.registerService(new ServiceInfo(SERVICE_TYPE, Byte.toString(id), 0, "id=" + id));
			logger.info("registered device id " + id + " as " + dns.getHostName());
		}
	}

	/**
	 * Look up the address of the host that announced a device id
	 * 
	 * @param id
	 *            The device id
	 * @return The address of that host, or null if no host answers
	 */
	public String resolveAddress(byte id) {

		// A host already heard announcing itself needs no query.
		synchronized (services) {
			Service known = (Service) services.get(new Byte(id));
			if (known != null && known.getIp() != null) {
				return known.getIp().getHostAddress();
			}
		}
		Iterator iter = jmdns.iterator();
		while (iter.hasNext()) {
			JmDNS dns = (JmDNS) iter.next();
			ServiceInfo info = dns.getServiceInfo(SERVICE_TYPE, Byte.toString(id));
			if (info != null && info.getAddress() != null) {
				return info.getHostAddress();
			}
		}
		logger.debug("could not resolve device id " + id);
		return null;
	}

	/**
	 * Withdraw the announcements and stop mDNS on all interfaces. The next
	 * call to getMDNSDiscovery starts a new instance.
	 */
	public void close() {

		synchronized (MDNSDiscovery.class) {
			if (instance == this) {
				instance = null;
			}
		}
		Iterator iter = jmdns.iterator();
		while (iter.hasNext()) {
			JmDNS dns = (JmDNS) iter.next();
			// Withdrawn first, outside close(): jmdns 1.0 waits for the goodbye while holding its
			// lock, which a resolution still running on its timer needs, and then never returns.
			dns.unregisterAllServices();
			dns.close();
		}
		jmdns.clear();
	}

	/**
	 * Read the device id from an announced service name
	 * 
	 * @param name
	 *            The service name
	 * @return The id, or null if the name is not a device id
	 */
	private static Byte parseId(String name) {

		// jmdns renames a service whose name it found taken, e.g. "2" to "2 (2)".
		int space = name.indexOf(' ');
		try {
			return Byte.valueOf(space < 0 ? name : name.substring(0, space));
		} catch (NumberFormatException e) {
			logger.warn("ignoring mDNS service with name " + name);
			return null;
		}
	}

	/**
	 * Follows the announced services and turns them into connection and
	 * disconnection events.
	 */
	private class Collector implements ServiceListener {

		public void serviceAdded(ServiceEvent event) {

			// This runs on the thread that reads the socket, so the resolution must not wait here;
			// its result arrives through serviceResolved.
			event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
		}

		public void serviceResolved(ServiceEvent event) {

			ServiceInfo info = event.getInfo();
			Byte id = parseId(event.getName());
			if (id == null || info == null) {
				return;
			}
			Service service = new Service(info.getAddress(), info.getServer(), id.byteValue(),
					System.currentTimeMillis());
			boolean isNewEntry;
			synchronized (services) {
				isNewEntry = !services.containsKey(id);
				services.put(id, service);
			}
			if (isNewEntry) {
				logger.info("device " + id + " announced at " + info.getHostAddress());
				fireEvent(new RelateConnectionEvent(MDNSDiscovery.this, service));
			}
		}

		public void serviceRemoved(ServiceEvent event) {

			Byte id = parseId(event.getName());
			if (id == null) {
				return;
			}
			Service service;
			synchronized (services) {
				service = (Service) services.remove(id);
			}
			if (service != null) {
				logger.info("device " + id + " went away");
				fireEvent(new RelateDisconnectionEvent(MDNSDiscovery.this, service));
			}
		}
	}
}
