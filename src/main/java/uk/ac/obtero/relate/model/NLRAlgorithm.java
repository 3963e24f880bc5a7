package uk.ac.obtero.relate.model;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.ip.RelateServiceEvent;
import uk.ac.obtero.relate.ip.Service;

/**
 * The NLRAlgorithm class provides a wrapping class for the Non Linear
 * Regression calculation. Measurements are stored in a list of measurements
 * if the number of required measurements is not available
 * (maxMeasurements*number of devices*(number of devices-1)) Currently
 * maxMeasurements is set to 5. The cleaner class will automatically flush
 * devices not used for more than TIMEOUT milliseconds.
 * 
 */
public class NLRAlgorithm extends Algorithm implements Runnable {

    /**
     * Logger for this class
     */
    protected static Logger logger = Logger
            .getLogger(NLRAlgorithm.class);

    /**
     * timeout in milliseconds. After this time devices with no recent
     * measurements are cleared.
     */
    private static long TIMEOUT = 3000;

    /**
     * Fraction of timeout after which the cleaner flushes old ids
     */
    private static double CLEAN = 0.7;

    /**
     * Should the tracing take place or just wrapping up.
     */
    private boolean mapTraceOnly;

    /**
     * Timer which performs the cleaning for us
     */
    private Timer timer;

    /**
     * Table containing ids of recent devices
     */
    private Hashtable ids;

    /**
     * The Non Linear Regression algorithm.
     */
    private NonLinearRegression nlr;

    /**
     * Map trace object
     */
    private MapTrace mt;

    /**
     * the measurements handed over to the worker thread for computing.
     */
    private volatile Vector measurements;

    /**
     * new measurement vector to which to add measurements.
     */
    private Vector newMeasurements;

    /**
     * number of received values
     */
    private int received;

    /**
     * if the calculations are currently running
     */
    private volatile boolean running;

    /**
     * Maximum number of measurements of each device. Currently set to 5. A
     * smaller number will provide faster response times but poorer quality
     * estimates.
     */
    private int maxMeasurements;

    /**
     * The maximum fraction of measurements to wait for before starting to
     * produce coordinates. A smaller will produce coordinates as and when the
     * measurements are received (smaller will make it faster). If the Rangelogs
     * are posted with a set interval, then 1.0 would be best.
     */
    private double maxReceived;

    /**
     * the main worker thread
     */
    private Thread thread;

    /**
     * if the program is running (or has to finish)
     */
    private volatile boolean alive;

    /**
     * Develop a non-linear regression algorithm. The Non linear regression
     * algorithm starts automatically in a new thread calling the close method
     * will cause it to terminate.
     * 
     * @param config
     *            the configuration from which to develop stuff
     */
    public NLRAlgorithm(Configuration config) {
        super(config);
        logger.debug("initialising");
        this.received = 0;
        this.running = false;
        this.newMeasurements = new Vector();
        this.ids = new Hashtable();
        this.config = config;

        this.nlr = new NonLinearRegression();

        // Daemon timer: the first clean runs after 3000 ms and then every 2100 ms (3000 * 0.7).
        this.timer = new Timer(true); // Timer is set as daemon
        this.timer.schedule(new Cleaner(this), TIMEOUT, (long) (TIMEOUT * CLEAN));
        this.mt = null;
        this.maxMeasurements = 5;
        this.maxReceived = 1.0; // wait for a full set of measurements
        this.alive = true;
        this.thread = new Thread(this);
        // The worker starts inside the constructor, so it is already running before the
        // two-argument constructor sets mapTraceOnly and mt.
        this.thread.start();
    }

    /**
     * Develop a Non Linear Regression algorithm object and decide which of
     * trace or mapTrace will be used.
     * 
     * @param config
     *            the configuration object to use
     * @param mapTraceOnly
     *            if we are to traceOnly or traceAndSolve.
     */
    public NLRAlgorithm(Configuration config, boolean mapTraceOnly) {
        this(config);
        this.mapTraceOnly = mapTraceOnly;
        if (mapTraceOnly)
            this.mt = new MapTrace();
    }

    /**
     * Run the algorithm when a new measurement arrives. Measurements received
     * while a calculation is running are kept for the next calculation.
     * 
     * @param measurement
     *            the measurement received to run the computations on
     */
    public synchronized void eventAction(Measurement measurement) {
        logger.debug("measurement received (" + measurement.getDeviceId() + ", "
                + measurement.getRelatumId() + ")");
        if (!measurement.isValid() || measurement.getInvalidFlag()) {
            logger.warn("received invalid measurement, this shouldn't happen");
            return;
        }
        received += 1;

        int relatumId = measurement.getRelatumId();
        int deviceId = measurement.getDeviceId();
        long timestamp = measurement.getTimeStamp();

        // Both ends of the measurement are refreshed, so a device seen only as a relatum still
        // counts and does not time out.
        synchronized (ids) {
            ids.put(new Integer(relatumId), new Long(timestamp));
            ids.put(new Integer(deviceId), new Long(timestamp));
        }

        // newMeasurements is never cleared after a run. Each calculation reuses older measurements
        // up to the cap.
        newMeasurements.add(measurement);
        // If more than the specified number of measurements is here, remove
        // the oldest values
        if (newMeasurements.size() > maxMeasurements * ids.size()
                * (ids.size() - 1)) {
            logger.debug("removing oldest measurement");
            // The cap is maxMeasurements * n * (n - 1) for n known ids. For 3 ids and 5 that is
            // 5*3*2 = 30, so a 31st measurement drops the oldest one. With a single id the cap is
            // 0 and the list is emptied.
            newMeasurements.subList(0,
                    (newMeasurements.size() - maxMeasurements * ids.size()
                            * (ids.size() - 1))).clear();
        }

        logger.debug("[newMeasurements.size()=" + newMeasurements.size()
                + ", received=" + received + ", running=" + running
                + ", ids.size()=" + ids.size() + "]");
        //these checks could be made into one, but keeping them separate enables 
        // a warning to be specified. This is very useful for debugging.
        int num = ids.size();
        // A run needs maxReceived * n * (n - 1) measurements since the last trigger. For 3 devices
        // at 1.0 that is 6, one per ordered pair. received is reset only when a run is triggered.
        if (!running && (received >= maxReceived * num * (num - 1))) {
            received = 0;
            // The worker gets a snapshot, so newMeasurements can keep growing during the
            // computation.
            measurements = (Vector) newMeasurements.clone();
            logger.debug("triggering calculations with "
                    + measurements.size() + " measurements");
            running = true;
            // The interrupt cuts the worker's one-second sleep short. Without it, a run would
            // start only at the next poll.
            thread.interrupt();
        } else if (running && (received >= num * (num - 1))) {
            logger.warn("tried to run but a regression was already running");
        }
    }

    /**
     * the main thread. Performs as soon as a sufficient number of measurements
     * are received. Notifies the calculation as soon as this happens.
     */
    public void run() {
        while (alive) {
            while (!running && alive) {
                try {
                    // An interrupt is the wake-up signal, so the exception is deliberately
                    // swallowed.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
            if (running) {
                Measurement[] marray = (Measurement[]) measurements.toArray(new Measurement[0]);
                // Dropping the reference lets the next trigger hand over a fresh snapshot.
                measurements = null;
                RelativeCoordinate[] rc;
                int resultCode;
                logger.debug("starting computing");
                // mt is read once, as setMapTraceOnly can drop it meanwhile. It exists exactly
                // when mapTraceOnly is true.
                MapTrace tracer = mt;
                if (tracer != null)
                    rc = tracer
                            .mapTraceStandAlone(marray,
                                    config.getLocalDeviceId(),
                                    config.getDeviceOffsetX(),
                                    config.getDeviceOffsetY(),
                                    config.getDeviceOffsetTheta());
                else {
                    long start = System.currentTimeMillis();
                    // result codes 0 and 4 are accepted, any other code is a failure
                    resultCode = nlr.computeCoordinates(marray,
                            config.getLocalDeviceId(),
                            config.getDeviceOffsetX(),
                            config.getDeviceOffsetY(),
                            config.getDeviceOffsetTheta());
                    logger.debug("finished computing in "
                            + (System.currentTimeMillis() - start));
                    if (resultCode != 0 && resultCode != NonLinearRegression.PERFECT_FIT) {
                        logger.warn("non linear regression failed on code "
                                + resultCode);
                        // running must be reset on every exit path, otherwise eventAction would
                        // never trigger another run.
                        running = false;
                        continue;
                    }
                    rc = nlr.getNLRCoordinates();
                }
                if (rc == null) {
                    logger.warn("relative coordinates were null");
                    running = false;
                    continue;
                }
                logger.debug("nlr computed " + rc.length + " coordinates");
                Service[] services = new Service[rc.length];
                // wrap up the stuff and fire the events.
                for (int i = 0; rc != null && i < rc.length; i += 1) {
                    logger.debug("wrapping up a service");
                    Service s = new Service();
                    s.setTimestamp(rc[i].getTimestamp());
                    s.setCoordinate(rc[i]);
                    // The cast keeps only the low 8 bits of the owner id, so 300 becomes 44.
                    s.setDeviceId((byte) rc[i].getIdOfCordinateOwner());
                    services[i] = s;
                }
                logger.debug("firing event with " + services.length
                        + " services");
                fireEvent(new RelateServiceEvent(this, services));
                logger.debug("finished processing event");
                // The flag is cleared only after listeners have returned, so a new run waits for
                // event delivery.
                running = false;
            }
        }
    }

    /**
     * Stop the worker thread. This makes the algorithm not responsive anymore.
     */
    public void close() {
        // The worker leaves its loop once its current sleep or computation ends; the cleaner
        // stops.
        alive = false;
        timer.cancel();
    }

    /**
     * Return if this algorithm is only wrapping measurements or solving
     * positions.
     * 
     * @return if this algorithm is only wrapping measurements up
     */
    public boolean isMapTraceOnly() {
        return mapTraceOnly;
    }

    /**
     * Set if this algorithm is only wrapping measurements or solving positions.
     * 
     * @param mapTraceOnly
     *            true if we are only doing mapTrace, false if we are also
     *            trying to calculate where the devices are.
     */
    public void setMapTraceOnly(boolean mapTraceOnly) {
        // mt is created or dropped so that it exists exactly when mapTraceOnly is true.
        if (this.mapTraceOnly && !mapTraceOnly) {
            mt = null;
        } else if (!this.mapTraceOnly && mapTraceOnly) {
            mt = new MapTrace();
        }
        this.mapTraceOnly = mapTraceOnly;
    }

    /**
     * Get the maximum number of measurements stored per device
     * @return the maximum number of measurements for each device.
     */
    public int getMaxMeasurements() {
        return maxMeasurements;
    }

    /**
     * Set the maximum number of measurements for each device. A higher number
     * will lead to improved accuracy and greater compute times.
     * @param maxMeasurements the number of measurements to store.
     */
    public void setMaxMeasurements(int maxMeasurements) {
        this.maxMeasurements = maxMeasurements;
    }

    /**
     * Get the fraction of measurements to receive before services are 
     * calculated and fired away.
     * @return the maximum fraction of measurements to wait before running 
     *         algorithm
     */
    public double getMaxReceived() {
        return maxReceived;
    }

    /**
     * Set the maximum fraction of measurements to wait before running the 
     * calculations. Fractions less than 1 may be best when using RangeLogs.
     * @param maxReceived maximum fraction of measurements to wait before running 
     * calculations.
     */
    public void setMaxReceived(double maxReceived) {
        this.maxReceived = maxReceived;
    }

    /**
     * Timer that cleans up this algorithm. Removes devices not producing
     * measurements after a specified time.
     */
    private static class Cleaner extends TimerTask {

        /**
         * the outer class which the algorithm is built from
         */
        private final NLRAlgorithm outer;

        /**
         * Create an instance of this class, from within an instance of
         * NLRAlgorithm.
         * 
         * @param algorithm
         *            the algorithm from which we will instantiate a cleaner
         */
        private Cleaner(NLRAlgorithm algorithm) {
            this.outer = algorithm;
        }

        /**
         * Run the cleaner method looking for old devices
         */
        public void run() {
            logger.debug("running cleaner task to flush old ids");
            synchronized (outer.ids) {
                Iterator iter = outer.ids.values().iterator();
                long t;
                while (iter.hasNext()) {
                    t = ((Long) iter.next()).longValue();
                    // Removing an id lowers n, which shrinks both the measurement cap and the
                    // trigger count. The next eventAction trims any excess, oldest first.
                    if (System.currentTimeMillis() > t + TIMEOUT) {
                        logger
                                .debug("A device timed out, removing from list.");
                        iter.remove();
                    }
                }
            }
        }
    }
}
