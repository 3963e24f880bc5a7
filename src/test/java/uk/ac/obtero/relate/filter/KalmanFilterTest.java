package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Key;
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

	/**
	 * A reading from device 1 to 0 with one transducer (r = 10000) at the given time in ms.
	 */
	private Measurement at(int distance, long time, boolean invalid) {
		return Measurement.fromData("1 0 " + distance + " 0 1 0 " + time + " -1 " + (invalid ? 1 : 0));
	}

	/**
	 * A second reading 1 s after the first starts from P = Q, all 10000: the prior A P A' + Q is
	 * [[24400, 12400], [12400, 10400]] and the posterior P - P C'C P / (24400 + r). Later readings
	 * start from the stored posterior, so the position variance keeps falling.
	 */
	public void testCovariance() {
		KalmanFilter kalman = (KalmanFilter) filter;
		kalman.filter(at(100, 0, false));
		kalman.filter(at(100, 1000, false));
		double[][] p = (double[][]) kalman.pX.get(new Key(1, 0));
		assertEquals(24400d * 10000d / 34400d, p[0][0], 1e-6);
		assertEquals(12400d * 10000d / 34400d, p[0][1], 1e-6);
		assertEquals(12400d * 10000d / 34400d, p[1][0], 1e-6);
		assertEquals(10400d - 12400d * 12400d / 34400d, p[1][1], 1e-6);
		double first = p[0][0];
		kalman.filter(at(100, 2000, false));
		p = (double[][]) kalman.pX.get(new Key(1, 0));
		assertTrue("the variance should shrink over a run of readings", p[0][0] < first - 500);
	}

	/**
	 * Filling in a reading predicts the state up to its time, so the next fill-in 1 s later
	 * advances the position by (1 - friction) of the step before, not over 2 s from the first.
	 */
	public void testFillInKeepsTime() {
		KalmanFilter kalman = (KalmanFilter) filter;
		Key key = new Key(1, 0);
		kalman.filter(at(100, 0, false));
		kalman.filter(at(200, 1000, false));
		double x1 = ((double[]) kalman.estimatedStateX.get(key))[0];
		kalman.filter(at(4094, 2000, true));
		double x2 = ((double[]) kalman.estimatedStateX.get(key))[0];
		kalman.filter(at(4094, 3000, true));
		double x3 = ((double[]) kalman.estimatedStateX.get(key))[0];
		assertTrue(x2 - x1 > 1);
		assertEquals((1d - kalman.getFriction()) * (x2 - x1), x3 - x2, 1e-9);
	}
}
