package uk.ac.obtero.relate.filter;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Key;
import uk.ac.obtero.relate.core.Measurement;

/**
 * Exponential smoothing of the distance, per pair of devices: the output is round(alpha * distance
 * + (1 - alpha) * previous output). The first distance of a pair passes unchanged. Only the
 * distance is judged and changed; a measurement without a distance is flagged invalid.
 */
public class FilterDistanceSmothing extends Filter {

	private static Logger logger = Logger.getLogger(FilterDistanceSmothing.class);

	public static double DEFAULT_ALPHA = 0.75;

	/**
	 * Weight of the new distance, 0 to 1.
	 */
	private double alpha;

	/**
	 * Maps a Key (device id, relatum id) to the last output distance as Integer.
	 */
	private Hashtable history;

	public FilterDistanceSmothing() {
		this(DEFAULT_ALPHA);
	}

	public FilterDistanceSmothing(double alpha) {
		super();
		setFilterName("Distance Smoothing");
		history = new Hashtable();
		setAlpha(alpha);
	}

	/**
	 * @param alpha weight of the new distance; outside 0 to 1 the default 0.75 is used
	 */
	public void setAlpha(double alpha) {
		if (alpha >= 0 && alpha <= 1) {
			this.alpha = alpha;
		} else {
			this.alpha = DEFAULT_ALPHA;
		}
	}

	public double getAlpha() {
		return alpha;
	}

	public Measurement filter(Measurement measurement) {
		if (measurement == null) {
			return null;
		}
		int distance = measurement.getDistance();
		if (measurement.getInvalidFlag() || distance < 0
				|| distance >= Measurement.MAX_POSS_DISTANCE) {
			measurement.setInvalidFlag(true);
			logger.debug("invalid distance, skipping");
			return measurement;
		}
		Key key = new Key(measurement.getDeviceId(), measurement.getRelatumId());
		Integer last = (Integer) history.get(key);
		if (last != null) {
			distance = (int) Math.round(alpha * distance + (1 - alpha) * last.intValue());
			measurement.setDistance(distance);
		}
		history.put(key, new Integer(distance));
		return measurement;
	}
}
