/*
 * Sets each non-null measurement's angle to 0 in place and returns the same object; null returns
 * null.
 */
package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Fixes angle information to be always 0.
 */
public class FixAngleFilter extends Filter {
    public Measurement filter(Measurement measurement) {
        if (measurement == null) {
            return null;
        }
        measurement.setAngle(0);
        return measurement;
    }
}
