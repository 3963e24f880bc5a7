package uk.ac.obtero.relate.ip;

import java.util.EventObject;

/**
 * An event involving a service
 * 
 */
public class RelateServiceEvent extends EventObject {

	private static final long serialVersionUID = -7658953261271354149L;

	private Service[] services;

	/**
	 * Constructor
	 * 
	 * @param source
	 *            The source service
	 * @param service
	 *            The service the event describes
	 */
	public RelateServiceEvent(Object source, Service service) {

		super(source);
		// A single service is wrapped in a one-element array, so getServices has the same shape
		// for both constructors.
		services = new Service[] { service };
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 *            The source service
	 * @param services
	 *            The services the event describes
	 */
	public RelateServiceEvent(Object source, Service[] services) {

		super(source);
		// The array is stored as given, not copied, so later changes by the caller show through
		// getServices.
		this.services = services;
	}

	/**
	 * Set the service that the event describes
	 * 
	 * @param service
	 */
	public void setService(Service service) {

		services = new Service[] { service };
	}

	/**
	 * Set the services that the event describes
	 * 
	 * @param services
	 */
	public void setServices(Service[] services) {

		this.services = services;
	}

	/**
	 * Get the services that the event describes
	 * 
	 */
	public Service[] getServices() {

		return services;
	}
}
