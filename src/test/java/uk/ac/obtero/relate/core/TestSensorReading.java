/*
 * Checks that a SensorReading with distinct times and strengths and mixed validity flags survives
 * a toString then fromString round trip.
 */
package uk.ac.obtero.relate.core;

import junit.framework.TestCase;

public class TestSensorReading extends TestCase {
	/**
	 * Test the <code>sensor reading</code> from string method.
	 */

	public void testFromStringMethod() {
		SensorReading sr = new SensorReading();

		sr.setTofUs1(1);
		sr.setTofUs2(2);
		sr.setTofUs4(3);

		sr.setSsUs1(4);
		sr.setSsUs2(5);
		sr.setSsUs4(6);

		// Mixing true and false shows whether each flag is parsed on its own.
		sr.setValidUs1(true);
		sr.setValidUs2(false);
		sr.setValidUs4(true);

		String sr1 = sr.toString();
		SensorReading sr2 = SensorReading.fromString(sr1);
		String string2 = sr2.toString();

		assertEquals(0, string2.compareTo(sr1));
	}

}
