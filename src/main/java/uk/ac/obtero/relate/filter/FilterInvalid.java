package uk.ac.obtero.relate.filter;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Flags measurements that are not valid (distance 0 to 4093, angle 0 to 359, at least one
 * transducer, see {@link Measurement#isValid()}). A flag already raised stays raised.
 */
public class FilterInvalid extends Filter {

	private static Logger logger = Logger.getLogger(FilterInvalid.class);

	public FilterInvalid() {
		super();
		setFilterName("Invalid");
	}

	public Measurement filter(Measurement measurement) {
		if (measurement == null) {
			return null;
		}
		if (!measurement.isValid()) {
			logger.debug("invalidating " + measurement);
			measurement.setInvalidFlag(true);
		}
		return measurement;
	}
}
