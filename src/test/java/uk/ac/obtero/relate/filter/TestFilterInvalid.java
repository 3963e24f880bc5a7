/*
 * Checks the distance bounds of the invalid-measurement filter: 0, 1 and 4093 must stay valid,
 * while -1, 4094 and 4095 must be flagged invalid, with the angle fixed at 90 so that only the
 * distance changes.
 */
package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Test cases for {@link FilterInvalid}.
 *
 */
public class TestFilterInvalid extends FilterTest {

  /**
   * Create a fresh Filter for each test.
   */
  public void setUp ( ){
    // The inherited filter field gets a new instance before each test.
    filter = new FilterInvalid();
  }
  
  public void testFilterUpperBorder(){
    Measurement m4093=new Measurement(0,1); 
    Measurement m4094=new Measurement(0,1); 
    Measurement m4095=new Measurement(0,1); 
    m4093.setDistance(4093); 
    m4093.setAngle(90); 
    m4094.setDistance(4094); 
    m4094.setAngle(90); 
    m4095.setDistance(4095); 
    m4095.setAngle(90);
	
	
    Measurement filteredMeasurement 
      = filter.filter(m4093); 
    // 4093 is the largest distance this test accepts; the next two values, 4094 and 4095, must
    // both be flagged.
    assertFalse("4093 is a valid distance", 
                filteredMeasurement.getInvalidFlag());

    filteredMeasurement = filter.filter(m4094); 
    assertTrue("4094 is not a valid distance", 
               filteredMeasurement.getInvalidFlag()); 
	
    filteredMeasurement = filter.filter(m4095); 
    assertTrue("4095 is not a valid distance", 
               filteredMeasurement.getInvalidFlag());
  }

  public void testFilterLowerBorder(){ 
    Measurement mZero=new Measurement(0,1); 
    Measurement mMinusOne=new Measurement(0,1); 
    Measurement mPlusOne=new Measurement(0,1); 
    mZero.setDistance(0); 
    mZero.setAngle(90); 
    mMinusOne.setDistance(-1); 
    mMinusOne.setAngle(90); 
    mPlusOne.setDistance(1); 
    mPlusOne.setAngle(90);
	
	
    Measurement filteredMeasurement 
      = filter.filter(mPlusOne); 
    assertFalse("1 is a valid distance", 
                filteredMeasurement.getInvalidFlag());

    filteredMeasurement = filter.filter(mZero); 
    // 0 is the smallest accepted distance, and -1 just below it is rejected.
    assertFalse("0 is a valid distance", 
               filteredMeasurement.getInvalidFlag()); 
	
    filteredMeasurement = filter.filter(mMinusOne); 
    assertTrue("-1 is not a valid distance", 
               filteredMeasurement.getInvalidFlag());
  }
}
