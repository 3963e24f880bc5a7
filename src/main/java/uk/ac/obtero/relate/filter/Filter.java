package uk.ac.obtero.relate.filter;

import uk.ac.obtero.relate.core.Measurement;

/**
 * A step of the measurement filter chain (see {@link FilterList}). A filter changes a measurement
 * in place, or raises its invalid flag, and returns it. Two filters are equal when they are of the
 * same kind, so a list can be searched for the filter of a kind it already runs.
 */
public abstract class Filter {

	/**
	 * Shown by the filter panels; the class name until a subclass sets one.
	 */
	private String filterName;

	public Filter() {
		String name = getClass().getName();
		filterName = name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Filters one measurement.
	 * 
	 * @param measurement the measurement to filter, changed in place
	 * @return the same measurement, changed or flagged invalid; null for null
	 */
	public abstract Measurement filter(Measurement measurement);

	public void setFilterName(String name) {
		this.filterName = name;
	}

	/**
	 * @return the name of the filter
	 */
	public String toString() {
		return filterName;
	}

	/**
	 * Filters of the same class are equal, whatever their settings.
	 */
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}
}
