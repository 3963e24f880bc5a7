package uk.ac.obtero.relate.ip;

import java.net.InetAddress;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.model.RelativeCoordinate;

/**
 * A container class for host information.
 * 
 * 
 */
public class Service {

	private RelativeCoordinate coordinate;
	private InetAddress ip = null;
	private String hostname = null;
	/**
	 * -1 marks a service built without a timestamp.
	 */
	private long timestamp = -1;
	private Configuration config;

	private static Logger logger = Logger.getLogger(Service.class);

	/**
	 * Constructor
	 */
	public Service() {
		this.ip = null;
		this.timestamp = -1;
		// Every constructor runs this, so the coordinate starts non-null and holds the device id.
		// getDeviceId, getX, getY and toString read it without a null check.
		coordinate = new RelativeCoordinate();
	}

	public Service(int id) {
		this();
		this.coordinate.setIdOfCordinateOwner(id);
	}

	public Service(RelativeCoordinate rc) {
		this();
		// This replaces the default coordinate, so the device id is whatever rc already carries.
		coordinate = rc;
	}

	/**
	 * Constructor. This will set the timestamp to the supplied value.
	 * 
	 * @param ip
	 *            The IP of the device
	 * @param hostname
	 *            The host name of the new service
	 * @param deviceId
	 *            The id of the device
	 * @param timestamp
	 *            The timestamp value for this service
	 */
	public Service(InetAddress ip, String hostname, int deviceId, long timestamp) {
		this(ip, hostname, deviceId);
		// This is set after the chained constructor so that it overrides the -1 default.
		this.timestamp = timestamp;
	}

	/**
	 * Constructor
	 * 
	 * @param ip
	 *            The IP of the device
	 * @param hostname
	 *            The host name of the new service
	 * @param deviceId
	 *            The id of the device
	 */
	public Service(InetAddress ip, String hostname, int deviceId) {
		this();
		this.ip = ip;
		this.hostname = hostname;
		this.coordinate.setIdOfCordinateOwner(deviceId);
	}

	/**
	 * Update information from the incoming service, and update the existing
	 * service with any changes
	 * 
	 * @param service
	 *            The service to obtain changes from
	 * @return false if the service is null or belongs to another device
	 */
	public boolean merge(Service service) {

		// Only non-null fields of the incoming service overwrite ours, so a partial update keeps
		// the existing ip, hostname and configuration.
		if (service == null) {
			logger.warn("trying to merge null service");
			return false;
		}

		// check the IDs
		if (service.getDeviceId() != coordinate.getIdOfCordinateOwner()) {
			// IDs doesn't match!
			logger.warn("Attempt to update with info from another device");
			return false;
		}

		/** update ip, if not null **/
		if (service.getIp() != null) {
			ip = service.getIp();
			logger.debug(" updated ip");
		}

		/** update hostname, if not null **/
		if (service.getHostname() != null) {
			hostname = service.getHostname();
			logger.debug(" updated hostname ");
		}

		if (service.getConfiguration() != null)
			config = service.getConfiguration();

		// The incoming coordinate wins only if its timestamp is strictly newer. On equal
		// timestamps the current one is kept.
		RelativeCoordinate newCoordinate = service.getCoordinate();
		// update position based upon timestamp
		if (newCoordinate != null
				&& (coordinate == null || newCoordinate.getTimestamp() > coordinate.getTimestamp())) {
			logger.debug("updating coordinates");
			coordinate = newCoordinate;
		}

		return true;
	}

	/**
	 * Obtain the id
	 * 
	 * @return int The id value of the service
	 */
	public int getDeviceId() {
		return this.coordinate.getIdOfCordinateOwner();
	}

	/**
	 * Set the id
	 * 
	 * @param deviceId
	 *            The id value of the service
	 */
	public void setDeviceId(int deviceId) {
		coordinate.setIdOfCordinateOwner(deviceId);
	}

	/**
	 * Obtain the host name
	 * 
	 * @return The host name of the new service
	 */
	public String getHostname() {
		return this.hostname;
	}

	/**
	 * Set the host name
	 * 
	 * @param value
	 *            The host name of the service
	 */
	public void setHostname(String value) {
		this.hostname = value;
	}

	/**
	 * Obtain the IP address
	 * 
	 * @return The IP address of the service
	 */
	public InetAddress getIp() {
		return this.ip;
	}

	/**
	 * Set the IP address
	 * 
	 * @param value
	 *            The IP address of the service
	 */
	public void setIp(InetAddress value) {
		this.ip = value;
	}

	/**
	 * Obtain the timestamp
	 * 
	 * @return long The number of milliseconds from midnight January 1st 1970
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Set the time stamp
	 * 
	 * @param value
	 *            The number of milliseconds from midnight January 1st 1970
	 */
	public void setTimestamp(long value) {
		this.timestamp = value;
	}

	public RelativeCoordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(RelativeCoordinate coordinate) {
		// Passing null here makes getDeviceId, toString, getX, getY and getAngle throw, since they
		// read the coordinate unchecked.
		this.coordinate = coordinate;
	}

	public String toString() {
		String result = "Id: " + this.coordinate.getIdOfCordinateOwner() + " IP: " + this.ip + " Hostname: "
				+ this.hostname + " Coordinates: " + this.coordinate;
		return result;
	}

	public int getX() {
		return coordinate.getX();
	}

	public int getY() {
		return coordinate.getY();
	}

	public int getAngle() {
		return coordinate.getAngle();
	}

	/**
	 * Each of these dereferences the argument, so a null service throws NullPointerException. The
	 * result comes from RelativeCoordinate.
	 */
	public int distanceTo(Service service) {
		return coordinate.distanceTo(service.getCoordinate());
	}

	public int angleTo(Service service) {
		return coordinate.angleTo(service.getCoordinate());
	}

	public int angleDiff(Service service) {
		return coordinate.angleDiff(service.getCoordinate());
	}

	public Configuration getConfiguration() {
		return config;
	}

	public void setConfiguration(Configuration value) {
		this.config = value;
	}
}
