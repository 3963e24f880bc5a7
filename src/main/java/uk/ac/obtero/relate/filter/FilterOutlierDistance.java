package uk.ac.obtero.relate.filter;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Key;
import uk.ac.obtero.relate.core.Measurement;

/**
 * Eliminates range information that is too far away from the <em>general</em> distance between two <code>Bats</code>. 
 * The <em>usual</em> distance between two <code>Bats</code> is determined by the <code>Percentile</code>. 
 */
public class FilterOutlierDistance extends Filter {
 
    private static Logger logger = Logger.getLogger(FilterOutlierDistance.class); 
    
    /**
     * percentile which determines the accepted range
     */
    private int fPercentile; 
    /**
     * Maps a Key built from (device id, relatum id) to a LinkedList of Integer distances, newest
     * first, so each pair of devices is judged only against its own history.
     */
    private Hashtable /*<Key, List<Integer>>*/ history; 
    private int fWindowSize; 
    public static int DEFAULT_PERCENTILE; 
    public static int DEFAULT_WINDOW_SIZE; 
    private static int PERCENTIL_MIN_VAL; 
    private static int PERCENTIL_MAX_VAL; 
    
    static {
        DEFAULT_PERCENTILE = 95; 
        DEFAULT_WINDOW_SIZE = 100;
        PERCENTIL_MIN_VAL = 0; 
        PERCENTIL_MAX_VAL = 100; 
    }
    
    public FilterOutlierDistance() {
        this(DEFAULT_PERCENTILE);
    }
    
    public FilterOutlierDistance(int percentile) {
        super(); 
        setFilterName("Outlier Distance"); 
        history = new Hashtable(); 
        fWindowSize = DEFAULT_WINDOW_SIZE;
        setPercentile(percentile); 
    }
    
    public void setWindowSize(int windowSize) {
        if (windowSize > 0 && windowSize < Integer.MAX_VALUE) {    
            fWindowSize = windowSize; 
        } else {
            fWindowSize = DEFAULT_WINDOW_SIZE; 
        }
    }
    
    public void setPercentile(int percentile) {
        // Both bounds are exclusive, so 0 and 100 fall back to the default of 95 rather than being
        // accepted.
        if (percentile > PERCENTIL_MIN_VAL 
                && percentile < PERCENTIL_MAX_VAL) {
            fPercentile = percentile; 
        } else {
            fPercentile = DEFAULT_PERCENTILE; 
        }
    }

     /**
      * Filter Algorithm. 
      * Builds / expands device history, checks for valid range, 
      * flags an outlier as invalid.  
      * 
     * @param measurement Measured range.
     * @return Measurement Next filter measurement. 
     */
    public Measurement filter(Measurement measurement) {
        logger.debug("filtering"); 
        if (measurement == null) {
            return null; 
        } else if (measurement.getInvalidFlag() || !measurement.isValid()) {
            measurement.setInvalidFlag(true); 
            logger.debug("invalid measurement, skipping"); 
            return measurement; 
        } else {
            LinkedList historyOfDistances = getHistoryList(
                    measurement.getDeviceId(), measurement.getRelatumId()); 
            // The new distance joins the history before the range test, so the history is never
            // empty when tested and the first measurement of a pair is always in range.
            historyOfDistances
                .addFirst(new Integer(measurement.getDistance())); 
            /* only stores the last number of values depending on window size
             * other values get removed */
            while (historyOfDistances.size() > fWindowSize) {
                historyOfDistances.removeLast(); 
                logger.debug("removed an item from the list");
            }
            // Only measurements that passed the validity check above reach the history, so flagged
            // measurements never widen the accepted range.
            if (!isInRange(measurement, historyOfDistances)) {
                /* just set an invalid flag and let the following filters
                 * take care of it */
                logger.debug("invalidating one measurement");
                measurement.setInvalidFlag(true); 
            }
            return measurement; 
        }
    }
    
    /**
     * Determines Range in respect to a Percentile.
     * 
     * @param measurement Measured range.
     * @param historyOfDistances List of measured distances
     * @return  Returns <code>true</code> if measured distance is in range/percentile, 
     *          <code>false</code> otherwise. 
     */
    private boolean isInRange(Measurement measurement, 
                              LinkedList historyOfDistances) {
        logger.debug("testing range"); 
        /* ranges of the most lower and most upper distances 
         * outside of the percentile
         */
        int bottomPercentil = (PERCENTIL_MAX_VAL - fPercentile) / 2; 
        int topPercentil = PERCENTIL_MAX_VAL - fPercentile - bottomPercentil;
        
        Iterator iter = historyOfDistances.iterator();
        int[] allDistances = new int[historyOfDistances.size()];
        for (int index = 0; iter.hasNext(); index++) { 
            Integer m = (Integer) iter.next();
            allDistances[index] = m.intValue(); 
        }
        Arrays.sort(allDistances);
        
        /* print distances for debugging purpose */
        String s = "history for distance from Device " 
            + measurement.getDeviceId() + " to " 
            + measurement.getRelatumId() + " [ ";
        for (int i = 0; i < allDistances.length; i++) {
            s += allDistances[i] + ", "; 
        }
        s += " ]"; 
        logger.debug(s); 
        
        // Converts tail percentages to counts of sorted entries, truncated. With 100 entries at
        // 95, lowIndex = 2 and topIndex = 99 - 3 = 96. With fewer than 50 entries lowIndex is 0,
        // and with fewer than 34 topIndex is the last entry, so short histories accept the full
        // min to max range.
        double lpercentil = (double) allDistances.length 
                            / (double) PERCENTIL_MAX_VAL * bottomPercentil;  
        int lowIndex = (int) lpercentil;
        double tpercentil = (double) allDistances.length 
                            / (double) PERCENTIL_MAX_VAL * topPercentil;  
        logger.debug("bottom index:" + lowIndex 
                + " topIndex: " + topPercentil 
                + " history length: " + allDistances.length);
        int topIndex = allDistances.length - 1 - (int) tpercentil; 
        boolean notBelowRange = allDistances[lowIndex] 
                                <= measurement.getDistance();
        boolean notAboveRange = 
            measurement.getDistance() <= allDistances[topIndex];

        logger.debug(" range goes from [" 
                + allDistances[lowIndex]
                + ", "
                + allDistances[topIndex] 
                + "] whereby min: "
                + allDistances[0]
                + " and max: "
                + allDistances[allDistances.length - 1]
                );
        
        return notBelowRange && notAboveRange; 
    }
    
    /**
     * Returns the distance history of a device pair, creating it if needed. 
     * @param id Source Bat.
     * @param relatum Relatum/bat which has been observed. 
     * @return List<Integer> History
     */
    private LinkedList getHistoryList(int id, int relatum) {
        Key key = new Key(id, relatum); 
        if (!history.containsKey(key)) {
            history.put(key, new LinkedList());
        }
        return (LinkedList) history.get(key); 
    }
    
    /**
     * @return current window size (default 100)
     */
    public int getWindowSize() {
        return fWindowSize; 
    }
   
    /**
     * @return current percentile (default 95) 
     */
    public double getPercentile() {
        return fPercentile; 
    }
    
}
