/*
 * Declares a single callback through which an implementer is handed one Measurement per call.
 */
package uk.ac.obtero.relate.model;

import uk.ac.obtero.relate.core.Measurement;

public interface MeasurementListener {
	
	public void eventAction(Measurement m);

}
