package uk.ac.obtero.relate.filter;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Key;
import uk.ac.obtero.relate.core.Measurement;

/**
 * Eliminates angle information that is too far away from the <em>general</em> angle between two
 * devices; the angle twin of {@link FilterOutlierDistance}. The <em>usual</em> angle is determined
 * by the <code>Percentile</code> of the last <code>WindowSize</code> angles of each device pair.
 * Only the angle is judged; a measurement without an angle is flagged invalid.
 */
public class FilterOutlierAngle extends Filter {

	private static Logger logger = Logger.getLogger(FilterOutlierAngle.class);

	/**
	 * percentile which determines the accepted range
	 */
	private int fPercentile;
	/**
	 * Maps a Key (device id, relatum id) to a LinkedList of Integer angles, newest first.
	 */
	private Hashtable history;
	private int fWindowSize;
	public static int DEFAULT_PERCENTILE = 95;
	public static int DEFAULT_WINDOW_SIZE = 100;
	private static int PERCENTIL_MIN_VAL = 0;
	private static int PERCENTIL_MAX_VAL = 100;

	public FilterOutlierAngle() {
		this(DEFAULT_PERCENTILE);
	}

	public FilterOutlierAngle(int percentile) {
		super();
		setFilterName("Outlier Angle");
		history = new Hashtable();
		fWindowSize = DEFAULT_WINDOW_SIZE;
		setPercentile(percentile);
	}

	public void setWindowSize(int windowSize) {
		if (windowSize > 0 && windowSize < Integer.MAX_VALUE) {
			fWindowSize = windowSize;
		} else {
			fWindowSize = DEFAULT_WINDOW_SIZE;
		}
	}

	/**
	 * @param percentile 1 to 99; other values fall back to the default of 95
	 */
	public void setPercentile(int percentile) {
		if (percentile > PERCENTIL_MIN_VAL && percentile < PERCENTIL_MAX_VAL) {
			fPercentile = percentile;
		} else {
			fPercentile = DEFAULT_PERCENTILE;
		}
	}

	/**
	 * Adds the angle to the pair's history, then flags it invalid if it lies outside the
	 * percentile range of that history.
	 */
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
		LinkedList angles = getHistoryList(measurement.getDeviceId(),
				measurement.getRelatumId());
		angles.addFirst(new Integer(angle));
		while (angles.size() > fWindowSize) {
			angles.removeLast();
		}
		if (!isInRange(angle, angles)) {
			logger.debug("invalidating one measurement");
			measurement.setInvalidFlag(true);
		}
		return measurement;
	}

	/**
	 * Same range rule as the distance filter: the sorted history with (100 - percentile) / 2
	 * percent cut off below and the rest cut off above.
	 */
	private boolean isInRange(int angle, LinkedList angles) {
		int bottomPercentil = (PERCENTIL_MAX_VAL - fPercentile) / 2;
		int topPercentil = PERCENTIL_MAX_VAL - fPercentile - bottomPercentil;

		int[] allAngles = new int[angles.size()];
		Iterator iter = angles.iterator();
		for (int index = 0; iter.hasNext(); index++) {
			allAngles[index] = ((Integer) iter.next()).intValue();
		}
		Arrays.sort(allAngles);

		int lowIndex = (int) ((double) allAngles.length / (double) PERCENTIL_MAX_VAL * bottomPercentil);
		int topIndex = allAngles.length - 1
				- (int) ((double) allAngles.length / (double) PERCENTIL_MAX_VAL * topPercentil);
		logger.debug("range goes from [" + allAngles[lowIndex] + ", " + allAngles[topIndex] + "]");
		return allAngles[lowIndex] <= angle && angle <= allAngles[topIndex];
	}

	private LinkedList getHistoryList(int id, int relatum) {
		Key key = new Key(id, relatum);
		if (!history.containsKey(key)) {
			history.put(key, new LinkedList());
		}
		return (LinkedList) history.get(key);
	}

	/**
	 * @return current window size (default 100)
	 */
	public int getWindowSize() {
		return fWindowSize;
	}

	/**
	 * @return current percentile (default 95)
	 */
	public int getPercentile() {
		return fPercentile;
	}
}
