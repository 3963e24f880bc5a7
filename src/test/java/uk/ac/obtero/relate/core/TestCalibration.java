/*
 * Checks that a Calibration holding nine distinct values comes back unchanged after a toString
 * then fromString round trip.
 */
package uk.ac.obtero.relate.core;

import junit.framework.TestCase;

public class TestCalibration extends TestCase {
	public void testFromStringMethod() {
		Calibration cali1 = new Calibration();
		cali1.setAblUs1(1);
		cali1.setAblUs2(2);
		cali1.setAblUs4(3);
		cali1.setMblUs1(4);
		cali1.setMblUs2(5);
		cali1.setMblUs4(6);
		cali1.setThlUs1(7);
		cali1.setThlUs2(8);
		cali1.setThlUs4(9);

		String caliString1 = cali1.toString();
		Calibration cali2 = Calibration.fromString(caliString1);
		String caliString2 = cali2.toString();

		// Only the text forms are compared, so any field that toString leaves out goes unchecked.
		assertEquals(caliString2.compareTo(caliString1), 0);
		
	}
}
