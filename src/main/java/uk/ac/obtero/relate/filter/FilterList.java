package uk.ac.obtero.relate.filter;

import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Ordered list of filters applied to each measurement. The measurement manager filters on its
 * worker thread while the filter panels change the list from the UI thread, so every method locks
 * the list.
 */
public class FilterList {

	private static Logger logger = Logger.getLogger(FilterList.class);

	private Vector filters;

	public FilterList() {
		filters = new Vector();
	}

	/**
	 * Appends a filter to the end of the list.
	 */
	public synchronized void addFilter(Filter filter) {
		filters.addElement(filter);
	}

	/**
	 * Removes the first filter of the same kind.
	 * 
	 * @return true if one was removed
	 */
	public synchronized boolean remove(Filter filter) {
		return filters.remove(filter);
	}

	/**
	 * @return the position of the first filter of the same kind, -1 if there is none
	 */
	public synchronized int indexOf(Filter filter) {
		return filters.indexOf(filter);
	}

	public synchronized Filter get(int index) {
		return (Filter) filters.elementAt(index);
	}

	/**
	 * Applies the filters in list order. A filter that drops the measurement (returns null) ends
	 * the run.
	 * 
	 * @param measurement the measurement, changed in place
	 * @return the filtered measurement, or null
	 */
	public synchronized Measurement applyFilters(Measurement measurement) {
		Measurement result = measurement;
		for (int i = 0; i < filters.size() && result != null; i++) {
			result = ((Filter) filters.elementAt(i)).filter(result);
		}
		return result;
	}

	/**
	 * @return the names of the filters in list order, e.g. "Invalid, Kalman"
	 */
	public synchronized String getFilterOrder() {
		StringBuffer order = new StringBuffer();
		for (int i = 0; i < filters.size(); i++) {
			if (i > 0) {
				order.append(", ");
			}
			order.append(filters.elementAt(i));
		}
		return order.toString();
	}
}
