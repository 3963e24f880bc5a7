/*
 * Tests MapTrace, which takes an array of Measurement objects and returns RelativeCoordinate
 * arrays. Most tests start from known coordinates, turn them into one measurement per ordered pair
 * with generateMeasurements, and pass these to mapTraceStandAlone. testCoordinates then matches
 * the results to the given coordinates by owner id and checks x and y within a delta. The
 * remaining tests give hand-written measurements to mapTrace and check for a null result, the
 * number of coordinates, a position or a heading. setUp creates a fresh MapTrace before each test.
 */
package uk.ac.obtero.relate.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

public class TestMapTrace extends TestCase {
		
	private static Logger logger = Logger.getLogger(TestMapTrace.class);

	MapTrace mt;
	
	protected void setUp() throws Exception {
		super.setUp();
		mt = new MapTrace();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
		mt = null;
	}
	
	public void testConstructor() {
		assertNotNull(mt);
		assertTrue(mt instanceof MapTrace);
	}
	
	public void testNullInput() {
		assertNull("null argument should return null",mt.mapTrace(null,0,0,0,0,-1));
	}
	
	public void testZeroInput() {
		Measurement[] measurements = {new Measurement(1, 0, 0, 0), new Measurement(1, 0, 0, 0), new Measurement(1, 0, 0, 0)};
		// Has no assertion and passes as long as mapTrace throws nothing.
		mt.mapTrace(measurements,0,0,0,0,-1);
	}
	
	public void testOneInput() {
		Measurement[] measurements = {new Measurement(0, 0, 0, 0)};
		mt.mapTrace(measurements,0,0,0,0,-1);
	}

	public void testNormalInput() {
		Measurement[] measurements = {new Measurement(1, 0, 10, 0), new Measurement(0, 1, 10, 180)};
		RelativeCoordinate[] rc = mt.mapTrace(measurements,0,0,0,0,-1);
		assertEquals("should be 2 coordinates", rc.length, 2);
		// Device 1 is measured at distance 10 from device 0, so its x should be 10.
		assertEquals("distance should be 10", 10, rc[1].getX(), 0.1);
	}

	public void testSquare() {
		int delta = 1;
		RelativeCoordinate[] rc = new RelativeCoordinate[4];
					
		// The corners of a 100 by 100 square, all with heading 0, with owner ids 0 to 3 that match
		// the array indexes used by generateMeasurements.
		rc[0] = new RelativeCoordinate(0, 0, 0, 0.5, 0, 0);
		rc[1] = new RelativeCoordinate(100, 0, 0, 0.5, 1, 0);
		rc[2] = new RelativeCoordinate(100, 100, 0, 0.5, 2, 0);
		rc[3] = new RelativeCoordinate(0, 100, 0, 0.5, 3, 0);
							
		testCoordinates(rc, generateMeasurements(rc), delta);
	}

	public void testRandom() {
		int iter = 1;
		int num = 10;
		long seed = 123456;
		int delta = 5;
				
		// A fixed seed gives the same coordinates on every run, so failures can be repeated.
		Random rand = new Random(seed);				
						
		// fill first cell of array with origin coordinate		
		RelativeCoordinate[] rc = new RelativeCoordinate[num];
		rc[0] = new RelativeCoordinate(0, 0, 0, 0.5, 0, 0);
		
		// fill rest of array with random coordinates between -500 and 500
		for (int j=0; j < iter; j++) {
					
			for (int i=1; i < num; i++) {

				// nextInt(1000) - 500 lies in -500..499; the owner id is i, so it matches the
				// measurement index.
				rc[i] = new RelativeCoordinate(rand.nextInt(1000)-500, rand.nextInt(1000)-500, 0, 0.5, i, 0);		
					 
				}
			
				logger.info("using the following random coordinates: ");
				for (int i=0; i < rc.length; i++) 
					logger.info("Coordinate "+i+") "+rc[i]);
				

				testCoordinates(rc, generateMeasurements(rc), delta);
		}	
		
	}

	public void testDelete() {
		int span = 1000;
		int num = 10;
		int del = 10;
		long seed = 123456;
		int delta = 5;
				
		Random rand = new Random(seed);				
				
		// fill first cell of array with origin coordinate		
		RelativeCoordinate[] rc = new RelativeCoordinate[num];
		rc[0] = new RelativeCoordinate(0, 0, 0, 0.5, 0, 0);
		
		logger.info("using the following random coordinates: ");
		// fill rest of array with random coordinates between -500 and 500
		for (int i=1; i < num; i++) {
									
			rc[i] = new RelativeCoordinate(rand.nextInt(span)-(span/2), rand.nextInt(span)-(span/2), 0, 0.5, i, 0);
			
			logger.info("Coordinate "+i+") "+rc[i]);
										
		}
						
		
		// With num = 10 there are 10 * 9 = 90 measurements.
		Measurement[] allMeasurements = generateMeasurements(rc);
		
		Vector delList = new Vector();
		for (int i=0; i < del; i++) {
			// Indexes are drawn with repetition from the same Random that placed the coordinates,
			// so up to del measurements are removed and fewer when an index repeats.
			delList.add(new Integer(rand.nextInt(allMeasurements.length)));
		}
		
		Vector partialMeasurements = new Vector();
		for (int i=0; i < allMeasurements.length; i++) {
			if (delList.contains(new Integer(i)))
				logger.debug("removing coordinate: "+allMeasurements[i]);
			else
				partialMeasurements.add(allMeasurements[i]);
		}
		
		testCoordinates(rc, (Measurement[])partialMeasurements.toArray(new Measurement[0]), delta);
		
	}

	/**
	 * Tests if the algorithm handles measurements that are missing devices.
	 */
	public void testMissingDevice() {
		// Device 3 appears only in a pair with itself at distance 0, yet four coordinates are
		// still expected.
		Measurement[] measurements = {new Measurement(0, 1, 10, 0), new Measurement(0, 2, 10, 0), new Measurement(3, 3, 0, 0), new Measurement(1, 0, 10, 0), new Measurement(2, 0, 10, 0)};
		RelativeCoordinate[] rc = mt.mapTrace(measurements,0,0,0,0,-1);
		assertEquals("should be 4 coordinates", rc.length, 4);
	}
	
	/**
	 * Angles around 0/360 degrees: readings of 359 and 1 average to 0, and a device facing as the
	 * local one keeps a bearing near 0 when its readings jitter by a degree.
	 */
	public void testAnglesAroundZero() {
		Measurement[] measurements = {new Measurement(1, 0, 100, 359), new Measurement(1, 0, 100, 1), new Measurement(0, 1, 100, 180)};
		RelativeCoordinate[] rc = mt.mapTrace(measurements,0,0,0,0,-1);
		assertEquals(100, rc[1].getX());
		assertEquals(0, rc[1].getY());

		measurements = new Measurement[] {new Measurement(1, 0, 141, 46), new Measurement(1, 0, 141, 44), new Measurement(1, 0, 141, 46),
				new Measurement(0, 1, 141, 225), new Measurement(0, 1, 141, 225), new Measurement(0, 1, 141, 226), new Measurement(2, 1, 255, 259)};
		// Device 2 is measured only from device 1.
		int angle = mt.mapTrace(measurements,0,0,0,0,-1)[1].getAngle();
		assertTrue("bearing should be near 0, was " + angle, angle <= 1 || angle >= 359);
	}

	/**
	 * Device 1 has no angle to the local device 0 and is placed first, then takes its bearing from
	 * device 2, which must be placed before it is used.
	 */
	public void testBearingFromPlacedNeighbour() {
		Measurement[] measurements = {new Measurement(1, 0, 100, 0), new Measurement(2, 0, 100, 90), new Measurement(0, 2, 100, 270),
				new Measurement(1, 2, 141, 315), new Measurement(2, 1, 141, 45)};
		RelativeCoordinate[] rc = mt.mapTraceStandAlone(measurements,0,0,0,0);
		assertEquals("device 1 faces 90 degrees", 90, rc[1].getAngle());
	}
	
	//--- private stuff
	
	/**
	 * Creates a measurement for every ordered pair of distinct coordinates,
	 * using distanceTo and angleTo.
	 */
	private Measurement[] generateMeasurements(final RelativeCoordinate[] xy) {

		if (xy == null)
			throw new IllegalArgumentException("argument must be an array of relative coordinates");
		
		// n * (n - 1) ordered pairs, e.g. 4 coordinates give 12 measurements.
		Measurement[] measurementArray = new Measurement[xy.length*(xy.length-1)];

		int k = 0;
		
		for (int i=0; i<xy.length; i++) {
			for (int j=0; j<xy.length; j++) {
				if (i!=j) {
					int distance = Math.round(xy[i].distanceTo(xy[j]));
					// The distance runs from i to j, while the angle is the bearing of i as seen
					// from j, relative to j's heading.
					int angle = Math.round(xy[j].angleTo(xy[i]));
					logger.debug("Measurement("+i+", "+j+", "+distance+", "+angle+")");
					// i runs in the outer loop and j in the inner one, so for three coordinates
					// the order is (0,1),(0,2),(1,0),(1,2),(2,0),(2,1).
					measurementArray[k++] = new Measurement(i, j, distance, angle);
				}
			}
		}
		
		return measurementArray;		
		
	}
	
	/**
	 * Turn the array of relative coordinates into a map and return it
	 * @return HashMap of owner id to relative coordinates
	 */
	private HashMap arrayToMap (final RelativeCoordinate[] rcArray) {
		
		HashMap rcMap = new HashMap();
		
		for (int i=0; i<rcArray.length; i++)
			rcMap.put(new Integer(rcArray[i].getIdOfCordinateOwner()),rcArray[i]);
		
		return rcMap;
	}
	
	private void testCoordinates (final RelativeCoordinate[] rcGiven,
								  final Measurement[] measurementsGiven,
								  final double delta) {
		
		// Only mapTraceStandAlone is used here; the expected results do not depend on mapTrace.
		RelativeCoordinate[] rcComputed = mt.mapTraceStandAlone(measurementsGiven,0,0,0,0);
		
		HashMap rcGivenMap = arrayToMap(rcGiven);
		HashMap rcComputedMap = arrayToMap(rcComputed);
		
		assertNotNull("computed coordinates shouldn't be null",rcComputed);
		assertEquals("wrong number of computed coordinates",rcGiven.length,rcComputed.length);
		
		// Loops over the given ids and looks up each computed coordinate by the same owner id, so
		// the order of the returned array does not matter.
		for (Iterator iter = rcGivenMap.keySet().iterator(); iter.hasNext(); ) {
			Object key = iter.next();
			RelativeCoordinate given = (RelativeCoordinate)rcGivenMap.get(key);
			RelativeCoordinate computed = (RelativeCoordinate)rcComputedMap.get(key);
			
			logger.debug("comparing given coordinate for id "+
					given.getIdOfCordinateOwner()+
					" and computed for id "+
					computed.getIdOfCordinateOwner());
				
			double givenX = given.getX();
			double givenY = given.getY();
			double computedX = computed.getX();
			double computedY = computed.getY();
			logger.debug("given X = \t"+givenX);
			logger.debug("computed X = \t"+computedX);
			logger.debug("given Y = \t"+givenY);
			logger.debug("computed Y = \t"+computedY);
			logger.debug("x difference was "+(givenX-computedX));
			logger.debug("y difference was "+(givenY-computedY));
			
			// Only x and y are compared, each within the absolute delta; headings are not checked.
			assertEquals("given X coordinate: "+givenX+", computed X: "+computedX,givenX,computedX,delta);
			assertEquals("given Y coordinate: "+givenY+", computed Y: "+computedY,givenY,computedY,delta);
		}
		
	}
}
