package uk.ac.obtero.relate.events;

import uk.ac.obtero.relate.core.Configuration;

/**
 * The host info of another device, heard by the relate device.
 */
public class DeviceInformationEvent extends RelateEvent {

	private static final long serialVersionUID = 1L;

	private Configuration config;

	public DeviceInformationEvent(Configuration config) {
		this.config = config;
	}

	/**
	 * @return the Configuration that the other device's host info describes
	 */
	public Configuration getConfig() {
		return config;
	}
}
