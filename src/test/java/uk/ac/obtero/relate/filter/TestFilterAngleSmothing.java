/*
 * Checks an exponential smoothing filter on measurement angles. The first reading passes through
 * unchanged, and each later output must equal round(alpha*input + (1-alpha)*previous output), with
 * alpha 0.75 when the no-argument constructor is used. Each test builds a new filter and then
 * feeds the same Measurement object again after each setAngle, so the smoothing history lives in
 * the filter instance, not in the input. testModulus checks that angles on either side of 360
 * average across the wrap rather than to the midpoint of the numbers.
 */
package uk.ac.obtero.relate.filter;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

public class TestFilterAngleSmothing extends FilterTest {

  private static Logger logger = Logger.getLogger(TestFilterAngleSmothing.class);

  /**
   * Gives the inherited filter field a new filter before each test, so no history carries over
   * between tests.
   */
  protected void setUp() throws Exception {
    filter = new FilterAngleSmothing();
  }


  // the first measurement passes through the filter unchanged
  public void testFirstAngle(){
  	
  	//test with default alpha
  	
  	Measurement testMeas = new Measurement(2,1);
  	int inputAngle = 359;
  	testMeas.setAngle(inputAngle);
  	FilterAngleSmothing faSmothing = new FilterAngleSmothing();
  	Measurement filtered = faSmothing.filter(testMeas);
  	assertEquals(inputAngle, filtered.getAngle());
  	testMeas = new Measurement(3,1);
  	inputAngle = 0;
  	testMeas.setAngle(inputAngle);
  	// A second filter with an explicit alpha of 0.5 must also pass its first reading of 0 through,
  	// so the pass-through does not depend on alpha.
  	faSmothing = new FilterAngleSmothing(0.5);
  	filtered = faSmothing.filter(testMeas);
  	assertEquals(inputAngle, filtered.getAngle());
  }


  public void test_alphaMeasurement(){
    Measurement testMeas = new Measurement(2,1);
    double alpha = 0.9;
    FilterAngleSmothing faSmothing = new FilterAngleSmothing(alpha);
    testMeas.setAngle(0);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = 0;
    assertEquals(history,filtered.getAngle());
    for(int i = 1; i < 360; i++)
    {
      testMeas.setAngle(i);
      filtered = faSmothing.filter(testMeas);	
      // Worked values for alpha 0.9: i=1 with history 0 gives 0.9, which rounds to 1; i=2 gives
      // 1.8+0.1=1.9, which rounds to 2, so the output trails the input by at most a rounding step.
      double exptectedAngle = (alpha * i) + ((1-alpha)*history);
      exptectedAngle = Math.round(exptectedAngle);
      logger.debug("expected Angle:"+exptectedAngle+
                   " result angle: "+filtered.getAngle() + 
                   " for i:" + i);
      assertEquals((int)exptectedAngle, filtered.getAngle());
      // The rounded int becomes the next history, which matches a filter that smooths against its
      // own previous int output.
      history = (int) exptectedAngle;
    }

  }
	
  public void test_alphaMeasurement_ForDefault(){
    Measurement testMeas = new Measurement(2,1);
    FilterAngleSmothing faSmothing = new FilterAngleSmothing();
    testMeas.setAngle(0);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = 0;
    assertEquals(history,filtered.getAngle());
    // The default alpha is taken to be 0.75: i=1 gives 0.75, which rounds to 1; i=2 gives
    // 1.5+0.25=1.75, which rounds to 2.
    double alpha = 0.75;
    for(int i = 1; i < 360; i++)
    {
      testMeas.setAngle(i);
      filtered = faSmothing.filter(testMeas);	
      double exptectedAngle = (alpha * i) + ((1-alpha)*history);
      exptectedAngle = Math.round(exptectedAngle);
      logger.debug("++expected Angle:"+exptectedAngle+
                   " result angle: "+filtered.getAngle() + 
                   " for i:" + i);
      assertEquals((int)exptectedAngle, filtered.getAngle());
      history = (int) exptectedAngle;
    }
  }

  // angle jitters: every tenth input drops from 180 to 10
  public void test_alphaMeasurement_Jitter(){
    Measurement testMeas = new Measurement(2,1);
    FilterAngleSmothing faSmothing = new FilterAngleSmothing();
    testMeas.setAngle(180);
    Measurement filtered = faSmothing.filter(testMeas);
    int history = 180;
    assertEquals(history,filtered.getAngle());
    double alpha = 0.75;
    int angle = 0;
    for(int i = 1; i < 200; i++)
      {
        if (i % 10 == 0)
          angle = 10;
        else
          angle = 180;
        testMeas.setAngle(angle);
        filtered = faSmothing.filter(testMeas);	
        double exptectedAngle = (alpha * angle) + ((1-alpha)*history);
        exptectedAngle = Math.round(exptectedAngle);
        logger.debug("expected Angle:"+exptectedAngle+
                     " result angle: "+filtered.getAngle() + " for input:" + i );
        // Only ranges are asserted here. A drop to 10 from a history of 180 expects 7.5+45=52.5,
        // which Math.round lifts to 53, between 10 and 180. A reading of 180 must land between the
        // history and 180.
        if (i % 10 == 0)
          assertTrue("", (filtered.getAngle() >= angle) && (filtered.getAngle() <= history));
        else
          assertTrue("", (filtered.getAngle() <= angle) && (filtered.getAngle() >= history)) ; 
        history = (int) exptectedAngle;
      }
	
  }
    public void testModulus()
  {
    double alpha = 0.5;
    Filter filter = new FilterAngleSmothing(alpha);
    Measurement meas1 = new Measurement(1, 0, 10, 359);
    Measurement meas2 = new Measurement(1, 0, 10, 1);
    assertEquals("first measurement should not change", meas1, filter.filter(meas1));
    // With alpha 0.5, a plain average of 359 and 1 would be 180, so a result near 0 within 0.1
    // proves that the filter handles the wrap.
    assertEquals("359 and 1 should smooth to 0", 0.0, filter.filter(meas2).getAngle(), 0.1);
  }
  
	
}
