/*
 * Checks an exponential smoothing filter on measurement distances, using the same rule as the
 * angle filter: the first reading is unchanged, and each later output is round(alpha*input +
 * (1-alpha)*previous output). The first-reading tests compare against a clone kept aside. The
 * other tests reuse one Measurement and track the expected history in the test itself. Alpha is
 * set either through the constructor or through setAlpha after the first reading. The jitter test
 * asserts exact values, unlike the range checks of the angle version.
 */
package uk.ac.obtero.relate.filter;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

public class TestFilterDistanceSmothing extends FilterTest {

  private static Logger logger = Logger.getLogger(TestFilterDistanceSmothing.class);

  protected void setUp() throws Exception {
    // Replaces the inherited filter field before each test.
    filter = new FilterDistanceSmothing();
  }


  // the first measurement passes through the filter unchanged
  public void testFirstDistanceDefaultConst(){
  	
  	//test with default alpha
  	
  	Measurement testMeas = new Measurement(2,1);
  	int inputDistance = 100;
  	testMeas.setDistance(inputDistance);
  	FilterDistanceSmothing faSmothing = new FilterDistanceSmothing();
  	// Filtering a clone leaves testMeas as it was, so sameAs can show that the first reading comes
  	// out with the same contents.
  	Measurement filtered = (Measurement)testMeas.clone();
  	filtered = faSmothing.filter(filtered);
  	assertTrue("first measurement shouldn't be modified", testMeas.sameAs(filtered));
  }

  public void testFirstDistanceParamConst(){
  	Measurement testMeas = new Measurement(3,1);
  	int inputDistance = 0;
  	testMeas.setDistance(inputDistance);
  	// An explicit alpha of 0.5 must not alter the first reading either, here with a distance of 0.
  	FilterDistanceSmothing faSmothing = new FilterDistanceSmothing(0.5);
  	Measurement filtered = (Measurement)testMeas.clone();
  	filtered = faSmothing.filter(filtered);
  	assertTrue("first measurement shouldn't be modified", testMeas.sameAs(filtered));
  }


  public void test_alphaMeasurement(){
    Measurement testMeas = new Measurement(2,1);
    double alpha = 0.9;
    FilterDistanceSmothing faSmothing = new FilterDistanceSmothing(alpha);
    testMeas.setDistance(0);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = 0;
    assertEquals(history,filtered.getDistance());
    for(int i = 1; i < 360; i++)
    {
      testMeas.setDistance(i);
      filtered = faSmothing.filter(testMeas);	
      // Worked values for alpha 0.9: i=1 gives 0.9, which rounds to 1; i=2 gives 1.8+0.1=1.9,
      // which rounds to 2.
      double expectedDistance = (alpha * i) + ((1-alpha)*history);
      expectedDistance = Math.round(expectedDistance);
      logger.debug("expected Distance:"+expectedDistance+
                   " result distance: "+filtered.getDistance() + 
                   " for i:" + i);
      assertEquals((int)expectedDistance, filtered.getDistance());
      history = (int) expectedDistance;
    }

  }
	
  public void test_alphaMeasurement_ForDefault(){
    Measurement testMeas = new Measurement(2,1);
    FilterDistanceSmothing faSmothing = new FilterDistanceSmothing();
    testMeas.setDistance(0);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = 0;
    assertEquals(history,filtered.getDistance());
    double alpha = 0.75;
    // Alpha is changed through setAlpha after the first reading, so the new value must apply from
    // the next call on.
    faSmothing.setAlpha(alpha);
    for(int i = 1; i < 360; i++)
    {
      testMeas.setDistance(i);
      filtered = faSmothing.filter(testMeas);
      // i=1 gives 0.75, which rounds to 1; i=2 gives 1.5+0.25=1.75, which rounds to 2.
      double expectedDistance = (alpha * i) + ((1-alpha)*history);
      expectedDistance = Math.round(expectedDistance);
      logger.debug("expected Distance:"+expectedDistance+
                   " result distance: "+filtered.getDistance() + 
                   " for i:" + i);
      assertEquals((int)expectedDistance, filtered.getDistance());
      history = (int) expectedDistance;
    }
  }

  // distance jitters: every hundredth input drops from 300 to 10
  public void test_alphaMeasurement_Jitter(){
    Measurement testMeas = new Measurement(2,1);
    FilterDistanceSmothing faSmothing = new FilterDistanceSmothing();
    double alpha = 0.75;
    faSmothing.setAlpha(alpha);
    testMeas.setAngle(90);   

    int initDist = 0;
    testMeas.setDistance(initDist);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = initDist;
    assertEquals(history,filtered.getDistance());
    int distance = 100;
    for(int i = 1; i < 200; i++)
    {
      testMeas.setDistance(distance);
      if (i % 100 == 0)
        distance = 10;
      else
        distance = 300;
            
      // Only this setDistance reaches the filter, because the one at the top of the loop is
      // overwritten before filter is called.
      testMeas.setDistance(distance);
      filtered = faSmothing.filter(testMeas);
      // Worked values from a history of 0 with readings of 300: 225, then 225+56.25=281.25 rounds
      // to 281, then 295, 299 and 300, where it holds. At i=100 the drop to 10 gives 7.5+75=82.5,
      // which rounds to 83.
      double expectedDistance = (alpha * distance) + ((1-alpha)*history);
      expectedDistance = Math.round(expectedDistance);
      logger.debug("expected Distance:"+expectedDistance+
                   " result distance: "+filtered.getDistance() + " for input:" + i );
            
      assertEquals((int)expectedDistance, filtered.getDistance());
            

      // The next expectation is built on the rounded value, in step with the filter's int output.
      history = (int) expectedDistance;
    }
	
  }
}
