package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * <code>TestCase</code> covering basic <code>Filter</code> requirements
 */
public class KalmanFilterTest extends FilterTest {

	/**
	 * initialise Kalman filter with reasonable values, called automatically before
	 * each test
	 */
	public void setUp() throws Exception {

		filter = new KalmanFilter();

	}

	/**
	 * Overrides test case as the Kalman filter doesn't take into account an
	 * initial measurement as it simply exits if no history is present (actually
	 * even if the measurement has the invalidFlag set to true).
	 * 
	 */
	public void testDefault() {
	}

	public void testInvalid() {
		// Same reason as testDefault above
	}

	public void testFlatFillIn() {
		// Feeds in the same measurement until given a dud
		// verifies that the dud is filled in with the same distance

		int angle = 90;
		int distance = 20;

		for (int i = 0; i < 10; i++) {

			Measurement m = new Measurement(0, 1, distance, angle);
			// Ten identical valid readings build the pair's state so the later invalid reading
			// gets a prediction to fill in.
			filter.filter(m);

		}
		Measurement m = new Measurement(0, 1, 234, 123);
		m.setInvalidFlag(true);

		Measurement filtered = filter.filter(m);

		// The dud's own values 234 and 123 must be replaced by values within 1.0 of the repeated
		// distance and angle.
		assertEquals("invalid distance should be filled in with the same distance", filtered
				.getDistance(), distance, 1.0F);
		assertEquals("invalid angle should be filled in with the same angle", filtered.getAngle(),
				angle, 1.0F);

	}
}
