/*
 * Checks the angle outlier filter, which judges each angle against the ones fed before it. After
 * the angles 0 to 99 with the default constructor, 100 is flagged invalid. With the constructor
 * argument 90, the same history makes 4 invalid. Each device pair, 3-to-1 and then 4-to-1, gets
 * its own 0 to 99 run, and both must give the same outcome.
 */
package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

public class TestOutlierAngle
   extends FilterTest
{

    
  protected void setUp() throws Exception { 
    // The inherited filter field is set up here, although these tests also build their own
    // instances.
    filter = new FilterOutlierAngle();
  }

  // Tests just that the filter method returns a measurement.
  public void testFilterForOneAngle(){
    Measurement m1to3 = new Measurement(3,1); 
    m1to3.setAngle(100); 
	
    FilterOutlierAngle outlayerAngle = new FilterOutlierAngle();
    Measurement filtered = outlayerAngle.filter(m1to3);
    assertTrue( filtered != null);
    

  }

  // Test the filter through it's public interface.
  // Feeds 100 samples ( 0-99 ) for each of two devices
  // and checks that a measurement is returned.
  public void testFilterFor100MeasurementsToTwoDeviceTop(){
    Measurement m1to3 = new Measurement(3,1); 
    FilterOutlierAngle outlierAngle = new FilterOutlierAngle();
    for(int i = 0; i < 100 ; i++){
        
      m1to3.setAngle(i); 
	    
      outlierAngle.filter(m1to3);
    }
    // After 0 to 99, the angle 0 is only checked for a non-null result; its validity is not
    // asserted.
    m1to3.setAngle(0);
    Measurement filtered = outlierAngle.filter(m1to3);
    assertTrue(filtered != null);

    // A second device id with its own run of 0 to 99 must behave like the first pair.
    Measurement m1to4 = new Measurement(4,1);
    for(int i = 0; i < 100; i++){
      m1to4.setAngle(i); 
      outlierAngle.filter(m1to4);
    }
    m1to4.setAngle(0);
    filtered = outlierAngle.filter(m1to4);
    assertTrue( filtered != null);

  }

  public void testFilterFor100MeasurmentBottom(){
    Measurement m1to3 = new Measurement(3,1); 
    FilterOutlierAngle outlierAngle = new FilterOutlierAngle();
    for(int i = 0; i < 100 ; i++){
        
      m1to3.setAngle(i); 
	    
      outlierAngle.filter(m1to3);
    }
    m1to3.setAngle(100);
    Measurement filtered = outlierAngle.filter(m1to3);
    // 100 lies one step beyond the largest angle fed in, and the default filter flags it.
    assertTrue(filtered.getInvalidFlag());
    
    Measurement m1to4 = new Measurement(4,1);
    for(int i = 0; i < 100; i++){
      m1to4.setAngle(i); 
      outlierAngle.filter(m1to4);
    }
    m1to4.setAngle(100);
    filtered = outlierAngle.filter(m1to4);
    assertTrue(filtered.getInvalidFlag());

  }

  public void testFilter_ConfiguredFilter(){

    // Built with 90 instead of the default, this filter flags 4 after the same 0 to 99 history, so
    // the low end of the range is rejected too.
    FilterOutlierAngle outlayerAngle = new FilterOutlierAngle(90);	
    Measurement m1to3 = new Measurement(3,1); 
    for(int i = 0; i < 100; i++){
      m1to3.setAngle(i);
      outlayerAngle.filter(m1to3);
    }
    
    m1to3.setAngle(4);
    Measurement filtered = outlayerAngle.filter(m1to3);
    
    assertTrue(filtered.getInvalidFlag());
  }
}
