package uk.ac.obtero.relate.core;

import junit.framework.TestCase;

public class TestDevice extends TestCase {

	// Device pseudonym is compared for equality only
	public void testEquals() {
		Device d1 = new Device(1);
		Device d2 = new Device(1);
		assertTrue(d1.equals(d2));
		d2.setDeviceId(2);
		assertFalse(d1.equals(d2));

	}

	public void testGetterSetterDeviceId() {
		Device d1 = new Device();

		// valid pseudonyms
		int expected = 1;
		d1.setDeviceId(expected);
		assertEquals(d1.getDeviceId(), expected);

		// invalid positive pseudonym exceeding 1-byte size
		// silently ignored and no value is set
		int expected2 = 256;
		d1.setDeviceId(expected2);
		assertEquals(d1.getDeviceId(), expected);

		// invalid negative pseudonym exceeding 1-byte size
		// silently ignored and no value is set
		expected2 = -1;
		d1.setDeviceId(expected2);
		assertEquals(d1.getDeviceId(), expected);

	}

	public void testGetterSetterCalibration() {
		Calibration c = new Calibration();
		Device d = new Device();
		d.setCalibration(c);
		assertEquals(c.toString().compareTo(d.getCalibration().toString()), 0);
		// The same instance is passed in, so this holds whether or not equals compares contents.
		assertTrue(d.getCalibration().equals(c));
	}

	public void testGetterSetterTimestamp() {
		Device d = new Device();
		long expected = 10;
		// Non-negative timestamps are stored as given.
		d.setTimeStamp(expected);
		assertEquals(expected, d.getTimeStamp());

		// Negative timestamps are not stored; the getter then reports Device.UNDEFINED_TIME, and
		// -2 shows this is not just for -1.
		long expected2 = -1;
		d.setTimeStamp(expected2);
		assertEquals(Device.UNDEFINED_TIME, d.getTimeStamp());

		long expected3 = -2;
		d.setTimeStamp(expected3);
		assertEquals(Device.UNDEFINED_TIME, d.getTimeStamp());
	}

}
