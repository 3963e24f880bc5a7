package uk.ac.obtero.relate.filter;

import junit.framework.TestCase;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Base class for filter test cases; sub classes must initialise
 * <code>filter</code> in <code>setUp</code>.
 * 
 */
public abstract class FilterTest extends TestCase {

	/**
	 * The filter that will be tested.
	 */
	protected Filter filter;

	/**
	 * Tests valid input
	 */
	public void testSingleInput() {

		Measurement m = new Measurement(0, 1, 10, 90);
		m.setTransducers(3);

		// The filter gets a clone because filters change the measurement in place, and m must stay
		// as the reference.
		Measurement mfiltered = (Measurement) m.clone();
		assertTrue("the first measurement should not be modified if it is valid",
				m.sameAs(filter.filter(mfiltered)));

	}

	/**
	 * Relies on filter state carrying over between calls within one test. setUp gives each test a
	 * new filter.
	 */
	public void testMultipleIdenticalInput() {

		int i;
		for (i = 0; i < 10; i++) {
			Measurement m = new Measurement(0, 1, 10, 90);
			m.setTransducers(3);

			Measurement mfiltered = (Measurement) m.clone();
			assertTrue("input of successive identical measurements shouldn't be modified by the filter",
					m.sameAs(filter.filter(mfiltered)));
		}

	}

	/**
	 * Feed in null.
	 */
	public void testNull() {
		Measurement m = null;
		// Every filter must map null input to null rather than throw.
		assertEquals("null should be filtered as null", filter.filter(m), null);
	}

	public void testDefault() {
		// A measurement built with only the two ids is expected to come back flagged invalid.
		Measurement m = new Measurement(0, 1);
		assertTrue("an unset measurement should be flagged invalid",
				filter.filter(m).getInvalidFlag());
	}

	public void testInvalid() {
		Measurement m = new Measurement(0, 1);
		m.setInvalidFlag(true);
		assertTrue("an invalid measurement should remain invalid",
				filter.filter(m).getInvalidFlag());
	}

	/**
	 * set up filter with reasonable values, called automatically before each
	 * test
	 */
	protected abstract void setUp() throws Exception;

	/**
	 * called automatically after each test
	 */
	protected void tearDown() throws Exception {
		this.filter = null;
	}

}
