package uk.ac.obtero.relate.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * TestNLR tests the NLR class, ensuring it exists with sane data, provided
 * that a certain number of nodes is required and fixed data is entered, the
 * class returns a list of the correct size.
 * 
 */
public class TestNLR
extends TestCase
{

	private static Logger logger = Logger.getLogger( TestNLR.class );

	//true if we're writing to a file for future analysis
	private static boolean writeToFile = false;

	private NonLinearRegression nlr;

	protected void setUp()
	throws Exception
	{
		super.setUp();

		// set up an individual NLR object for each test
		nlr = new NonLinearRegression();
		// Set on a fresh instance before every test, so no test sees flags or results from
		// another.
		nlr.setNoelim( false );
	}

	protected void tearDown()
	throws Exception
	{
		super.tearDown();

		nlr = null;
	}


	/**
	 * testLUDecomp Decomposition of Ax=b into LUx=Pb.
	 * Also: Decomposition of PA into LU.
	 *
	 */
	public void testLUDecomp()
	{
		int n = 100;
		// Matrices are indexed from 1 to n, as the helper expects; row and column 0 are allocated
		// but never read.
		double a[][] = new double[n+1][n+1];
		// A separate copy is needed because luDecompose overwrites its argument with the packed
		// factors, and the check below needs the untouched a.
		double aLU[][] = new double[n+1][n+1];
		for (int i=1; i<=n; i++)
		{
			for (int j=1; j<=n; j++)
			{
				// Math.random is unseeded, so each run decomposes a different matrix and a failure
				// may not repeat.
				a[i][j] = 100*Math.random();
				aLU[i][j] = a[i][j];
			}
		}
		int[] permut = new int[n+1];

		NLRHelper.luDecompose(aLU, n, permut);

		double[][] pa = new double[n+1][n+1], lu = new double[n+1][n+1], u = new double[n+1][n+1], l = new double[n+1][n+1];
		// separate LU decomposition form
		for (int i=1; i<=n; i++)
		{
			for (int j=1; j<=n; j++)
			{
				// Row i of PA is row permut[i] of A, so permut records which original row the
				// decomposition placed at position i.
				pa[i][j] = a[permut[i]][j];
				// aLU holds U on and above the diagonal and the multipliers of L below it; the
				// unit diagonal of L is not stored and is restored as 1.0 here.
				if (i == j)
				{
					u[i][j] = aLU[i][j];
					l[i][j] = 1.0;
				}
				else if (i < j)
				{
					u[i][j] = aLU[i][j];
					l[i][j] = 0.0;
				}
				else
				{
					u[i][j] = 0.0;
					l[i][j] = aLU[i][j];
				}
			}
		}
		// PA should equal LU
		double sum = 0.0;
		for (int row=1; row<=n; row++)
		{
			for (int col=1; col<=n; col++)
			{
				sum = 0.0;
				for (int i=1; i<=n; i++)
				{
					sum += (l[row][i] * u[i][col]);
				}
				lu[row][col] = sum;
			}
		}
		for (int row=1; row<=n; row++)
		{
			for (int col=1; col<=n; col++)
			{
				assertEquals("P*A should equal L*U", lu[row][col], pa[row][col], 1e-7);
			}
		}

	}

	/**
	 * testLUSolve solve Ax=b by LUx=Pb
	 *
	 */
	public void testLUSolve()
	{
		int n = 30;
		int m = 30;
		double a[][] = new double[n+1][n+1];
		double aLU[][] = new double[n+1][n+1];
		for (int i=1; i<=n; i++)
		{
			for (int j=1; j<=n; j++)
			{
				a[i][j] = 100*Math.random();
				aLU[i][j] = a[i][j];
			}
		}
		double b[][] = new double[n+1][m+1];
		double sol[][] = new double[n+1][m+1];
		for (int i=1; i<=n; i++)
		{
			for (int j=1; j<=m; j++)
			{
				b[i][j] = 100*Math.random();
			}
		}
		int[] permut = new int[n+1];

		NLRHelper.luDecompose(aLU, n, permut);

		// b holds m = 30 right-hand sides as columns, all solved against the same factors; the
		// loop below multiplies the original a back onto each solution column.
		sol = NLRHelper.luSolve(aLU, n, permut, b, m);

		double sum = 0.0;
		for (int k=1; k<=m; k++)
		{
			for (int i=1; i<=n; i++)
			{
				sum = 0.0;
				for (int j=1; j<=n; j++)
				{
					sum += (sol[j][k] * a[i][j]);
				}
				assertEquals("AX should equal B", b[i][k], sum, 1e-5);
			}
		}
	}


	/**
	 * testZeroInput, Observation from device_0 to relatum_1 = 0.
	 */
	public void testZeroInput()
	{
		Measurement[] measurements = {
		new Measurement(1,0,0,0),
		new Measurement(1,0,0,0),
		new Measurement(1,0,0,0),
		};

		// No assertion: this only requires computeCoordinates not to throw when every distance is
		// 0.
		nlr.computeCoordinates(measurements,0,0,0,0);
	}


	/**
	 * testOneInput.
	 */
	public void testOneInput()
	{
		Measurement[] measurements = {
		new Measurement(0,0,0,0),
		};

		// A single self-measurement of node 0; again only checks that no exception escapes.
		nlr.computeCoordinates(measurements,0,0,0,0);

	}

	/**
	 * testNormalInput
	 */
	public void testNormalInput()
	{
		Measurement[] measurements = {
		new Measurement(1,0,10,0),
		new Measurement(0,1,10,0),
		};

		nlr.computeCoordinates(measurements,0,0,0,0);

		RelativeCoordinate[] rc = nlr.getNLRCoordinates();

		assertNotNull( "shouldn't return null", rc );

		assertEquals( "there should be 2 coordinates", rc.length, 2 );
		assertEquals( "node 0 should be at x coordinate 0", rc[0].getX(), 0);
		assertEquals( "node 0 should be at y coordinate 0", rc[0].getY(), 0);
		assertEquals( "node 1 should be at x coordinate 10", rc[1].getX(), 10);
		assertEquals( "node 1 should be at y coordinate 0", rc[1].getY(), 0);
	}

	// test a normal input with an outlier - assure that NLR will filter out the bad measurement
	public void testNormalInputWithOutlier()
	{
		Measurement[] measurements = {
						//			 relatum, device, distance, angle
						new Measurement( 1, 0, 10, 0 ),
						new Measurement( 0, 1, 10, 0 ),
		/* noise vector 1 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 1 */ new Measurement( 0, 1, 10, 0 ),
		/* noise vector 2 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 2 */ new Measurement( 0, 1, 10, 0 ),
		/* noise vector 3 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 3 */ new Measurement( 0, 1, 10, 0 ),
		/* noise vector 4 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 4 */ new Measurement( 0, 1, 10, 0 ),
		/* noise vector 5 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 5 */ new Measurement( 0, 1, 10, 0 ),
		/* noise vector 6 */ new Measurement( 1, 0, 10, 0 ),
		/* noise vector 6 */ new Measurement( 0, 1, 10, 0 ),
		/* outlier vector */ new Measurement( 1, 0, 100, 0),
		/* outlier vector */ new Measurement( 0, 1, 100, 0),
		};

		// Seven consistent pairs at distance 10 stand against one pair at 100; the assertions
		// expect exactly 10, so the outlier must have no effect on the result.
		nlr.computeCoordinates(measurements,0,0,0,0);

		RelativeCoordinate[] rc = nlr.getNLRCoordinates();

		assertNotNull( "shouldn't return null", rc );
		assertEquals( "node 0 should be at x coordinate 0", rc[0].getX(), 0);
		assertEquals( "node 0 should be at y coordinate 0", rc[0].getY(), 0);
		assertEquals( "node 1 should be at x coordinate 10", rc[1].getX(), 10);
		assertEquals( "node 1 should be at y coordinate 0", rc[1].getY(), 0);
	}


	/**
	 * testMissingDevice
	 *
	 */
	public void testMissingDevice()
	{
		Measurement[] measurements = {
		new Measurement(0,1,10,0),
		new Measurement(0,2,10,0),
		new Measurement(3,3,0,0),
		new Measurement(1,0,10,0),
		new Measurement(2,0,10,0),
		};

		nlr.computeCoordinates(measurements,0,0,0,0);

		assertNotNull( "shouldn't return null", nlr.getNLRCoordinates() );

	}


	/**
	 * testDoubleRun
	 *
	 */
	public void testDoubleRun()
	{
		Measurement[] measurements = {
						new Measurement(0, 1, 10, 0),
						new Measurement(0, 2, 10, 0),
						new Measurement(3, 3, 0, 0),
						new Measurement(1, 0, 10, 0),
						new Measurement(2, 0, 10, 0),
		};

		nlr.computeCoordinates(measurements, 0, 0, 0, 0);

		// A second run on the same instance checks that state left by the first does not break it.
		nlr.computeCoordinates(measurements, 0, 0, 0, 0);

		assertNotNull( "shouldn't return null", nlr.getNLRCoordinates() );

	}

	// test a square
	public void testSquare()
	{
		int delta = 1;

		RelativeCoordinate[] rc = new RelativeCoordinate[] {
						//		posX (cm), posY (cm), orientation (degree), theta_m (rad), idOfOwner, timestamp
						new RelativeCoordinate( 0, 0, 0, 0.5, 0, 0 ),
						new RelativeCoordinate( 100, 0, 0, 0.5, 1, 0 ),
						new RelativeCoordinate( 100, 100, 0, 0.5, 2, 0 ),
						new RelativeCoordinate( 0, 100, 0, 0.5, 3, 0 ),

		};

		Measurement[] generatedMeasurements = generateMeasurements( rc );

		testCoordinates( rc, generatedMeasurements, delta );
	}

	// test a square with differing orientations and a reference angle of 270 degrees
	public void testSquare2()
	{
		int delta = 1;

		RelativeCoordinate[] rc = new RelativeCoordinate[] {
						//		posX (cm), posY (cm), orientation (degree), theta_m (rad), idOfOwner, timestamp
						new RelativeCoordinate( 0, 0, 270, 0.5, 0, 0 ),
						new RelativeCoordinate( 100, 0, 90, 0.5, 1, 0 ),
						new RelativeCoordinate( 100, 100, 180, 0.5, 2, 0 ),
						new RelativeCoordinate( 0, 100, 180, 0.5, 3, 0 ),

		};

		Measurement[] generatedMeasurements = generateMeasurements( rc );

		// The reference pose (0, 0, 270) for local id 0 equals node 0's given position and
		// orientation, so the computed frame should coincide with the given one.
		testCoordinates( rc, generatedMeasurements, delta, 0, 0, 0, 270 );
	}

	// generate coordinates, including theta_m (field angle) and do computation on them
	public void testRandom()
	{
		// number of times to repeat variation
		int iter = 1;
		// number of coordinates to generate
		int num = 10;
		// seed to use for computations, to obtain reproducible results for non-corrupted measurements
		long seed = 123456;
		// acceptable difference between given coordinate and computed coordinate
		int delta = 5;

		Random rand = new Random( seed );

		RelativeCoordinate[] rc = new RelativeCoordinate[num];

		rc[0] = new RelativeCoordinate( 0, 0, 0, 0.5, 0, 0 );

		for( int j = 0; j < iter; j++ )
		{
			for( int i = 1; i < num; i++ )
			{
				// generate coordinates between -500 and 500 in both x and y
				rc[i] = new RelativeCoordinate( rand.nextInt( 1000 )-500, rand.nextInt( 1000 )-500, /* angle */0, 0.5, i, 0 );

				logger.info( "Coordinate " + i + ") " + rc[i] );
			}

			Measurement[] generatedMeasurements = generateMeasurements( rc );

			testCoordinates( rc, generatedMeasurements, delta );
		}
	}

	// generate coordinates randomly, and then generate measurements from these coordinates. However, corrupt some of the measurements by changing the distance
	public void testRandomWithOutlierDistances()
	{
		// prefix for the files to write to disk
		String prefix = "reports/RWOD";
		// number of coordinates to generate
		int num = 10;
		// seed to use for computations, to obtain reproducible results for non-corrupted measurements
		long seed = 123456;
		// acceptable difference between given coordinate and computed coordinate
		int delta = 5;

		Random rand = new Random( seed );

		RelativeCoordinate[] rc = new RelativeCoordinate[num];

		rc[0] = new RelativeCoordinate( 0, 0, 0, 0.5, 0, 0 );

		for( int i = 1; i < num; i++ )
		{
			// generate coordinates between -500 and 500 in both x and y
			rc[i] = new RelativeCoordinate( rand.nextInt( 1000 ) - 500, rand.nextInt( 1000 ) - 500, /* angle */0, 0.5, i, 0 );

			logger.info( "Coordinate " + i + ") " + rc[i] );
		}

		writeRCToFile( rc, prefix+"_orig_rc.txt" );

		Measurement[] generatedMeasurements = generateMeasurements( rc );

		writeMeasurementsToFile( generatedMeasurements, prefix+"_orig_meas.txt" );

		// turn every num-th measurement into an outlier by adding 2000 to its distance
		for(int i = 0; i<generatedMeasurements.length; i++ )
		{
			// Matches indices 0, num, 2*num and so on; with 10 nodes there are 90 measurements, so
			// 9 of them (0, 10, ..., 80) gain 2000.
			if( i % num == 0 )
			{
				int olddist = generatedMeasurements[i].getDistance();
				int newdist = olddist + 2000;
				logger.debug( "changing distance from " + olddist + " to " + newdist );

				generatedMeasurements[i].setDistance( newdist );
			}
		}

		writeMeasurementsToFile( generatedMeasurements, prefix+"_corrupt_meas.txt" );

		testCoordinates( rc, generatedMeasurements, delta, prefix );
	}

	// remove some of the measurements from those generated - check that the returned coordinates are still correct
	public void testDelete()
	{
		// arena of 10 meters * 10 meters
		int span = 1000;
		// number of coordinates to generate
		int num = 10;
		// number of measurements to remove
		int del = 10;
		// seed to use for computations, to obtain reproducible results for non-corrupted measurements
		long seed = 123456;
		// acceptable difference between given coordinate and computed coordinate
		int delta = 5;

		Random rand = new Random( seed );

		RelativeCoordinate[] rc = new RelativeCoordinate[num];

		rc[0] = new RelativeCoordinate( 0, 0, 0, 0.5, 0, 0 );

		logger.info( "using the following random coordinates: " );
		for( int i = 1; i < num; i++ )
		{
			rc[i] = new RelativeCoordinate( rand.nextInt( span ) - span/2, rand.nextInt( span ) - span/2, /* angle */0, 0.5, i, 0 );

			logger.info( "Coordinate " + i + ") " + rc[i] );
		}

		Measurement[] generatedMeasurements = generateMeasurements( rc );
		Vector delList = new Vector();
		for( int i = 0; i < del; i++ )
		{
			// Drawn with replacement, so a repeated index removes one measurement, not two; with
			// del = 10 and 90 measurements, between 80 and 89 remain.
			delList.add( new Integer( rand.nextInt( generatedMeasurements.length ) ) );
		}

		Vector partialMeasurements = new Vector();
		for( int i = 0; i < generatedMeasurements.length; i++ )
		{
			if( delList.contains( new Integer( i ) ) )
			{
				logger.debug( "removing coordinate: " + generatedMeasurements[i] );
			}
			else
			{
				partialMeasurements.add( generatedMeasurements[i] );
			}
		}

		testCoordinates( rc, (Measurement[]) partialMeasurements.toArray( new Measurement[0] ), delta );
	}

	// corrupt some of the measurements by changing distance or angle
	public void testCorrupt()
	{
		// prefix for the files to write to disk
		String prefix = "reports/corrupt";
		// arena of 10 meters * 10 meters
		int span = 1000;
		// number of coordinates to generate
		int num = 10;
		// number of measurements to corrupt
		int corrupt = 10;
		// how much to change the angle (might use negative values to decrease the angle)
		int angleCorruption = 0;
		// how much to change the distance (might use negative values to decrease the distance)
		int distanceCorruption = 200;
		// seed to use for computations, to obtain reproducible results for non-corrupted measurements
		long seed = 123456;
		// acceptable difference between given coordinate and computed coordinate
		int delta = 10;

		Random rand = new Random( seed );

		RelativeCoordinate[] rc = new RelativeCoordinate[num];

		rc[0] = new RelativeCoordinate( 0, 0, 0, 0.5, 0, 0 );

		logger.info( "using the following random coordinates: " );
		for( int i = 1; i < num; i++ )
		{
			rc[i] = new RelativeCoordinate( rand.nextInt( span ) - span/2, rand.nextInt( span ) - span/2, /* angle */0, 0.5, i, 0 );

			logger.info( "Coordinate " + i + ") " + rc[i] );
		}

		writeRCToFile( rc, prefix+"_orig_rc.txt" );

		Measurement[] allMeasurements = generateMeasurements( rc );

		writeMeasurementsToFile( allMeasurements, prefix+"_orig_meas.txt" );

		Vector delList = new Vector();
		for( int i = 0; i < corrupt; i++ )
		{
			// Indices are drawn with replacement, so a repeated index alters that measurement only
			// once; at most 10 of the 90 measurements for 10 nodes are changed.
			delList.add( new Integer( rand.nextInt( allMeasurements.length ) ) );
		}

		logger.debug( "corrupting "+corrupt+"/" + allMeasurements.length + " measurements" );

		// do the corruption
		Vector partialMeasurements = new Vector();
		for( int i = 0; i < allMeasurements.length; i++ )
		{
			if( delList.contains( new Integer( i ) ) )
			{
				logger.debug( "corrupting coordinate: " + allMeasurements[i] );

				int origDist = allMeasurements[i].getDistance();
				int origAngle = allMeasurements[i].getAngle();

				// This is the same object as allMeasurements[i], not a copy, so the setters below
				// change allMeasurements as well; the later write of allMeasurements to the
				// corrupt file therefore records the altered values.
				Measurement corrupted = allMeasurements[i];

				corrupted.setDistance( origDist + distanceCorruption );
				// angleCorruption is 0, so only the distance changes, by 200, against an allowed
				// error of 10.
				corrupted.setAngle( origAngle + angleCorruption );


				partialMeasurements.add( corrupted );
			}
			else
			{
				partialMeasurements.add( allMeasurements[i] );
			}
		}

		Measurement[] corruptMeasurements = (Measurement[]) partialMeasurements.toArray( new Measurement[0] );

		writeMeasurementsToFile( allMeasurements, prefix+"_corrupt_meas.txt" );

		testCoordinates( rc, corruptMeasurements, delta, prefix );
	}

	private void testCoordinates( RelativeCoordinate[] rcGiven, Measurement[] measurementsGiven, double delta, String filename )
	{
		// The default reference, local id 0 at (0, 0) with angle 0, matches rc[0] as every random
		// test places it.
		testCoordinates( rcGiven, measurementsGiven, delta, 0, 0,0,0, filename );
	}

	private void testCoordinates( RelativeCoordinate[] rcGiven, Measurement[] measurementsGiven, double delta )
	{
		testCoordinates( rcGiven, measurementsGiven, delta, 0, 0,0,0, null );
	}

	private void testCoordinates( RelativeCoordinate[] rcGiven, Measurement[] measurementsGiven, double delta, int localId, double xref, double yref, double thetaref )
	{
		testCoordinates( rcGiven, measurementsGiven, delta, localId, xref, yref, thetaref, null );
	}



	private void testCoordinates( RelativeCoordinate[] rcGiven, Measurement[] measurementsGiven, double delta, int localId, double xref, double yref, double thetaref, String filename )
	{
		nlr.computeCoordinates( measurementsGiven, localId, xref, yref, thetaref );

		RelativeCoordinate[] rcComputed = nlr.getNLRCoordinates();

		if( filename != null )
		{
			writeRCToFile( rcComputed, filename+"_corrupt_rc.txt" );
		}
		HashMap rcGivenMap = arrayToMap( rcGiven );
		HashMap rcComputedMap = arrayToMap( rcComputed );

		assertNotNull( "computed coordinates shouldn't be null", rcComputed );

		assertEquals( "wrong number of computed coordinates", rcGiven.length, rcComputed.length );


		// Coordinates are paired by owner id, not by array position, so the computed array may
		// come back in any order.
		Iterator iter = rcGivenMap.keySet().iterator();
		while( iter.hasNext() )
		{
			Object key = iter.next();

			RelativeCoordinate given = (RelativeCoordinate) rcGivenMap.get( key );
			RelativeCoordinate computed = (RelativeCoordinate) rcComputedMap.get( key );

			logger.debug( "comparing given coordinate for id " + given.getIdOfCordinateOwner() + " and computed for id " + computed.getIdOfCordinateOwner() );

			double givenX = given.getX();
			double givenY = given.getY();
			double computedX = computed.getX();
			double computedY = computed.getY();

			logger.debug( "given X = \t" + givenX );
			logger.debug( "computed X = \t" + computedX );

			logger.debug( "given Y = \t" + givenY );
			logger.debug( "computed Y = \t" + computedY );


			logger.debug( "x difference was " + (givenX - computedX) );
			logger.debug( "y difference was " + (givenY - computedY) );


			// delta is an absolute tolerance in the coordinate unit, centimetres per the
			// constructor notes.
			assertEquals( "given X coordinate: " + givenX + ", computed X: " + computedX, givenX, computedX, delta );
			assertEquals( "given Y coordinate: " + givenY + ", computed Y: " + computedY, givenY, computedY, delta );
		}

	}


	// copy entries from an array to a map, using id as key
	private HashMap arrayToMap( RelativeCoordinate[] rcArray )
	{
		HashMap rcMap = new HashMap();

		for( int i = 0; i < rcArray.length; i++ )
		{
			// A repeated id overwrites the earlier entry, so the map can be smaller than the
			// array; the length check compares the arrays themselves.
			rcMap.put( new Integer( rcArray[i].getIdOfCordinateOwner() ), rcArray[i] );
		}

		return rcMap;
	}


	// generate all P(P-1) possible measurements for an existing set of P coordinates.
	private Measurement[] generateMeasurements( RelativeCoordinate[] xy )
	{
		if( xy == null )
		{
			throw new IllegalArgumentException( "argument must be an array of relative coordinates" );
		}

		// One measurement per ordered pair with i != j; 10 coordinates give 10 * 9 = 90. Zero or
		// one coordinate gives an empty array.
		Measurement[] m = new Measurement[xy.length * (xy.length - 1) ];

		int k = 0;

		for( int i = 0; i < xy.length; i++ )
		{
			for( int j = 0; j < xy.length; j++ )
			{
				if( i != j )
				{
					// Both values are rounded to whole numbers, so even uncorrupted input is off
					// by up to 0.5, which each test's delta has to absorb.
					int distance = Math.round( xy[i].distanceTo( xy[j] ) );
					int angle = Math.round( xy[j].angleTo( xy[i] ) );

					logger.debug( "Measurement(relatum=" + i + ", device=" + j + ", " + distance + ", " + angle + ")" );
					// k ends at exactly xy.length * (xy.length - 1), filling the array; entries
					// are ordered by relatum, then device.
					m[k++] = new Measurement( i, j, distance, angle );
				}
			}
		}

		return m;
	}



	// write a set of relative coordinates to a diskfile
	public static void writeRCToFile( RelativeCoordinate[] array, String fileName )
	{
		// With writeToFile false nothing touches disk, so the reports directory need not exist;
		// when enabled, a missing directory is only logged and the test continues.
		if( ! writeToFile )
		{
			return;
		}

		try
		{
			// Open a file for writing to.
			File file = new File( fileName );
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) );


			// write each entry as one line
			for( int i = 0; array != null && i < array.length; i++ )
			{
				String line = array[i].toData() + "\n";
				// getBytes encodes with the platform default charset.
				bos.write( line.getBytes() );
				bos.flush();
			}
			// close the stream
			bos.close();
		}
		catch( FileNotFoundException e )
		{
			logger.debug( "file not found exception" );
		}
		catch( IOException e )
		{
			logger.debug( "IO exception" );
		}
	}


	// write a set of measurements to a diskfile
	public static void writeMeasurementsToFile( Measurement[] array, String fileName )
	{
		if( ! writeToFile )
		{
			return;
		}

		try
		{
			// Open a file for writing to.
			File file = new File( fileName );
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) );


			// write each entry as one line
			for( int i = 0; array != null && i < array.length; i++ )
			{
				String line = array[i].toData() + "\n";
				bos.write( line.getBytes() );
				bos.flush();
			}
			// close the stream
			bos.close();
		}
		catch( FileNotFoundException e )
		{
			logger.debug( "file not found exception" );
		}
		catch( IOException e )
		{
			logger.debug( "IO exception" );
		}
	}
}
