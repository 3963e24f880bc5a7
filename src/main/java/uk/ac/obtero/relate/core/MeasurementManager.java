package uk.ac.obtero.relate.core;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.events.EventListener;
import uk.ac.obtero.relate.events.MeasurementEvent;
import uk.ac.obtero.relate.events.RelateEvent;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.model.MeasurementListener;

/**
 * Collects incoming measurement events on its own worker thread, started in the constructor. Each
 * one is filtered, stored per device/relatum pair in a queue, and passed to the listeners.
 */
public class MeasurementManager implements EventListener, Runnable
{
  private static Logger logger =
      Logger.getLogger(MeasurementManager.class.getName());
  private static Logger dataLogger = Logger.getLogger("dataLogger");
  private static Logger filteredDataLogger = Logger.getLogger("filteredDataLogger");

  /**
   * Capacity for queues created from now on. Existing queues keep the size they were built with.
   */
  private int HISTORY_ITEMS = MeasurementQueue.DEFAULT_MAX_SIZE;

  private Vector measurmentListener;
  private FilterList filters;

  private Hashtable measurements = new Hashtable();
  private Hashtable history;
  private boolean keepHistory;
  private Configuration config;
  private LinkedList newMeasurements;
  private volatile boolean alive;
  private Thread thread;

  public MeasurementManager(Configuration config)
  {
    filters = new FilterList();
    measurmentListener = new Vector();
    keepHistory = false;
    history = new Hashtable();
    this.config = config;
    newMeasurements = new LinkedList();
    alive = true;
    this.thread = new Thread(this);
    // The worker runs before the two-arg constructor sets keepHistory, so events handled in that
    // window are not added to the history.
    thread.start();
  }

  public MeasurementManager(Configuration config, boolean keepHistory)
  {
    this(config);
    this.keepHistory = keepHistory;
  }

  public void setKeepHistory(boolean historyOn)
  {
    this.keepHistory = historyOn;
  }

  /**
   * Returns the measurement queue of the measurements from the given device to
   * the local device. A new queue is created if none exists yet.
   * 
   * @param id
   *                  the device id to be looked up
   * @return MeasurementQueue the measurement queue for the given device id
   */
  public MeasurementQueue getRemoteMeasurementsFrom(int id)
  {
    return getMeasurements(id, config.getLocalDeviceId());

  }

  /**
   * Returns the measurement queue of a specific measurement. The key is
   * generated with the first parameter as device id and with the second
   * parameter as relatum id. A new queue is created if none exists yet.
   * 
   * @param firstId
   *                  the device id
   * @param secondId
   *                  the relatum id
   * @return MeasurementQueue the measurement queue for the given ids
   */
  public MeasurementQueue getMeasurements(int firstId, int secondId)
  {
    Key key = new Key(firstId, secondId);
    return getMeasurementsFor(key);
  }

  /**
   * Returns the measurement queue of the measurements from the local device to
   * the given relatum.
   * 
   * @param relatum
   *                  the id of the device you wish to get the local
   *                  measurements to
   * @return MeasurementQueue the measurement queue for the given relatum
   */

  public MeasurementQueue getLocalMeasurementsTo(int relatum)
  {
    return getMeasurements(config.getLocalDeviceId(), relatum);
  }

  private MeasurementQueue getMeasurementsFor(Key key)
  {
    // Creates and registers an empty queue on the first lookup, so even a read adds its ids to
    // getAllDeviceIds.
    synchronized (measurements)
    {
      if (!this.measurements.containsKey(key))
      {
        logger.debug("no queue found for " + key + ", creating a new one");
        this.measurements.put(key, new MeasurementQueue(HISTORY_ITEMS));
      }
      return (MeasurementQueue) this.measurements.get(key);
    }
  }

  /**
   * Applies the filters on the measurements and fires the event to the
   * listeners with filter set
   */
  private void addMeasurement(Measurement measurement)
  {
    logger.debug("applying filters");

    if (measurement == null)
    {
      return;
    }

    // Filters work on a copy, so the history below keeps the measurement exactly as received.
    Measurement mclone = (Measurement) measurement.clone();

    // the next check step is necessary to keep the history unfiltered and then
    // give notice, if one measurement was set to invalid.
    if (keepHistory)
    {
      synchronized (history)
      {
        // Key order is device first, then relatum, matching getMeasurements(firstId, secondId).
        Key key =
            new Key(measurement.getDeviceId(), measurement.getRelatumId());
        addToHistory(key, measurement);
      }
    }

    // apply filters
    filters.applyFilters(mclone);

    // check if measurement went through the filter and if the measurement is
    // valid
    if (mclone != null && mclone.isValid() && !mclone.getInvalidFlag())
    {
      // add measurements to the measurement queue
      synchronized (mclone)
      {
        // Only copies that pass isValid and carry no invalid flag after filtering reach a queue
        // and the listeners.
        Key key = new Key(mclone.getDeviceId(), mclone.getRelatumId());
        MeasurementQueue queue = getMeasurementsFor(key);
        queue.addMeasurement(mclone);
      }

      // fire message to listeners to update gui or the like
      fireMessageToListener(mclone);
    }
    else
    {
      logger.debug("measurement was filtered");
    }
  }

  /**
   * Adds a measurement to the history.
   * 
   * @param key
   * @param mes
   */
  private void addToHistory(Key key, Measurement mes)
  {
    if (!history.containsKey(key))
    {
      this.history.put(key, new MeasurementQueue(HISTORY_ITEMS));
    }
    MeasurementQueue result = (MeasurementQueue) this.history.get(key);
    result.addMeasurement(mes);
  }

  /**
   * Return the history of two Relate objects. If there exists no queue a new
   * one is created and put in the history data structure
   * 
   * @param from
   * @param to
   * @return the history queue
   */
  public MeasurementQueue getHistoryOf(int from, int to)
  {
    Key key = new Key(from, to);
    synchronized (history)
    {
      if (!history.containsKey(key))
      {
        history.put(key, new MeasurementQueue(HISTORY_ITEMS));
      }
      return (MeasurementQueue) history.get(key);
    }
  }

  /**
   * Add an MeasurementListener
   * 
   * @param listener
   */
  public void addMeasurementListener(MeasurementListener listener)
  {
    this.measurmentListener.addElement(listener);
  }

  /**
   * Remove an MeasurementListener
   * 
   * @param listener
   */
  public boolean removeMeasurementListener(MeasurementListener listener)
  {
    return this.measurmentListener.remove(listener);
  }

  /**
   * Logs the filtered measurement and passes it to all listeners.
   */
  private void fireMessageToListener(Measurement measurement)
  {

    logger.debug("firing event to " + measurmentListener.size()
        + " measurement listeners");
    if (!measurement.getInvalidFlag()) {
      filteredDataLogger.info(measurement.toData());
    }
    
    Enumeration enumeration = measurmentListener.elements();
    while (enumeration.hasMoreElements())
    {
      MeasurementListener l = (MeasurementListener) enumeration.nextElement();
      // Listeners run on the worker thread in registration order. An exception thrown here
      // propagates out of run and ends the worker loop.
      l.eventAction(measurement);
    }

  }

  /**
   * Queues the received event for the worker thread and wakes the thread up.
   */
  public void eventReceived(RelateEvent event)
  {
    synchronized (newMeasurements)
    {
      // run casts every queued event to MeasurementEvent, so only that event type can be passed
      // in.
      this.newMeasurements.addLast(event);
    }
    // Cuts short the worker's one-second sleep. Without it, the event still gets handled on the
    // next poll, up to a second later.
    this.thread.interrupt();
  }

  /**
   * Get all device Ids which are currently found
   * 
   * @return array with the values of the device ids, which were found
   */
  public Integer[] getAllDeviceIds()
  {
    HashSet result = new HashSet();
    synchronized (measurements)
    {
      Iterator keyIterator = measurements.keySet().iterator();
      while (keyIterator.hasNext())
      {
        Key key = (Key) keyIterator.next();
        int id = key.getId();
        int relatum = key.getRelatum();
        result.add(new Integer(id));
        result.add(new Integer(relatum));

      }
    }
    // Each id appears once, and the local device is left out, so only remote devices are returned.
    result.remove(new Integer(config.getLocalDeviceId()));

    return (Integer[]) result.toArray(new Integer[0]);
  }

  /**
   * Set filter list which should be applied to every measurement
   * 
   * @param filterList
   *                  which should be applied
   */
  public void setFilterList(FilterList filterList)
  {
    this.filters = filterList;
  }

  /**
   * Returns the current filter list. If no filter list is set, the measurement
   * manager uses the default filter list created by the constructor
   * 
   * @return the current filter list
   */
  public FilterList getFilterList()
  {
    return this.filters;
  }
  
  /**
   * Sets the HISTORY_ITEMS variable. The size has always to be bigger than or
   * equals 1
   * 
   * @param size
   *                  of the history
   */
  public void setHistorySize(int size)
  {
    // Sizes below 1 are ignored without notice.
    if (size >= 1 && size < Integer.MAX_VALUE)
    {
      this.HISTORY_ITEMS = size;
    }
  }
  public void close()
  {
    // The worker notices this only after its current sleep or item, so stopping can take up to a
    // second.
    this.alive = false;
  }

  public void run()
  {
    while (alive)
    {
      // if list is empty -> sleep
      while (alive && newMeasurements.size() == 0)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // woken up by eventReceived
        }
      }

      MeasurementEvent m = null;
      // Emptiness is checked again under the lock before the first element is removed.
      synchronized (newMeasurements)
      {
        if (newMeasurements.size() > 0)
        {
          m = (MeasurementEvent) this.newMeasurements.removeFirst();
        }
      }
      if (m != null) {
        // Logs the raw measurement before filtering; filteredDataLogger receives the filtered
        // result.
        dataLogger.info(m.getMeasurement().toData());
        addMeasurement(m.getMeasurement());
      }
    }
  }
}
