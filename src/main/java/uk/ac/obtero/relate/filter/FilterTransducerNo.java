package uk.ac.obtero.relate.filter;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Transducer Number Filter. (e.g. to respect reduced 
 * measurement accuracy if transducers are missing. 
 */
public class FilterTransducerNo extends Filter {
    
    private static Logger logger = Logger.getLogger(FilterTransducerNo.class);
    
    //data fields
    private int minimalNoOfTransducer; 
    
    private static int zeroTransducer;
    /**
     * Upper bound on the transducer count, used both to limit the configured minimum and to reject
     * measurements.
     */
    private static int maximalNoOfTransducer; 
    private static int DEFAULT_MIN_TRANS_NO  = 1;
    static {
        zeroTransducer = 0; 
        maximalNoOfTransducer = 255;
    }
    
    /**
     * Default Constructor. 
     * Sets minimal value of detected transducers to 1.
     */
    public FilterTransducerNo() {
        this(DEFAULT_MIN_TRANS_NO);
    }
    
    /**
     * Initialise filter. 
     * @param minNoTransducer int
     */
    public FilterTransducerNo(int minNoTransducer) {
        super(); 
        setFilterName("Transducer No."); 
        setMinNoOfTransducer(minNoTransducer); 
    }

    /**
     * Method will set minimal number of transducer. 
     * Undervalued field will set to 1. 
     * @param minNoTransducer int
     */
    public void setMinNoOfTransducer(int minNoTransducer) { 
        // An out-of-range minimum (at most 0 or above 255) falls back to 1 instead of throwing.
        if (minNoTransducer <= 0 || minNoTransducer > maximalNoOfTransducer) {
            minimalNoOfTransducer = DEFAULT_MIN_TRANS_NO; 
            logger.debug("set minNoTransducer out of valid range: "
                    + minNoTransducer); 
        } else {
            minimalNoOfTransducer = minNoTransducer;
            logger.debug("setting minNoTransducers to " + minNoTransducer);
        }
        
    }
    
    /**
     * Transducer Filter. 
     * If measured number of transducers are not in range, the invalid 
     * flag of a <code>Measurement</code> set will be raised.
     */
    public Measurement filter(Measurement measurement) {
        if (measurement == null) {
            return null; 
        }
        if (measurement.getTransducers() == zeroTransducer //zero transd found
            || measurement.getTransducers() < minimalNoOfTransducer
            || measurement.getTransducers() > maximalNoOfTransducer
            || !measurement.isValid()   //(isolated) invalid transd found
        ) { 
            // The flag is only ever raised here, never cleared, so an invalid flag set by an
            // earlier filter survives.
            measurement.setInvalidFlag(true);
        }
        return measurement; 
    }
    
    public int getMinNoOfTransducer() {
        return minimalNoOfTransducer; 
    }   
}
