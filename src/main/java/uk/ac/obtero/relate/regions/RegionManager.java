package uk.ac.obtero.relate.regions;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.ip.Service;
import uk.ac.obtero.relate.model.Model;
import uk.ac.obtero.relate.model.ModelListener;
import uk.ac.obtero.relate.model.RelativeCoordinate;

/**
 * Keeps track of the devices around this one. It holds the JmDNS instances
 * bound to the network addresses and, as a listener of the model, the latest
 * position of each device, logging the devices that come and go.
 * 
 */
public class RegionManager implements ModelListener {

	private static Logger logger = Logger.getLogger(RegionManager.class);

	/** The JmDNS instances bound to the network addresses **/
	private Collection mdns;

	/** The latest position of each device, by device id **/
	private Hashtable positions = new Hashtable();

	/**
	 * Set the JmDNS instances this region manager works with
	 * 
	 * @param mdns
	 *            The collection of JmDNS instances
	 */
	public void setMDNS(Collection mdns) {

		this.mdns = mdns;
	}

	/**
	 * Obtain the JmDNS instances this region manager works with
	 * 
	 * @return The collection of JmDNS instances, or null if none were set
	 */
	public Collection getMDNS() {

		return mdns;
	}

	/**
	 * Take the positions of the devices in the updated model. Devices that are
	 * new to this region manager, or no longer in the model, are logged.
	 * 
	 * @see uk.ac.obtero.relate.model.ModelListener#updatedModel(uk.ac.obtero.relate.model.Model)
	 */
	public synchronized void updatedModel(Model model) {

		Hashtable current = new Hashtable();
		Service[] services = model.getServices();
		for (int i = 0; i < services.length; i++) {
			Integer id = new Integer(services[i].getDeviceId());
			RelativeCoordinate position = services[i].getCoordinate();
			current.put(id, position);
			if (!positions.containsKey(id)) {
				logger.info("device " + id + " arrived at " + position);
			}
		}
		Iterator iter = positions.keySet().iterator();
		while (iter.hasNext()) {
			Object id = iter.next();
			if (!current.containsKey(id)) {
				logger.info("device " + id + " left");
			}
		}
		positions = current;
	}
}
