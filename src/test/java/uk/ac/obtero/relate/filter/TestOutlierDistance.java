package uk.ac.obtero.relate.filter;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

public class TestOutlierDistance
   extends FilterTest
{


    private static Logger logger 
       = Logger.getLogger( TestOutlierDistance.class );
    
    protected void setUp() throws Exception { 
      logger.debug("setting up"); 
      filter = new FilterOutlierDistance(); 
    }
    
    /**
     * Test the filter through it's public interface.
     * Tests the filter over 100 samples ( 1-100 ) on each of two devices.
     * Then 0 and 99 should be outliers, 50 should not.
     */
    public void testFilterFor100MeasurementsToTwoDevice( ) { 
	// This is a separate instance, not the field created in setUp.
	FilterOutlierDistance outlierDistance = new FilterOutlierDistance ( ); 
	for ( int i=1; i <= 100; i++ ) { 
	    Measurement m1to3 = new Measurement(3,1, i, 90); 
	    outlierDistance.filter ( m1to3 ); 
	}
	// 0 lies below every sample in 1..100.
	Measurement m1to3 = new Measurement(3,1, 0, 90); 
	Measurement filtered = outlierDistance.filter( m1to3);
	assertTrue("0 should be filtered out", filtered.getInvalidFlag ( ) ); 
	// 99 lies inside the sample range, yet the default settings must flag it, while 50 passes.
	m1to3 = new Measurement(3,1, 99, 90); 
	filtered = outlierDistance.filter( m1to3);
	assertTrue("99 should be filtered out", filtered.getInvalidFlag ( ) ); 
	m1to3 = new Measurement(3,1, 50, 90); 
	filtered = outlierDistance.filter( m1to3);
	assertFalse("50 should not be filtered out", filtered.getInvalidFlag ( ) ); 

	// The second pair goes through the same instance after the first pair's samples and checks.
	for ( int i=1; i <= 100; i++ ) { 
	    Measurement m1to4 = new Measurement(4,1, i, 90); 
	    outlierDistance.filter ( m1to4 ); 
	}
	Measurement m1to4 = new Measurement(4,1, 99, 90); 
	filtered = outlierDistance.filter( m1to4);
	assertTrue("98 should be filtered out", filtered.getInvalidFlag ( ) ); 
	m1to4 = new Measurement(4,1, 0, 90); 
	filtered = outlierDistance.filter( m1to4);
	assertTrue("0 should be filtered out", filtered.getInvalidFlag ( ) ); 
	m1to4 = new Measurement(4,1, 50, 90); 
	filtered = outlierDistance.filter( m1to4);
	assertFalse("50 should not be filtered out", filtered.getInvalidFlag ( ) ); 
	
    }

    /**
     * Test that a filter can be configured and that this configuration
     * cascades properly.
     * With 100 samples from evenly distributed data ( 1-100 )
     * 4 should be an outlier.
     */
    public void testFilter_ConfiguredFilter ()
    {
	// With 90 configured, 4, near the low end of 1..100, must be flagged.
	FilterOutlierDistance outlierDistance = new FilterOutlierDistance(90); 
	for ( int i=1; i <= 100; i++ ) { 
	    Measurement m1to3 = new Measurement(3,1, i, 90); 
	    outlierDistance.filter ( m1to3 ); 
	}
	Measurement m1to3 = new Measurement(3,1, 4, 90); 
	Measurement filtered = outlierDistance.filter( m1to3);
	assertTrue("4 should be filtered out", filtered.getInvalidFlag ( ) ); 
	
    }
    
    // distance jitters between 300 and occasional drops to 10;
    // after warm-up, the drops to 10 must be flagged invalid
    public void testJitter(){
	// Uses the filter from setUp and device pair 1, 2.
	int distance;
	// Warm-up: 10 arrives every tenth sample, nine times in 99. These results are not checked.
	for(int i = 1; i < 100; i++)
	    {
		if (i % 10 == 0)
		    distance = 10;
		else
		    distance = 300;
            
		Measurement testMeas = new Measurement(1, 2, distance, 90);
		filter.filter(testMeas);
	    }
	// Here only i = 100 gives 10. That one must be flagged, and every 300 must pass.
	for(int i = 1; i < 120; i++)
	    {
		if (i % 100 == 0)
		    distance = 10;
		else
		    distance = 300;
            
		Measurement testMeas = new Measurement(1, 2, distance, 90);
		Measurement filtered = filter.filter(testMeas);	
                if (distance==10)
                  assertTrue("10 should be flagged invalid",filtered.getInvalidFlag());
                else assertFalse("300 should not be flagged invalid",filtered.getInvalidFlag());
            }
	
    }

    /**
     * A smaller window holds at once: after 100 samples of 300 and a window of 5, 10 is judged
     * against the last 5 samples only, whose full range is accepted.
     */
    public void testWindowShrinks() {
	FilterOutlierDistance outlierDistance = new FilterOutlierDistance();
	for (int i = 0; i < 100; i++) {
	    outlierDistance.filter(new Measurement(3, 1, 300, 90));
	}
	outlierDistance.setWindowSize(5);
	assertFalse(outlierDistance.filter(new Measurement(3, 1, 10, 90)).getInvalidFlag());
    }


}
