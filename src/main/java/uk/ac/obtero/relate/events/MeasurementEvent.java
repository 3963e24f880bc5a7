/*
 * Carries one Measurement, parsed by SerialConnector from a MEASUREMENT line, to each registered
 * queue, time-stamped at creation by RelateEvent.
 */
package uk.ac.obtero.relate.events;

import uk.ac.obtero.relate.core.Measurement;

/**
 * A measurement reported by the relate device.
 */
public class MeasurementEvent extends RelateEvent {

	private static final long serialVersionUID = 1L;

	private Measurement measurement;

	public MeasurementEvent(Measurement measurement) {
		this.measurement = measurement;
	}

	/**
	 * Returns the same object given to the constructor, so in-place changes by filters show
	 * through every holder.
	 */
	public Measurement getMeasurement() {
		return measurement;
	}
}
