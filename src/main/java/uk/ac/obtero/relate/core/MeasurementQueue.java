package uk.ac.obtero.relate.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds measurements newest first, bounded by a maximum count and a lifespan in milliseconds.
 */
public class MeasurementQueue {
  private static Logger logger = Logger.getLogger(
      MeasurementQueue.class.getName());

  private List list = null;
  private int internalCounter = 0;
  private int maxSize;
  private int lifeSpan;
  static int DEFAULT_MAX_SIZE = 100;
  /**
   * In milliseconds: 30000 is 30 seconds.
   */
  static int DEFAULT_LIFESPAN = 30000;

  /**
   * Default constructor
   */
  public MeasurementQueue() {
    this(DEFAULT_MAX_SIZE);
  }

  public MeasurementQueue(int maxSize) {
    this.list = Collections.synchronizedList(new LinkedList());
    this.maxSize = maxSize;
    this.lifeSpan = DEFAULT_LIFESPAN;

  }

  /**
   * Adds a measurement to the MeasurementQueue
   *
   * @param measurement
   */
  public void addMeasurement(Measurement measurement) {

    synchronized (list) {

      // add the measurement to the beginning of the list
      list.add(0, measurement);

      logger.debug("counter:" + internalCounter + "  to add: " + measurement);

      // only allow to store the specified number of elements
      if (list.size() > maxSize) {
        logger.debug("counter: " + internalCounter);

        // Trimming once size passes maxSize after an add leaves at most maxSize items, so with
        // 100, 100 remain.
        list.remove(list.size() - 1);
        logger.debug("remove");

      }

      else {
        // Counts only the adds that did not trim, and is read only by the debug logging.
        this.internalCounter++;
      }
    }
  }

  /**
   * returns all measurements
   *
   * @return an Iterator including all measurements
   */
  public Iterator getAllMeasurements() {

    // Expired entries are dropped only here, in getFirst, in toArray and in the setters. size,
    // isEmpty and iterator can still see them.
    this.checkTimeandItem();

    // The iterator walks a copy taken under the list's lock, so later adds don't disturb it.
    return new LinkedList(list).iterator();
  }

  /**
   * Returns if the MeasurementQueue is empty or not.
   *
   * @return a boolean value from the list
   */
  public boolean isEmpty() {
    return list.isEmpty();
  }

  /**
   * Returns the size of the MeasurementQueue
   *
   * @return an integer with the number of measurements included
   */
  public int size() {
    return list.size();
  }

  /**
   * The method will return the first element of the queue or null
   *
   * @return the first element of the list/queue
   */
  public Measurement getFirst() {
    this.checkTimeandItem();
    Measurement result = null;
    synchronized (list) {
      if (!list.isEmpty()) {
        result = (Measurement) list.get(0);
      }
    }

    return result;
  }

  /**
   * Returns an iterator object.
   *
   * @return the iterator object
   */
  public Iterator iterator() {
    return new LinkedList(list).iterator();
  }

  // removes measurements older than the life span and those beyond maxSize
  private void checkTimeandItem() {

    synchronized (list) {

      Iterator iter = list.iterator();

      long now = System.currentTimeMillis();
      int i = 0;
      while (iter.hasNext()) {
        Measurement measurement = (Measurement) iter.next();
        // An entry is dropped when its timestamp is older than lifeSpan ms, or when its position
        // is maxSize or beyond.
        if ( (now - measurement.getTimeStamp()) > lifeSpan || i >= this.maxSize) {
          iter.remove();
          logger.debug("removed timed out item from queue");
        }
        i++;
      }

    }
  }

  /**
   * This method returns all currently measurements within the history time.
   *
   * @return all measurements on the list.
   */
  public Object[] toArray() {
    this.checkTimeandItem();
    return list.toArray();
  }

  /**
   * This method sets the time in seconds, for how long measurements are held in
   * the measurement history time has to be positive.
   *
   * @param time
   *            in seconds until the measurement time out.
   */
  public void setHistoryTime(int time) {
    if (time > 0 && time < Integer.MAX_VALUE) {
      // Seconds to milliseconds, so 30 gives 30000. Entries that are already too old are removed
      // at once.
      this.lifeSpan = time * 1000;
      checkTimeandItem();
    }
    else {
      throw new IllegalArgumentException(
          "measurement history time must be more than one second");
    }

  }

  /**
   * This method sets the maximum of measurements that are held within the
   * measurement history. The maximum must be positive.
   *
   * @param itemNo
   *            the maximum number of items held in the history.
   */
  public void setHistoryItemNo(int itemNo) {
    if (itemNo > 0 && itemNo < Integer.MAX_VALUE) {
      // Shrinking takes effect immediately; entries beyond the new limit are dropped.
      this.maxSize = itemNo;
      this.checkTimeandItem();
    }
    else {
      throw new IllegalArgumentException(
          "measurement item number time must be more than one");
    }
  }
}
