package uk.ac.obtero.relate.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.ip.RelateConnectionEvent;
import uk.ac.obtero.relate.ip.RelateDisconnectionEvent;
import uk.ac.obtero.relate.ip.RelateServiceEvent;
import uk.ac.obtero.relate.ip.RelateServiceListener;
import uk.ac.obtero.relate.ip.Service;

/**
 * The model contains the Service objects as and when they are being transmitted
 * by the positioning algorithm of choice. There is a class Cleaner implemented
 * to remove devices not seen for a period of time (default 3000 milliseconds).
 * The more relevant method is setService which should be run whenever a new
 * event is created.
 * 
 */
public class Model implements RelateServiceListener {

    /**
     * Logger for this class
     */
    private static Logger logger = Logger
            .getLogger(Model.class);

    /**
     * The latest timestamp of updated information.
     */
    private long timestamp;

    /**
     * the timeout timer
     */
    private Timer timer;

    /**
     * number of milliseconds before devices are flushed (3s)
     */
    private static final int TIMEOUT = 3000;

    /**
     * Fraction of timeout after which the cleaner flushes old services
     */
    private static double CLEAN = 0.7;

    /**
     * a set of services.
     */
    private Hashtable services = new Hashtable();

    /**
     * A vector containing all the observers
     */
    private Vector modelListener = new Vector();

    /**
     * Develop a model which will remove devices if they timeout.
     */
    public Model() {
        this.timestamp = 0;
        this.timer = new Timer(true);
        // Daemon timer, so it does not keep the JVM alive. The first clean runs after 3000 ms and
        // then every 2100 ms (3000 * 0.7). A service therefore leaves the model between 3000 and
        // 5100 ms after its own timestamp.
        this.timer.schedule(new Cleaner(this), TIMEOUT, (long) (TIMEOUT * CLEAN));
    }

    /**
     * Develop a model, setting if devices will timeout or not
     * 
     * @param timeout
     *            true if the services will timeout, false otherwise
     */
    public Model(boolean timeout) {
        // Cancelling the timer means the cleaner never runs. Entries then stay until another
        // service with the same device id replaces them.
        this();
        if (!timeout)
            timer.cancel();
    }

    /**
     * Return an array of the Services contained in the model, so that the
     * collection of services itself is not handed out.
     * 
     * @return an array of the services
     */
    public Service[] getServices() {
        Service[] result;
        Enumeration e;
        // setService and the cleaner lock the same table, so the size and the enumeration cannot
        // change while the array is filled. The array holds the same Service instances that the
        // table holds.
        synchronized (services) {
            result = new Service[services.size()];
            e = services.keys();
            logger.debug("preparing to deep copy an array of " + services.size() + " services");
            Integer key;
            int i = 0;
            while (e.hasMoreElements()) {
                key = (Integer) e.nextElement();
                result[i] = (Service) services.get(key);
                i += 1;
            }
        }
        return result;
    }

    /**
     * Return the table of Services indexed by ID. Do not modify!
     * 
     * @return a hashtable of services indexed by ID
     */
    public Hashtable getServicesTable() {
        // This is the live table, not a copy. setService and the cleaner change it from other
        // threads while holding its lock, so callers that iterate it should lock it too.
        return services;
    }

    /**
     * Get the collection containing the services in this model. Do not modify!
     * 
     * @return the collection of services in this model.
     */
    public Collection getServicesCollection() {
        // This is a live view backed by the table. Entries removed by the cleaner disappear from
        // it.
        return services.values();
    }

    /**
     * Get an iterator on the services.
     * 
     * @return an iterator on the service collection
     */
    public Iterator getServicesIterator() {
        return services.values().iterator();
    }

    /**
     * Get the set of ids of services in this model
     * 
     * @return a set of IDs
     */
    public Set getIds() {
        // This is a live key view backed by the table, not a snapshot.
        return services.keySet();
    }

    /**
     * Get an iterator for the service IDs
     * 
     * @return an iterator for the service IDs.
     */
    public Iterator getIdsIterator() {
        return getIds().iterator();
    }

    /**
     * Register a listener as a listener of model updates.
     * 
     * @param listener
     *            the listener to register
     * @return true if registered, false otherwise
     */
    public boolean addModelEventListener(ModelListener listener) {
        if (listener != null) {
            modelListener.addElement(listener);
            return true;
        }
        return false;
    }

    /**
     * Unregister a listener as a listener from this model.
     * 
     * @param listener
     *            the listener to unregister
     * @return true if unregistered, false otherwise
     */
    public boolean removeModelEventListener(ModelListener listener) {
        return modelListener.removeElement(listener);
    }

    /**
     * Set a service into the model. If the service already exists in the model,
     * it is merged with the old entry.
     * 
     * @param service
     *            the service to set into the model
     */
    public void setService(Service service) {
        // A null service is logged and ignored, and the table is left unchanged.
        if (service == null) {
            logger.warn("trying to set null service");
            return;
        }
        Integer key = new Integer(service.getDeviceId());
        Service oldService;
        // synchronise on services
        synchronized (services) {
            if (services.containsKey(key)) {
                oldService = (Service) services.get(key);
                // The incoming object is the one kept in the table. merge is called on it with the
                // old entry, so anything to keep from the old entry must be carried over by merge.
                service.merge(oldService);
            } else {
                logger.debug("creating new entry for this service");
            }
            // There is one entry per device id, so a later service for the same id always replaces
            // the stored object.
            services.put(key, service);
        }
    }

    /**
     * Fire an event should the update be successful. Should be used together
     * with setService. The timestamp of the model is also updated and a clone
     * of the local model is sent out, so that no consumer can modify the
     * model itself.
     */
    private void fireEvent() {
        // The timestamp is set before cloning. Listeners run on the caller's thread: from the
        // cleaner that is the timer thread, and the services lock is held while they run.
        this.timestamp = System.currentTimeMillis();
        Model clone = (Model) this.clone();
        logger.debug("firing an event to all listeners");
        Enumeration enumeration = modelListener.elements();
        while (enumeration.hasMoreElements()) {
            ModelListener l = (ModelListener) enumeration.nextElement();
            // Every listener receives the same clone instance.
            l.updatedModel(clone);
        }        
    }

    /**
     * Run the update of the model when a new service event arrives.
     * 
     * @param e
     *            the RelateServiceEvent to use to update the model
     */
    public void eventAction(RelateServiceEvent e) {
        Service[] services = e.getServices();
        // A null array is dropped without firing. An empty array still fires an event with an
        // unchanged table.
        if (services == null) {
            logger.warn("service event with no services");
            return;
        }
        // This local array shadows the services field.
        this.setService(services);
        this.fireEvent();
    }

    /**
     * Receive a new connection event and add the address it contains to the IP
     * of the specified service.
     * 
     * @param e
     *            the RelateConnectionEvent to use to update the model
     */
    public void eventAction(RelateConnectionEvent e) {
        // Only the first service in the event is used. The stored entry for that device id is
        // updated in place rather than replaced.
        Service newService = e.getServices()[0];
        Integer id = new Integer(newService.getDeviceId());
        // The lock keeps the cleaner from removing the entry meanwhile. A device not in the table
        // (not placed yet, or removed by the cleaner) has no entry to update.
        synchronized (services) {
            Service oldService = (Service) services.get(id);
            if (oldService == null)
                return;

            oldService.setIp(newService.getIp());
            oldService.setHostname(newService.getHostname());
        }

        this.fireEvent();
    }

    /**
     * Remove the IP information from a service that was no longer being
     * maintained.
     * 
     * @param e
     *            the event to use to modify the model
     */
    public void eventAction(RelateDisconnectionEvent e) {
        // Only the first service of the event is read. The stored entry keeps its coordinate and
        // loses only its address and hostname.
        Service service = e.getServices()[0];
        Integer id = new Integer(service.getDeviceId());
        // As for a connection, a device the cleaner already removed has nothing to clear.
        synchronized (services) {
            Service oldService = (Service) services.get(id);
            if (oldService == null)
                return;
            oldService.setIp(null);
            oldService.setHostname(null);
        }
        this.fireEvent();
    }

    /**
     * Set a series of services in the local model. Previous information about
     * these services are kept unless overwritten by more recent information.
     * 
     * @param services
     *            the array of services to set
     */
    public void setService(Service[] services) {
        logger.debug("adding or updating a service");
        // A null array is treated as empty.
        for (int i = 0; services != null && i < services.length; i++) {
            this.setService(services[i]);
        }
    }

    /**
     * Set a series of services in the local model. Previous information about
     * these services are kept unless overwritten by more recent information.
     * 
     * @param services
     *            the collection of services to set
     */
    public void setService(Collection services) {
        logger.debug("adding or updating a service");
        Iterator iter = services.iterator();
        Service service;
        while (iter.hasNext()) {
            service = (Service) iter.next();
            this.setService(service);
        }
    }

    /**
     * Get the service with the specified ID. Useful for lookup.
     * 
     * @param id
     *            the id of the device of which to return a service
     * @return a Service corresponding to the specified ID.
     */
    public Service getServiceFor(int id) {
        Integer key = new Integer(id);
        return this.getServiceFor(key);
    }

    /**
     * Get the service with the specified ID. Useful for lookup.
     * 
     * @param id
     *            the id of the device of which to return a service
     * @return a Service corresponding to the specified ID.
     */
    public Service getServiceFor(Integer id) {
        return (Service) services.get(id);
    }

    /**
     * Get the distance between the two devices specified using their IDs.
     * 
     * @param firstId
     *            the ID of the first service
     * @param secondId
     *            the ID of the second service
     * @return the distance between the services
     */
    public int distanceBetween(int firstId, int secondId) {
        // Both ids must be present in the model, because getServiceFor returns whatever the table
        // holds for the key.
        Service sa = this.getServiceFor(firstId);
        Service sb = this.getServiceFor(secondId);
        return sa.distanceTo(sb);
    }

    /**
     * Get the angle between the specified services
     * 
     * @param firstId
     *            the ID of the first service
     * @param secondId
     *            the ID of the second service
     * @return the angle from the first to the second service
     */
    public int angleBetween(int firstId, int secondId) {
        // Both ids must be present in the model.
        Service sa = this.getServiceFor(firstId);
        Service sb = this.getServiceFor(secondId);
        return sa.angleTo(sb);
    }

    /**
     * Get the distance between the two devices specified using their IDs.
     * 
     * @param firstId
     *            the ID of the first service
     * @param secondId
     *            the ID of the second service
     * @return the distance between the services
     */
    public int distanceBetween(Integer firstId, Integer secondId) {
        Service sa = this.getServiceFor(firstId);
        Service sb = this.getServiceFor(secondId);
        return sa.distanceTo(sb);
    }

    /**
     * Get the angle between the specified services
     * 
     * @param firstId
     *            the ID of the first service
     * @param secondId
     *            the ID of the second service
     * @return the angle from the first to the second service
     */
    public int angleBetween(Integer firstId, Integer secondId) {
        Service sa = this.getServiceFor(firstId);
        Service sb = this.getServiceFor(secondId);
        return sa.angleTo(sb);
    }

    /**
     * Remove all services that have timed out.
     * 
     * Removes also their addresses when they time out.
     */
    private static class Cleaner extends TimerTask {

        /**
         * outer model
         */
        private final Model outer;

        /**
         * Create a new cleaner
         * @param model instance of model containing services
         */
        private Cleaner(Model model) {
            this.outer = model;
        }

        /**
         * Run the cleaner.
         */
        public void run() {
            // The whole scan and the event happen under the table lock, so setService waits until
            // listeners have returned.
            boolean changed = false;
            synchronized (outer.services) {
                Iterator iter = outer.services.values().iterator();
                Service s;
                long t;
                while (iter.hasNext()) {
                    s = (Service) iter.next();
                    t = s.getTimestamp();
                    // An entry expires once it is more than TIMEOUT ms older than now, judged by
                    // its own timestamp rather than by when it was stored.
                    if (System.currentTimeMillis() > t + TIMEOUT) {
                        logger.debug("Service " + s.getDeviceId()
                                + " timed out, removing from list.");
                        // Removing through the values iterator deletes the entry from the table
                        // without breaking the iteration.
                        iter.remove();
                        changed = true;
                    }
                }
                // An event is fired only when at least one entry was removed.
                if (changed)
                    outer.fireEvent();
            }
        }
    }

    /**
     * Clone the model and provide a different instance of Model.
     * 
     * Only the table of services is copied; the clone's timer is cancelled.
     * 
     * @return a clone of this model, which should only be used for models to
     *         send out.
     */
    public Object clone() {
        Model copy;
        // The new Model starts its own cleaner timer, which has to be cancelled right away so the
        // copy never loses entries.
        copy = new Model();
        copy.timer.cancel(); // the clone should not be cleaned up
        // Hashtable.clone is shallow: the table is new, but the Service objects are shared with
        // this model.
        copy.services = (Hashtable) services.clone();
        return copy;
    }

    /**
     * Get the relative coordinate stored in the service for the specified
     * device.
     * 
     * @param id
     *            the id of the device for which to retrieve the service.
     * @return the relative coordinate of the device's coordinate.
     */
    public RelativeCoordinate getCoordinate(Integer id) {
        // The id must be present in the model.
        return ((Service) services.get(id)).getCoordinate();
    }

    /**
     * Get the relative coordinate stored in the service for the specified
     * device.
     * 
     * @param id
     *            the id of the device for which to retrieve the service.
     * @return the relative coordinate of the device's coordinate.
     */
    public RelativeCoordinate getCoordinate(int id) {
        return getCoordinate(new Integer(id));
    }

    /**
     * Get the time of the latest update of this model
     * 
     * @return the timestamp of this object
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Read data from a file. Services of the same instant, separated by empty
     * lines, will be fired at the same time as they would happen when run on a
     * working system.
     * 
     * @param filename
     *            file from which to read the data.
     * @throws IOException
     *             if the file is not found or there are other I/O errors.
     */
    public void readDataFile(String filename) throws IOException {
        // The reader is closed in the finally block, even when a line fails to parse.
        BufferedReader in = new BufferedReader(new FileReader(filename));
        try {
            String line;
            Collection services = new LinkedList();
            String[] dataArray;
            int deviceId;
            int relatumId;
            double x;
            double y;
            double angle;
            double stderr;
            Service s;
            while ((line = in.readLine()) != null) {
                // An empty line ends a batch. The batch is applied and fired as one event; the
                // end of the file ends the last batch.
                if (line.equals("")) {
                    setService(services);
                    fireEvent();
                    // Clearing is possible because setService stores the Service objects, not the
                    // collection.
                    services.clear();
                } else {
                    // Each line needs at least six fields separated by single whitespace
                    // characters: deviceId, relatumId, x, y, angle, stderr. Doubled spaces produce
                    // empty fields that fail to parse, fewer fields throw an index exception, and
                    // extra fields are ignored.
                    dataArray = line.split("\\s");
                    deviceId = Integer.parseInt(dataArray[0]);
                    relatumId = Integer.parseInt(dataArray[1]);
                    x = Double.parseDouble(dataArray[2]);
                    y = Double.parseDouble(dataArray[3]);
                    angle = Double.parseDouble(dataArray[4]);
                    stderr = Double.parseDouble(dataArray[5]);
                    s = new Service(new RelativeCoordinate(x, y, angle, stderr,
                            relatumId, deviceId));
                    services.add(s);
                }
            }
            if (!services.isEmpty()) {
                setService(services);
                fireEvent();
            }
        } finally {
            in.close();
        }
    }
}
