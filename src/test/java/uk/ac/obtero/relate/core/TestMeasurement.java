/*
 * Tests Measurement: its four-argument constructor, its text round trip, and the conversion
 * between an x, y pair and a distance plus an angle in degrees from the positive x axis. The
 * conversion is checked at each axis direction and each diagonal.
 */
package uk.ac.obtero.relate.core;

import junit.framework.TestCase;

public class TestMeasurement extends TestCase {

	public void testCreateFromString() {
		Measurement measurement1 = new Measurement(2, 1, 3, 4);
		measurement1.setRelateTime(6);
		measurement1.setTransducers(2);
		measurement1.setMoving(true);

		SensorReading sr = new SensorReading();

		measurement1.setSensorReading(sr);
		String measurement1ToString = measurement1.toString();
		Measurement measurement2 = Measurement.fromString(measurement1ToString);
		String measurement2ToString = measurement2.toString();

		assertEquals(measurement2ToString.compareTo(measurement1ToString), 0);

	}

	public void testConstructor() {
		// The argument order is relatum, device, distance, angle, and the transducer count is
		// expected to be 1.
		Measurement m = new Measurement(0, 1, 2, 3);

		assertEquals("constructor with main parameters should work", m
				.getDeviceId(), 1);
		assertEquals("constructor with main parameters should work", m
				.getRelatumId(), 0);
		assertEquals("constructor with main parameters should work", m
				.getDistance(), 2);
		assertEquals("constructor with main parameters should work", m
				.getAngle(), 3);
		assertEquals("constructor with main parameters should work", m
				.getTransducers(), 1);
	}

	/**
	 * Sets x and y, reads them back, and checks the derived distance and angle, allowing each
	 * value to differ by up to 1.
	 */
	private void compare(double x, double y, int distance, int angle) {
		Measurement m = new Measurement(0, 1);
		double[] xy = { x, y };
		m.setXY(xy);
		double[] xyprime = m.getXY();

		assertEquals("set x should be the same as the get x", xyprime[0],
				xy[0], 1);
		assertEquals("set x should be the same as the get x", xyprime[1],
				xy[1], 1);
		assertEquals("get distance", m.getDistance(), distance, 1);
		assertEquals("get angle", m.getAngle(), angle, 1);

	}

	public void test0() {
		// 0 vector
		compare(0, 0, 0, 0);
	}

	public void test1() {
		// 0 degree
		compare(100, 0, 100, 0);
	}

	/**
	 * The distance for 100, 100 is the square root of 20000, about 141.42, which rounds to 141.
	 */
	public void test2() {
		// xy
		compare(100, 100, (int) Math.round(Math.sqrt(2) * 100), 45);
	}

	public void test3() {
		// 90 degree
		compare(0, 100, 100, 90);
	}

	/**
	 * Angles are expected between 0 and 360, so negative x with positive y gives 135. Likewise
	 * test8 expects 315 rather than -45.
	 */
	public void test4() {
		// x-y
		compare(-100, 100, (int) Math.round(Math.sqrt(2) * 100), 135);
	}

	public void test5() {
		// ~180 degree
		compare(-100, 0, 100, 180);
	}

	public void test6() {
		// x-y-
		compare(-100, -100, (int) Math.round(Math.sqrt(2) * 100), 225);
	}

	public void test7() {
		// ~270 degree
		compare(0, -100, 100, 270);

	}

	public void test8() {
		// x+y-
		compare(100, -100, (int) Math.round(Math.sqrt(2) * 100), 315);
	}

}
