/*
 * Sets each non-null measurement's distance to 500 in place and returns the same object; null
 * input is returned as null.
 */
package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Fixes distance information to be always 500.
 */
public class FixDistanceFilter extends Filter
{
    public FixDistanceFilter()
    {
    }
    
    public Measurement filter( Measurement measurement)
    {
        if (measurement == null)
        {
            return null;
        }
        measurement.setDistance( 500);
        return measurement; 
    }
}
