/*
 * Checks the filter that flags measurements by their number of transducers. setUp builds
 * measurements that share ids, distance and angle and differ only in transducer count: 0, 1, 2 and
 * 255, plus one left at its constructor default. tearDown clears them after the base tearDown.
 * With the default filter, 0 is invalid and 1, 2 and 255 are valid. A configured minimum N flags
 * counts below N and passes N itself. Configuring 0 still rejects 0 transducers, and configuring
 * 256 still passes 255.
 */
package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Test cases for the <code>FilterTransducerNo</code> class.
 *
 */
public class TestTransducerNo
   extends FilterTest 
{
    /**
     * Possible transducers.
     */
    private Measurement 
	tZeroTransducer,
	tOneTransducer,
	tTwoTransducer,
	t255Transducer,
	tNTransducer;
    
    /**
     * Create measurements that can be used for different tests.
     */
    protected void setUp ( ) 
	throws Exception 
    {
	// Sets the inherited filter field, which the default-filter tests use and which some tests
	// replace for their own run.
	filter = new FilterTransducerNo ( );
	tZeroTransducer = new Measurement( 0, 1, 10, 10);
	tZeroTransducer.setTransducers( 0 );
	tOneTransducer = new Measurement( 0, 1, 10, 10);
	tOneTransducer.setTransducers( 1 );
	tTwoTransducer = new Measurement( 0, 1, 10, 10);
	tTwoTransducer.setTransducers( 2 );
	t255Transducer = new Measurement( 0, 1, 10, 10);
	t255Transducer.setTransducers( 255 );
	// No transducer count is set here; testFilter_ConfigurableFilter_ForN replaces this field with
	// its own measurements.
	tNTransducer = new Measurement( 0, 1, 10, 10); 
    }
    
    /**
     * Release the measurements created for the tests.
     */
    protected void tearDown ( ) 
	throws Exception 
    {
	// The base tearDown runs before the fields are cleared.
	super.tearDown ( );
	
	tZeroTransducer = null;
	tOneTransducer = null;
	tTwoTransducer = null;
	t255Transducer = null;
	tNTransducer = null;
      
    }

    /**
     * Test that a minimal transducer filter allows 1 or more transducers
     * through.
     */
    public void testFilter_MinimalTransducer ( )
    {
	Measurement 
	    filteredMeasurement;
	
	filteredMeasurement = filter.filter(tZeroTransducer);
	// 0 transducers must be invalid under the default filter.
	assertTrue("0 transducers should always be flagged invalid", 
               filteredMeasurement.getInvalidFlag ( ) );
	
	filteredMeasurement = filter.filter(tOneTransducer);
	assertFalse("1 transducer is valid by default", 
               filteredMeasurement.getInvalidFlag ( ) );
	
	filteredMeasurement = filter.filter(tTwoTransducer);
	assertFalse("2 transducers are valid by default", 
               filteredMeasurement.getInvalidFlag ( ) );

    }

    /**
     * Test that a fully loaded set of 255 transducers is not flagged as
     * invalid.
     */
    public void testFilter_MaximalTransducer ( )
    {
	Measurement 
	    m_255 = t255Transducer, 
	    filteredMeasurement;

	// m_255 is only another name for the measurement built in setUp.
	filteredMeasurement = filter.filter(m_255);

	assertFalse("255 transducers should be valid", 
               filteredMeasurement.getInvalidFlag ( ) );
	
    }

    /**
     * Test that a filter configured with 0 as a minimum is applied correctly.
     */
    public void testFilter_ConfigurableFilter_ForZero ( )
    {
	// Reassigning the inherited field affects only this test, because setUp restores the default
	// filter before the next one.
	filter = new FilterTransducerNo ( 0 );
	
	
	Measurement 
	    filteredMeasurement;
	
	// Even with 0 configured as the minimum, a measurement with 0 transducers is flagged.
	filteredMeasurement = filter.filter(tZeroTransducer);
	assertTrue("0 transducer should be invalid", 
               filteredMeasurement.getInvalidFlag ( ) );
	
	filteredMeasurement = filter.filter(tOneTransducer);
	assertFalse("1 transducer should be valid", 
               filteredMeasurement.getInvalidFlag ( ) );
	
	filteredMeasurement = filter.filter(tTwoTransducer);
	assertFalse("2 transducers should be valid", 
               filteredMeasurement.getInvalidFlag ( ) );

    }

    /**
     * This method is performing tests for measurements with 256 
       transducers
     */
    public void testFilter_ConfigurableFilter_For256 ( )
    {
      // This local variable hides the inherited field, so the field keeps its default filter.
      FilterTransducerNo filter = new FilterTransducerNo ( 256 );
	
	
	Measurement filteredMeasurement;
	
	filteredMeasurement = filter.filter(t255Transducer);
	// 256 is above 255, and according to the message the filter falls back to a minimum of 1, so
	// 255 passes.
	assertFalse("the filter should fall back to 1 transducer because" +
                 " 256 is an invalid number", 
               filteredMeasurement.getInvalidFlag());
	
    }
    
    /**
     * This method is performing tests for measurements with 
     * 255 transducers.
     */
    public void testFilter_ConfigurableFilter_For255 ( )
    {
	FilterTransducerNo filter 
	    = new FilterTransducerNo ( 255 );
	
	
	Measurement 
	    filteredMeasurement;
	
	filteredMeasurement = filter.filter(t255Transducer);
	assertFalse("255 transducers should be valid", 
               filteredMeasurement.getInvalidFlag() );
	
    }

    public void testFilter_ConfigurableFilter_ForN ( )
    {
      filter = new FilterTransducerNo ( 20 );
      // Different device ids are used here, and the outcome depends only on the transducer count.
      tNTransducer = new Measurement( 23, 43, 10, 10);      
      tNTransducer.setTransducers(19);
      Measurement 
        filteredMeasurement;
      
      filteredMeasurement = filter.filter(tNTransducer);
      assertTrue("19 transducers isn't enough", 
          filteredMeasurement.getInvalidFlag ( ) );
      
      tNTransducer = new Measurement( 54, 2, 10, 10);      
      tNTransducer.setTransducers(20);
      filteredMeasurement = filter.filter(tNTransducer);
      // 19 fails and 20 passes, so the configured minimum is inclusive.
      assertFalse("20 transducers should validate", 
          filteredMeasurement.getInvalidFlag ( ) );      
    }

}
