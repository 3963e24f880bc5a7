package uk.ac.obtero.relate.filter;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Key;
import uk.ac.obtero.relate.core.Measurement;

/**
 * Exponential smoothing of the angle, per pair of devices: the output is round(alpha * angle + (1 -
 * alpha) * previous output), taken the short way round the circle, so 359 and 1 smooth to 0. The
 * first angle of a pair passes unchanged. Only the angle is judged and changed; a measurement
 * without an angle is flagged invalid.
 */
public class FilterAngleSmothing extends Filter {

	private static Logger logger = Logger.getLogger(FilterAngleSmothing.class);

	public static double DEFAULT_ALPHA = 0.75;

	/**
	 * Weight of the new angle, 0 to 1.
	 */
	private double alpha;

	/**
	 * Maps a Key (device id, relatum id) to the last output angle as Integer.
	 */
	private Hashtable history;

	public FilterAngleSmothing() {
		this(DEFAULT_ALPHA);
	}

	public FilterAngleSmothing(double alpha) {
		super();
		setFilterName("Angle Smoothing");
		history = new Hashtable();
		setAlpha(alpha);
	}

	/**
	 * @param alpha weight of the new angle; outside 0 to 1 the default 0.75 is used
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
		int angle = measurement.getAngle();
		if (measurement.getInvalidFlag() || angle < 0
				|| angle >= Measurement.MAX_POSS_ANGLE) {
			measurement.setInvalidFlag(true);
			logger.debug("invalid angle, skipping");
			return measurement;
		}
		Key key = new Key(measurement.getDeviceId(), measurement.getRelatumId());
		Integer last = (Integer) history.get(key);
		if (last != null) {
			int previous = last.intValue();
			// Moves the new angle by a full turn when that brings it within 180 degrees of the
			// previous one, e.g. 1 after 359 is taken as 361.
			if (angle - previous > 180) {
				angle -= Measurement.MAX_POSS_ANGLE;
			} else if (previous - angle > 180) {
				angle += Measurement.MAX_POSS_ANGLE;
			}
			angle = (int) Math.round(alpha * angle + (1 - alpha) * previous);
			angle = (angle + Measurement.MAX_POSS_ANGLE) % Measurement.MAX_POSS_ANGLE;
			measurement.setAngle(angle);
		}
		history.put(key, new Integer(angle));
		return measurement;
	}
}
