package uk.ac.obtero.relate.apps;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.auth.ProgressEventHandler;
import uk.ac.obtero.relate.auth.SecureCommunication;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.MeasurementManager;

import uk.ac.obtero.relate.filter.FilterInvalid;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.filter.FilterTransducerNo;
import uk.ac.obtero.relate.filter.KalmanFilter;
import uk.ac.obtero.relate.gui.swing.widget.RelateIcon;
import uk.ac.obtero.relate.gui.swing.widget.RelateMenuItem;
import uk.ac.obtero.relate.gui.swing.widget.ScalingGrid;
import uk.ac.obtero.relate.ip.HostInfoManager;
import uk.ac.obtero.relate.ip.Service;
import uk.ac.obtero.relate.model.Model;
import uk.ac.obtero.relate.model.ModelListener;

/**
 * Shows the local device at the grid's zero point and every remote device at its relative
 * position, and acts as the progress handler for secure authentication.
 */
public class RelateGridDemo extends JPanel implements ActionListener,
        ComponentListener, ProgressEventHandler {
    private static final long serialVersionUID = 1L;

    protected static final String SEC_CON = "sec_con";

    public static final String SEC_CON_SUCCESSFUL = "sec_con_suc";

    // menu text static
    private static final String SEC_CON_TEXT = "Get Secure Connection...";

    /** Logging instance. */
    protected static Logger logger = Logger.getLogger(RelateGridDemo.class);

    protected Configuration relateConfig;

    protected Hashtable relDevices;

    // list os devices which have successfully been authenticated
    protected LinkedList authDevices;

    protected HostInfoManager hostManager;

    private RelateIcon local;

    private ScalingGrid grid;

    private Service[] services;

    private boolean searchForAuthPlugin;

    private boolean freezeDuringAuthentication;

    private Runnable sleepALittleWhile;

    private boolean isAdmin;

    protected SecureCommunication auth = null;

    protected void setIsAdmin(boolean isa) {
        isAdmin = isa;
    }

    public RelateGridDemo(boolean searchForAuthPlugin, Configuration rConfig,
            HostInfoManager hm, Model model) {
        this(searchForAuthPlugin, true, rConfig, hm, model);
    }

    public RelateGridDemo(boolean searchForAuthPlugin, boolean isAdmin,
            Configuration rConfig, HostInfoManager hm, Model model) {
        super(new BorderLayout());
        this.searchForAuthPlugin = searchForAuthPlugin;
        relDevices = new Hashtable();
        authDevices = new LinkedList();

        // Create the panel displaying the grid.
        boolean oqo = false;
        // Configuration type 6 builds the grid with oqo set; PopupListener checks the same value.
        if (rConfig != null && rConfig.getType() == Configuration.TYPE_OQO) {
            oqo = true;
        }
        grid = new ScalingGrid(oqo);

        freezeDuringAuthentication = false;
        sleepALittleWhile = new SleepALittleWhile(10);
        this.isAdmin = isAdmin;

        add(grid, BorderLayout.CENTER);

        // With no configuration, the dialog supplies one and initRelate creates the helper and
        // model. Otherwise hm and model come from the caller and model must not be null.
        if (rConfig == null) {
            relateConfig = configureDialog(Configuration.getDevicePorts(),
                    Configuration.SIDE_NAMES, Configuration.TYPES);

            // The device type is set to 1 whatever the dialog returned.
            relateConfig.setDeviceType(Configuration.DEVICE_TYPE_DONGLE);

            initRelate();
        } else {
            relateConfig = rConfig;
            hostManager = hm;

            // setup ModelListener
            model.addModelEventListener(new handleModelEvents());

        }

        // we now have all prerequisites to set up the local device
        local = new RelateIcon(this.relateConfig.getUserName(),
                this.relateConfig.getDeviceId());

        grid.addDevicesToGrid(local);
        grid.addChangeListener(new handleGridChange());
        int relGridWith = grid.getGridtWithdFor(grid.getZeroPoint());
        local.setScale(relGridWith);
        local.setLocation(grid.getZeroPoint());
        local.setSize(local.getPreferredSize());
        // The local device is the origin of the relative coordinate system.
        local.setRelativeCoordinates(0, 0);
        local.setIsLocal(true);

        // add listener that takes care for updating the grid panel
        addComponentListener(this);

    }

    public RelateGridDemo(boolean searchForAuthPlugin) {
        // This goes through the four-argument constructor, so isAdmin is true and the
        // configuration comes from the dialog.
        this(searchForAuthPlugin, null, null, null);
    }

    /**
     * Constructs the GridPanel with no config provided. The configuration is
     * asked for in a dialog and the Relate device is initialised here.
     */
    public RelateGridDemo() {
        this(true);
    }

    /**
     * Initiates the attached Relate device and the connection to the relate dae
     * mon.
     */
    private void initRelate() {
        SetupHelper helper = new SetupHelper(relateConfig);
        // apply Host Info for broadcasting device
        // with broadcasted host info, remote devices will discover
        // local devices as well as location information (x and y coordinates)
        helper.getSerialConnector().setHostInfo(relateConfig.getHostInfo());
        hostManager = helper.getHostInfoManager();

        // apply filters
        FilterList filters = new FilterList();
        // first filter invalid readings
        filters.addFilter(new FilterInvalid());
        // filter specified number of transducer values
        filters.addFilter(new FilterTransducerNo(2));
        // apply kalman filter to all readings
        filters.addFilter(new KalmanFilter());
        // if time to near, filter the invalid readings
        // caused by the kalman filter
        filters.addFilter(new FilterInvalid());
        helper.getMeasurementManager().setFilterList(filters);

        // setup ModelListener
        helper.getModel().addModelEventListener(new handleModelEvents());

        // The secure server needs the measurement manager, so it is started only after the filters
        // and listener are in place.
        if (searchForAuthPlugin) {
            setupSecure(helper.getMeasurementManager());
        }
    }

    private void setupSecure(MeasurementManager mm) {
        // if Plugin for authentication (secure) is available, set up the
        // necessary authentication objects
        if (SecureCommunication.isAvailable()) {
            logger
                    .info("Authentication plugin found, "
                            + "enabling secure authentication code");

            // If any of these reflective failures occurs, auth stays null and secure features stay
            // off; nothing is logged.
            try {
                auth = new SecureCommunication(relateConfig.getDevicePortName(),
                        mm, this, false);
                auth.startServer();
            } catch (InvocationTargetException e) {
                auth = null;
            } catch (InstantiationException e) {
                auth = null;
            } catch (IllegalAccessException e) {
                auth = null;
            } catch (NoSuchMethodException e) {
                auth = null;
            }
        } else {
            logger
                    .info("Authentication plugin not found, "
                            + "disabling secure authentication code");
        }
    }

    public void setLocalProgressBar(int cur, int max) {
        // local is always set by the end of the constructor, so the error box can only appear for
        // calls made while it is still running.
        if (local != null) {
            local.setProgressBar(cur, max);
            repaint();
            logger.debug("repaint the progressbar with cur=" + cur
                    + " and max=" + max);
        } else {
            showErrorMessageBox(
                    "The icon for the local device is null,\n Very Strange!",
                    "Manipulate the Local " + "Progressbar");
        }
    }

    /**
     * local must already be set; there is no null check here, unlike setLocalProgressBar.
     */
    public void setLocalAuthSuccess(boolean b) {
        local.setIsAuthenticated(b);
        local.repaint();
    }

    /**
     * Passing true freezes at once, but passing false does not unfreeze at once: it starts a
     * thread that clears the freeze after the SleepALittleWhile delay of 10 seconds. Only when
     * that runnable is null is false stored directly.
     */
    public void setPaintingToFreeze(boolean b) {
        if (!b && (sleepALittleWhile != null)) {
            logger.debug("start therad");
            Thread t = new Thread(sleepALittleWhile);
            t.start();
        } else {
            freezeDuringAuthentication = b;
        }
    }

    /**
     * Update all Relate devices' position - add, update and remove if
     * necessary.
     * 
     * @param s
     */
    private void updatePostion(Service[] s) {
        for (int i = 0; (s != null) && (i < s.length); i++) {
            updateRelateUI(s[i]);
        }

        // update local device as well
        if (local != null) {
            int relGridWith = grid.getGridtWithdFor(grid.getZeroPoint());
            local.setScale(relGridWith);
            local.setLocation(grid.getZeroPoint());
        }

        // Removal runs after the add and update pass, so an id present in s is never removed in
        // the same call.
        removeDisappearedDevices(s);

        repaint();
    }

    private void removeDisappearedDevices(Service[] services) {
        // A null array removes nothing, while an empty array removes every remote icon because no
        // id matches.
        if (services == null) {
            // nothing can be removed
            return;
        }

        Set ids = relDevices.keySet();

        // we'll remove all elements after we iterated through in order to
        // prevent ConcurrentModificationException
        LinkedList idsToRemove = new LinkedList();

        // iterate over all already existing icons. if they do not appear in the
        // list of service ids, we'll remove them
        synchronized (relDevices) {
            // The keySet is a live view of the Hashtable, so the scan holds the table's own
            // monitor.
            for (Iterator iter = ids.iterator(); iter.hasNext();) {
                Integer id = (Integer) iter.next();

                // Every known id is scanned against every service, so the cost is icons times
                // services per update.
                if (isToRemove(id.intValue(), services)) {

                    RelateIcon ri = (RelateIcon) relDevices.get(id);

                    // removing relate-icon from swing tree
                    ri.getParent().remove(ri);

                    // this devices will be removed from hashtable
                    idsToRemove.add(id);

                    // repaint tree
                    repaint();
                }
            }
        }

        // remove all elements that have been marked to be removed
        synchronized (idsToRemove) {
            for (Iterator iter = idsToRemove.iterator(); iter.hasNext();) {
                Integer id = (Integer) iter.next();
                relDevices.remove(id);
            }
        }
    }

    private boolean isToRemove(int id, Service[] services) {
        // Callers pass a non-null array here, because removeDisappearedDevices returns early on
        // null.
        synchronized (services) {
            for (int i = 0; ((services != null) && (i < services.length)); i++) {
                if (services[i].getDeviceId() == id) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Update grid panel for a given service containing updated information
     * about the relate device.
     * 
     * @param service
     */
    private void updateRelateUI(Service service) {
        // The local device is skipped because its icon is created in the constructor and always
        // kept at the grid's zero point.
        if (service.getDeviceId() == relateConfig.getDeviceId()) {
            // Only add devices that aren't local.
            return;
        }

        RelateIcon relateUI = getRelateUI(service.getDeviceId());

        // move the device to its new location inside the grid panel
        // coordinates are relative. absolute coordinates are needed in order to
        // calculate the correct location
        Point pos = new java.awt.Point(service.getCoordinate().getX(), service
                .getCoordinate().getY());
        Point rel = grid.getLocationForRelCoord(pos);

        int relGridWith = grid.getGridtWithdFor(rel);

        relateUI.setScale(relGridWith);
        relateUI.setLocation(rel, pos.x);

        relateUI.setRelativeCoordinates(pos.x, pos.y);
    }

    /**
     * Looks up a relate service for a given id and returns it.
     * 
     * @param id
     *            Relate id
     * @return associated Relate service
     */
    protected Service getServiveForId(int id) {
        // Returns null until the first model update has arrived, or when no service has that id.
        if (services == null) {
            return null;
        }

        synchronized (services) {
            for (int i = 0; i < services.length; i++) {
                if (services[i].getDeviceId() == id) {
                    return services[i];
                }
            }

            return null;
        }
    }

    private RelateIcon getRelateUI(int id) {
        Object obj = relDevices.get(new Integer(id));

        // Icons are created lazily on the first update that names a new id and are keyed by the
        // boxed id.
        if (obj == null) {
            // this is a new device - create the necessary RelateIcon object
            RelateIcon icon = createNewRelateIcon(id);
            relDevices.put(new Integer(id), icon);
            return icon;
        } else {
            RelateIcon icon = (RelateIcon) obj;
            // The authenticated flag is only ever switched on here, never cleared, for ids listed
            // in authDevices.
            if (authDevices.contains(new Integer(id))) {
                icon.setIsAuthenticated(true);
            }
            return icon;
        }
    }

    private RelateIcon createNewRelateIcon(int id) {

        RelateIcon icon = new RelateIcon(getHostnameFromId(id), id);
        // The popup is attached only when the icon is created, so a later setIsAdmin call affects
        // only icons created afterwards.
        if (isAdmin) {
            JPopupMenu pmenu = createPopupMenu(id);
            icon.addMouseListener(new PopupListener(this, pmenu));
        }

        icon.setSize(icon.getPreferredSize());
        grid.addDevicesToGrid(icon);

        if (authDevices.contains(new Integer(id))) {
            icon.setIsAuthenticated(true);
        }

        return icon;
    }

    private String getHostnameFromId(int id) {
        // hostManager must be set before the first remote device appears. An id with no known
        // configuration gets an empty name.
        Configuration c = hostManager.getConfigurationForId(id);

        if (c == null) {
            return "";
        } else {
            return c.getUserName();
        }
    }

    private class handleModelEvents implements ModelListener {
        public void updatedModel(Model model) {
            // While frozen, model updates are dropped and services keeps the last snapshot, so
            // grid and component events keep redrawing stale positions until the freeze is lifted.
            if (freezeDuringAuthentication == false) {
                services = model.getServices();
                updatePostion(services);
            }
        }
    }

    private class handleGridChange implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            updatePostion(services);
        }
    }

    // lifts the painting freeze after the given delay
    private class SleepALittleWhile implements Runnable {
        private int seconds;

        public SleepALittleWhile(int sec) {
            seconds = sec;
        }

        /**
         * sleep for further "sleep" before updating the clients
         */
        public void run() {
            try {
                // The delay is given in seconds: 10 becomes 10000 ms. If interrupted, the freeze
                // flag stays set.
                Thread.sleep(seconds * 1000);

                freezeDuringAuthentication = false;
                logger.debug("now, after " + (seconds * 1000)
                        + "seconds freeze " + "of authentication is over");
            } catch (InterruptedException e) {
                logger.error("Interruption Exception while waiting to "
                        + "defreeze gui: " + e.getMessage());
            }
        }

    }

    private Configuration configureDialog(String[] ports, String[] sides,
            String[] types) {
        JTextField username = new JTextField();
        JComboBox cport = new JComboBox(ports);
        JComboBox csides = new JComboBox(sides);
        JComboBox ctypes = new JComboBox(types);
        int option;

        option = JOptionPane.showOptionDialog(null, new Object[] { "User Name:",
                username, "Choose your port", cport,
                "On which side of your Device is the Dongle plugged into:",
                csides, " What type of Device:", ctypes },
                " Relate Dongle Configuration", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null);
        // Cancelling or closing the dialog ends the whole program.
        if ((option == JOptionPane.CLOSED_OPTION)
                || (option == JOptionPane.CANCEL_OPTION)) {
            System.exit(0);
        }

        // Get the new configuration.
        Configuration config = new Configuration(cport.getSelectedItem() + "");
        // Type and side are stored as combo indexes, so the order of TYPES and SIDE_NAMES fixes
        // the stored values.
        config.setType(ctypes.getSelectedIndex());
        config.setSide(csides.getSelectedIndex());
        config.setUserName(username.getText());

        return config;
    }

    private static class PopupListener extends MouseAdapter {
        private JPopupMenu menu;

        private final RelateGridDemo demo;

        public PopupListener(RelateGridDemo demo, JPopupMenu pmenu) {
            this.demo = demo;
            menu = pmenu;
        }

        public void mousePressed(MouseEvent e) {
            Point pt = e.getPoint();
            if (e.isPopupTrigger() && menu != null) {
                if (demo.relateConfig.getType() == Configuration.TYPE_OQO) {
                    Rectangle r = demo.getBounds();
                    pt.x = pt.x - r.width;
                    pt.x = demo.getHeight();
                }
                logger.debug("show where point is: " + pt.x);
                menu.show(e.getComponent(), pt.x, pt.y);
            }
        }
    }

    private JPopupMenu createPopupMenu(int relateId) {
        JPopupMenu pmenu = new JPopupMenu();

        RelateMenuItem mItem = new RelateMenuItem(SEC_CON_TEXT);
        mItem.setRelateId(relateId);
        mItem.addActionListener(this);
        // Clicks arrive in actionPerformed with command SEC_CON; the RelateMenuItem carries the
        // remote device id.
        mItem.setActionCommand(SEC_CON);
        pmenu.add(mItem);

        return pmenu;
    }

    public void actionPerformed(ActionEvent evt) {
        if (SEC_CON.equals(evt.getActionCommand())) {
            int remoteId = ((RelateMenuItem) evt.getSource()).getRelateId();
            Service service = getServiveForId(remoteId);
            if (service == null || service.getIp() == null) {
                logger.info("Could not look up address of device id " + remoteId
                        + ". Has the secure authentication code been enabled on the other host?");
                return;
            }
            String remoteAddress = service.getIp().getHostAddress();

            if (auth != null) {
                // stop painting and client updating while authenticating
                setPaintingToFreeze(true);
                boolean ret = auth.startAuthenticationWith(remoteAddress,
                        remoteId, 10);
                if (!ret) {
                    logger.error("Could not start the authentication with device id "
                            + remoteId + ", address " + remoteAddress);
                    freezeDuringAuthentication = false;
                }
            }
        }
    }

    public void showErrorMessageBox(String error, String type) {

        JOptionPane.showOptionDialog(null, new Object[] { error, " " }, type,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null,
                null, null);
    }

    public int showInfoMessageBox(String info, String type) {

        return JOptionPane.showOptionDialog(null, new Object[] { info, " " },
                type, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, null, null);
    }

    public int showYesNoMessageBox(String info, String type) {

        return JOptionPane.showOptionDialog(null, new Object[] { info, " " },
                type, JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, null, null);
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event dispatch thread.
     */
    private static void createAndShowGUI() {
        JFrame frame = new JFrame("Grid Scale Panel");

        // Let the window be closed by clicking on the close box.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // A ready-made configuration, host manager and model are passed in, so the constructor
        // skips the dialog and initRelate.
        Configuration relateConfig = new Configuration();
        // start relate module
        SetupHelper helper = new SetupHelper(relateConfig);
        // apply Host Info for broadcasting device
        // with broadcasted host info, remote devices will discover
        // local devices as well as location information (x and y coordinates)
        helper.getSerialConnector().setHostInfo(relateConfig.getHostInfo());
        HostInfoManager hostManager = helper.getHostInfoManager();
        // apply filters
        FilterList filters = new FilterList();
        // first filter invalid readings
        filters.addFilter(new FilterInvalid());
        // filter specified number of transducer values
        filters.addFilter(new FilterTransducerNo(2));
        // apply kalman filter to all readings
        filters.addFilter(new KalmanFilter());
        // if time to near, filter the invalid readings
        // caused by the kalman filter
        filters.addFilter(new FilterInvalid());
        helper.getMeasurementManager().setFilterList(filters);

        // Create and set up the content pane.
        RelateGridDemo pane = new RelateGridDemo(true, relateConfig, hostManager,
                helper.getModel());
        // the constructor skipped initRelate, which sets up the secure server
        pane.setupSecure(helper.getMeasurementManager());
        frame.setLayout(new BorderLayout());
        frame.getContentPane().add(pane, BorderLayout.CENTER);
        frame.setSize(400, 500);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Schedule a job for the event dispatch thread:
        // creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent arg0) {
        // All four component events trigger a full relayout, because icon locations are derived
        // from the panel's current size.
        updatePostion(services);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent arg0) {
        updatePostion(services);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent arg0) {
        updatePostion(services);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent arg0) {
        updatePostion(services);
    }

    public void success(String serialPort, String remoteHost, int remoteRelateId,
            byte numRounds, byte[] sharedSecret, Socket toRemote) {
        logger.debug("Authentication with device ID " + remoteRelateId
                + ", address " + remoteHost + " with " + numRounds
                + " rounds via device at port " + serialPort
                + " succeeded.");

        authDevices.add(new Integer(remoteRelateId));

        // enable painting and client updating - authentication is over!
        freezeDuringAuthentication = false;
    }

    public void failure(String serialPort, String remoteHost, int remoteRelateId,
            Exception e, String msg) {
        logger.warn("Authentication with device ID " + remoteRelateId
                + ", address " + remoteHost + " via device at port "
                + serialPort + " failed: '" + msg + "', " + e);
        // enable painting and client updating - authentication is over!
        setPaintingToFreeze(false);
        RelateGridDemo.this.showErrorMessageBox(msg, "Authentication Error");
    }

    public void progress(String serialPort, String remoteHost, int remoteRelateId,
            int cur, int max, String msg) {

        // Progress for an id with no icon yet is only logged.
        Object obj = relDevices.get(new Integer(remoteRelateId));

        if (obj != null) {
            RelateIcon icon = (RelateIcon) obj;
            icon.setProgressBar(cur, max);
        }

        logger.debug(" Authentication with device ID " + remoteRelateId
                + ", address " + remoteHost + " via device at port "
                + serialPort + " progress: " + cur + " out of " + max + ": "
                + msg);
    }
}
