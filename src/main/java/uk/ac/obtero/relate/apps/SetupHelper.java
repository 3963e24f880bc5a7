package uk.ac.obtero.relate.apps;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jmdns.JmDNS;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.DeviceException;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.core.MeasurementManager;
import uk.ac.obtero.relate.core.SerialConnector;
import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.events.MeasurementEvent;
import uk.ac.obtero.relate.ip.FileTransferService;
import uk.ac.obtero.relate.ip.HostInfoManager;
import uk.ac.obtero.relate.ip.MDNSDiscovery;
import uk.ac.obtero.relate.model.Model;
import uk.ac.obtero.relate.model.NLRAlgorithm;
import uk.ac.obtero.relate.regions.RegionManager;

/**
 * This class manages all global resources, creating each of them lazily on
 * first request.
 * 
 */
public class SetupHelper {
    /** Shared logging object */
    private static Logger logger = Logger.getLogger(SetupHelper.class);
    
    /** Configuration of the overall system */
    private Configuration configuration;
    /** Instance of SerialConnector */
    private SerialConnector serialConnector;
    /** Instance of EventDispatcher */
    private EventDispatcher eventDispatcher;
    /** Instance of MeasurementManager */
    private MeasurementManager measurementManager;
    /** Instance of NLRAlgorithm */
    private NLRAlgorithm nlrAlgorithm;
    /** Instance of HostInfoManager */
    private HostInfoManager hostInfoManager;
    /** Instance of MDNSDiscovery */
    private MDNSDiscovery mDNSDiscovery;
    /** Instance of Model */
    private Model model;
    /** Instance of FileTransferService */
    private FileTransferService fileTransferService;
    /** Instance of RegionManager */
    private RegionManager regionManager;
    /** Group of JmDNS instances */
    private Collection jmdns;
    
    /**
     * Constructs a new SetupHelper instance, with the specified
     * configuration. Default values are assigned for all other variables.
     * 
     * @param config
     *        The Configuration object for the overall system
     */
    public SetupHelper(Configuration config) {
        // The JmDNS list starts empty rather than null, so stop() can always walk it even if
        // getRegionManager() was never called.
        configuration = config;
        serialConnector = null;
        eventDispatcher = null;
        measurementManager = null;
        nlrAlgorithm = null;
        hostInfoManager = null;
        mDNSDiscovery = null;
        model = null;
        fileTransferService = null;
        jmdns = new LinkedList();
    }
    
    /**
     * Constructs a new SetupHelper instance, with a null configuration.
     */
    public SetupHelper() {
        this(null);
    }
    
    /**
     * Returns the EventDispatcher instance, constructing a new one if one has
     * not been previously created.
     * 
     * @return Overall EventDispatcher instance
     */
    public EventDispatcher getEventDispatcher() {
        // The serial connector must exist before the dispatcher is created, because the
        // dispatcher's queue is registered with it below.
        getSerialConnector();
        if (eventDispatcher == null) {
            this.eventDispatcher = EventDispatcher.getDispatcher();
            // The queue is registered only once, when the dispatcher is first created, so serial
            // events reach it exactly once.
            this.serialConnector.registerEventQueue(eventDispatcher
                    .getEventQueue());
        }
        return this.eventDispatcher;
    }
    
    /**
     * Returns the HostInfoManager instance for this global object, constructing
     * a new one if one has not been previously created.
     * 
     * @return The HostInfoManager instance
     */
    public HostInfoManager getHostInfoManager() {
        // This builds the serial connector and dispatcher first, so eventDispatcher is set before
        // the listener is added.
        getEventDispatcher();
        if (hostInfoManager == null) {
            hostInfoManager = HostInfoManager.getHostInfoManager();
            // HostInfoManager receives only DeviceInformationEvent from the dispatcher.
            eventDispatcher.addEventListener(DeviceInformationEvent.class,
                    hostInfoManager);
        }
        return this.hostInfoManager;
    }
    
    /**
     * Returns the MDNSDiscovery instance for this global object, constructing a
     * new one if one has not been previously created.
     * 
     * @return The MDNSDiscovery instance
     */
    public MDNSDiscovery getMDNSDiscovery() {
        // If creation throws IOException, the field stays null. This call returns null and the
        // next call tries again.
        if (mDNSDiscovery == null) {
            try {
                mDNSDiscovery = MDNSDiscovery.getMDNSDiscovery();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.mDNSDiscovery;
    }
    
    /**
     * Returns the FileTransferService instance for this global object,
     * constructing a new one if one has not been previously created.
     * 
     * @return The FileTransferService instance
     */
    public FileTransferService getFileTransferService() {
        // Created once from the configured address; later changes to the configuration are not
        // picked up.
        if (fileTransferService == null) {
            fileTransferService = FileTransferService.getFileTransferService(configuration
                    .getInetAddress());
        }
        return fileTransferService;
    }
    
    /**
     * Returns the MeasurementManager instance for this global object,
     * constructing a new one if one has not been previously created.
     * 
     * @return The MeasurementManager instance
     */
    public MeasurementManager getMeasurementManager() {
        // The dispatcher has to exist before the manager can subscribe to MeasurementEvent.
        getEventDispatcher();
        if (measurementManager == null) {
            measurementManager = new MeasurementManager(configuration);
            eventDispatcher.addEventListener(MeasurementEvent.class,
                    measurementManager);
        }
        return measurementManager;
    }
    
    /**
     * Returns the Model instance for this global object, constructing a new one
     * if one has not been previously created.
     * 
     * @return The Model instance
     */
    public Model getModel() {
        /* since the model uses a lot of other stuff, first initialise them */
        getNlrAlgorithm();
        // The model is wired only to services that already exist. HostInfoManager or MDNSDiscovery
        // created after this point are never attached to it.
        if (model == null) {
            model = new Model();
            nlrAlgorithm.addListener(model);
            if (hostInfoManager != null) {
                hostInfoManager.addListener(model);
            }
            if (mDNSDiscovery != null) {
                mDNSDiscovery.addListener(model);
            }
        }
        return model;
    }
    
    /**
     * Returns the NLRAlgorithm instance for this global object, constructing a
     * new one if one has not been previously created.
     * 
     * @return The NLRAlgorithm instance
     */
    public NLRAlgorithm getNlrAlgorithm() {
        // This builds the whole chain: serial connector, dispatcher, measurement manager, then the
        // algorithm that listens to it.
        getMeasurementManager();
        if (nlrAlgorithm == null) {
            nlrAlgorithm = new NLRAlgorithm(configuration);
            measurementManager.addMeasurementListener(nlrAlgorithm);
        }
        return nlrAlgorithm;
    }
    
    /**
     * Returns the SerialConnector instance for this global object, constructing
     * a new one if one has not been previously created.
     * 
     * @return The SerialConnector instance
     */
    public SerialConnector getSerialConnector() {
        // On DeviceException the field stays null and the device error is thrown on, so the next
        // call tries again.
        if (serialConnector == null) {
            try {
                serialConnector = SerialConnector
                        .getSerialConnector(configuration.getPort(),
                                configuration.getDeviceType());
            } catch (DeviceException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return serialConnector;
    }
    
    /**
     * Returns the RegionManager instance for this global object. If a
     * RegionManager instance has not been previously created, a new one will be
     * made. The RegionManager constructed will be configured to register
     * according to the parameters given.
     * 
     * @param withNetwork
     *        Whether this RegionManager instance should bind JmDNS to the
     *        non-loopback network addresses
     * @param withRelate
     *        Whether this RegionManager instance should hook up with the Relate
     *        model for ranging information
     * @return The RegionManager instance
     */
    public RegionManager getRegionManager(boolean withNetwork,
            boolean withRelate) {
        // The two flags take effect only on the first call. Later calls return the existing
        // instance whatever they pass.
        if (regionManager == null) {
            regionManager = new RegionManager();
            if (withNetwork) {
                try {
                    Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
                    while (ifaces.hasMoreElements()) {
                        NetworkInterface iface = (NetworkInterface) ifaces
                                .nextElement();
                        Enumeration addresses = iface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = (InetAddress) addresses
                                    .nextElement();
                            // One JmDNS instance is created per non-loopback address on every
                            // interface, whatever the address family.
                            if (!address.isLoopbackAddress()) {
                                try {
                                    // An address whose JmDNS fails to start is skipped, so the
                                    // list holds only instances that did start.
                                    jmdns.add(new JmDNS(address));
                                } catch (IOException e) {
                                    logger.warn("couldn't start jmdns on address "
                                            + address);
                                }
                                logger.debug("binding jmdns to " + address);
                            }
                        }
                    }
                    // The region manager is given this same list, which stop() later closes. If
                    // listing the interfaces fails, setMDNS is never called.
                    regionManager.setMDNS(jmdns);
                } catch (SocketException e) {
                    logger
                            .warn("couldn't get network interfaces, network may not be configured");
                }
            }
            // getModel() builds the full chain first, so model is non-null when the listener is
            // added.
            if (withRelate) {
                /*
                 * if we're getting distances to other nodes, create the model,
                 * and add the region manager as a listener
                 */
                getModel();
                model.addModelEventListener(regionManager);
            }
        }
        return regionManager;
    }
    
    /**
     * Returns a Collection of the JmDNS instances encapsulated by the
     * RegionManager instance that was initialised by this global object's own
     * getRegionManager() method.
     * 
     * @return The Collection of JmDNS instances, or null if there is no
     *         RegionManager yet
     */
    public Collection getJmDNS() {
        // This local shadows the field. The result is the region manager's collection, not this
        // helper's own list.
        Collection jmdns;
        if (regionManager != null) {
            jmdns = regionManager.getMDNS();
        } else {
            jmdns = null;
        }
        return jmdns;
    }
    
    /**
     * Ends all processing for this global object, and frees all associated
     * resources.
     */
    public void stop() {
        // Only components that were created are stopped. The host info manager, model, file
        // transfer service and region manager are not closed here.
        if (serialConnector != null) {
            serialConnector.stop();
        }
        if (eventDispatcher != null) {
            eventDispatcher.close();
        }
        if (measurementManager != null) {
            measurementManager.close();
        }
        if (nlrAlgorithm != null) {
            nlrAlgorithm.close();
        }
        if (mDNSDiscovery != null) {
            mDNSDiscovery.close();
        }
        // Every JmDNS instance this helper created is closed here, even if the region manager
        // never received them.
        if (jmdns != null) {
            Iterator iter = jmdns.iterator();
            while (iter.hasNext()) {
                JmDNS jmdnsInstance = (JmDNS) iter.next();
                jmdnsInstance.close();
            }
        }
    }
    
    /**
     * Returns the Relate ID of the node to which this global object is
     * currently connected to (from the serial port).
     * 
     * @return The Relate ID of this node
     */
    public int getLocalId() {
        // The connector is created first if needed, so the ID can be read without an earlier setup
        // call.
        getSerialConnector();
        return serialConnector.getLocalRelateId();
    }
}
