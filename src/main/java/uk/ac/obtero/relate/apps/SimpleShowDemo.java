/*
 * Shows a window in which the local device sits at the centre of a dashed grid, with each remote
 * device placed from the relative coordinates its service reports. Model updates store the new
 * service array and queue a redraw. Painting then matches the kept DeviceUI widgets against those
 * services, moving, removing or creating widgets as needed. Each remote widget's pop-up menu opens
 * history dialogs, shows or exports a vCard, sends a file, and can start a secure connection.
 * Received files are offered for saving, and main builds the configuration, helpers and filter
 * chain before running the SWT event loop.
 */
package uk.ac.obtero.relate.apps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

import uk.ac.obtero.relate.apps.helper.RelateImageLoader;
import uk.ac.obtero.relate.auth.ProgressEventHandler;
import uk.ac.obtero.relate.auth.SecureCommunication;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.core.MeasurementManager;
import uk.ac.obtero.relate.filter.FilterInvalid;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.filter.FilterTransducerNo;
import uk.ac.obtero.relate.filter.KalmanFilter;
import uk.ac.obtero.relate.gui.widgets.AngleStatDialog;
import uk.ac.obtero.relate.gui.widgets.ConfigurationDialog;
import uk.ac.obtero.relate.gui.widgets.DeviceUI;
import uk.ac.obtero.relate.gui.widgets.MeasurementStatDialog;
import uk.ac.obtero.relate.gui.widgets.ServiceComposite;
import uk.ac.obtero.relate.ip.FileTransferEvent;
import uk.ac.obtero.relate.ip.FileTransferListener;
import uk.ac.obtero.relate.ip.FileTransferService;
import uk.ac.obtero.relate.ip.HTTPSocket;
import uk.ac.obtero.relate.ip.MDNSDiscovery;
import uk.ac.obtero.relate.ip.Service;
import uk.ac.obtero.relate.ip.VCard;
import uk.ac.obtero.relate.ip.VCardManager;
import uk.ac.obtero.relate.model.Model;
import uk.ac.obtero.relate.model.ModelListener;
import uk.ac.obtero.relate.model.RelativeCoordinate;

public class SimpleShowDemo implements ModelListener , ProgressEventHandler{

	private static Logger logger = Logger.getLogger(SimpleShowDemo.class);	
	private static String DISTANCE_ITEM = "Distance history";
	private static String ANGLE_ITEM = "Angle history";
	// pop ups
	private static String SEC_ITEM = "Secure connection";
	private static String SEND_FILE_ITEM = "Send File";
	
	/**
	 * Upper bound of the scale slider, read once when the class loads; Windows CE gets the smaller
	 * range.
	 */
	public static int MAX_VALUE = (System.getProperty("os.name").startsWith("Windows CE"))? 5:17;
	
	private MeasurementManager mm = null;
	
	protected Shell shell;
	private Service[] services;	
	private DeviceUI localDevice;
	private Canvas area;
	/**
	 * Recomputed as half the canvas width and height in the constructor and on every resize; all
	 * device positions and grid lines are offset from it.
	 */
	private Point zero; // center of the grid
	private Runnable runnable;
	/**
	 * Divisor for raw service coordinates before scaling; paintRemoteDevice uses integer division,
	 * so a coordinate of 257 becomes 25.
	 */
	private int unit = 10;
	/**
	 * Pixels per coordinate step after division by unit, kept equal to the slider selection; grid
	 * lines are scale*10 pixels apart, so the start value 3 gives 30 px.
	 */
	private int scale = 3;
	DeviceUI[] remoteDevices;
	/**
	 * Kept across repaints so each remote device keeps the same widget and its state; paintControl
	 * removes and disposes entries whose service has gone.
	 */
	private LinkedList oldDeviceUI; //important because of state
	private Configuration config;
	private Color gridColor;
	
	// for receiving files
	protected Display display;
	private FileTransferListener sendFileListener;

	// authentication
	private SecureCommunication auth = null;
	private boolean isPocketPC = false;
	/**
	 * When true, the secure connection menu item is added even if auth stayed null.
	 */
	private boolean forceDisplayAuthEntry;
	
	private boolean firstTime = true; // used to show the about item only by the first start up

	/**
	 * Set only by updatedModel; HandleSendFile reads it to find the destination's service.
	 */
	private Model model;
	
	/**
	 * Constructor
	 */
	public SimpleShowDemo(){
		
	}
	

	/**
	 * this constructor sets up the VCard manager and the display
	 * without the file transfer service
	 * 
	 * @param shell
	 * @param config
	 * @param mm
	 * @param model
	 * @param searchForAuthPlugin
	 * @param forceDisplayAuthEntry show the secure connection entry even without an authentication plugin
	 */
	public SimpleShowDemo(Shell shell, Configuration config, MeasurementManager mm, Model model, boolean searchForAuthPlugin, boolean forceDisplayAuthEntry){		
		// Passes false for filetransfer, so no listener for incoming files is registered.
		this(shell, config, mm, model, searchForAuthPlugin, forceDisplayAuthEntry, false);
	}
	
	
	/**
	 * constructor with optional file receive service
	 * @param shell
	 * @param config
	 * @param mm
	 * @param model
	 * @param searchForAuthPlugin
	 * @param forceDisplayAuthEntry
	 * @param filetransfer
	 */
	public SimpleShowDemo(Shell shell, Configuration config, MeasurementManager mm, Model model, boolean searchForAuthPlugin, boolean forceDisplayAuthEntry, boolean filetransfer){
		if(System.getProperty("os.name").startsWith("Windows CE")){
			isPocketPC = true;			
		}
				
		// The returned loader is not kept; the call is made with the device type before any
		// DeviceUI is built.
		RelateImageLoader.getRelateImageLoader(config.getDeviceType());
		
		// VCard
		EventDispatcher dispatcher = EventDispatcher.getDispatcher();

			
		// create VCardManager
		VCard card = new VCard();
		card.setIP(config.getInetAddress());
		card.setId(config.getDeviceId());
		
		// The three-argument call registers the local card; the result is discarded, and later
		// code reaches the manager through the no-argument getInstance().
		VCardManager.getInstance(dispatcher, config.getInetAddress(), card);
		
		this.shell = shell;
		this.config = config;
		this.mm = mm;
		this.forceDisplayAuthEntry = forceDisplayAuthEntry;
		
		
		// From here on, model changes reach updatedModel, which stores the services and queues a
		// redraw.
		model.addModelEventListener(this);
		
		display = shell.getDisplay();
		
		mm.setKeepHistory(true);
		
		// On the pocket PC history is switched off again and its size is set to 3, overriding the
		// line above.
		if(isPocketPC){
			mm.setKeepHistory(false);	
			mm.setHistorySize(3);
		}
		
		// One Redraw instance is queued for every model update.
		runnable = new Redraw();

		// With NO_REDRAW_RESIZE the canvas is not repainted on its own when resized; controlResize
		// sets the new bounds and calls update.
		this.area = new Canvas(shell, SWT.NO_REDRAW_RESIZE);

		area.addPaintListener(new PaintListener() { // inner class
			public void paintControl(PaintEvent ev) {
				SimpleShowDemo.this.paintControl(ev);
			}
		});
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent ev) {
				controlResize(ev);
			}

		});
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent ev) {
				SimpleShowDemo.this.widgetDisposed(ev);
			}
			
		});
		
		// Only when requested does the shared transfer service for the local address pass incoming
		// files to HandleReceivedFile.
		if(filetransfer){
			logger.debug("file receive service is set up");
			FileTransferService ftservice = FileTransferService.getFileTransferService(config.getInetAddress());
			ftservice.addFileReceivedListener(new HandleReceivedFile());
		}

		// A single instance serves every remote widget and every Send File item.
		sendFileListener = new HandleSendFile();
			
		


		// A freshly created canvas has zero size, so zero starts at (0,0) until controlResize
		// runs.
		int zeroX = area.getBounds().width/2;
		int zeroY = area.getBounds().height/2;
		zero = new Point(zeroX,zeroY);

		localDevice = new DeviceUI(area, SWT.NONE, config.getLocalDeviceId(), config.getType());

		// Released in widgetDisposed when the shell is disposed.
		gridColor = new Color(null, 164, 175, 196);
		oldDeviceUI = new LinkedList();


		

		
		// Registers the local id with mDNS so peers can resolve this host's address from the id,
		// as the security item below does for remote ids.
		if(!isPocketPC){
			try {
				MDNSDiscovery.getMDNSDiscovery().registerLocalDeviceId((byte)config.getLocalDeviceId());
			} catch (IOException e1) {
				logger.error("Could not register local device ID in multicast DNS, incoming authentication will probably be broken");
			}
		}
		
		// Each reflective failure leaves auth null, so no server runs and the security item
		// appears only when forceDisplayAuthEntry is set.
		if(!isPocketPC && searchForAuthPlugin) {
			if (SecureCommunication.isAvailable()) {
				logger.info("Authentication plugin found, enabling secure authentication code");
				try {
					// autologin = false
					auth = new SecureCommunication(config.getDevicePortName(), mm, this,false);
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
				logger.info("Authentication plugin not found, disabling secure authentication code");
			}
		}	
		
		
		// Created last, at the top-left corner of the canvas.
		setScaleSlider(area);
	} // const

	public void open(){
		shell.open();
	}

	/**
	 * The range runs from 1 to MAX_VALUE with a thumb of 2; because an SWT slider's largest
	 * selection is maximum minus thumb, the desktop scale tops out at 15 and the Windows CE scale
	 * at 3.
	 */
	private void setScaleSlider(Composite composite) {
		Slider slider = new Slider(composite, SWT.VERTICAL);
		// With SWT.DEFAULT the slider takes its preferred size.
		Point p = slider.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		slider.setBounds(0, 0, p.x, p.y);
		slider.setThumb(2);
		slider.setMaximum(MAX_VALUE);
		slider.setMinimum(1);
		slider.setSelection(3);
		slider.setIncrement(1);
		// The new selection becomes scale. It is pushed to the local widget and, through setScale,
		// to every kept remote widget, and the canvas is asked to repaint.
		slider.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Slider scaleSlider = (Slider) event.widget;
				scale = scaleSlider.getSelection();
				area.redraw();				

				localDevice.setScale(scale);

				setScale();

			} // handle Event

		});

	}
	

	private void widgetDisposed(DisposeEvent ev){
		gridColor.dispose();
	}
	/**
	 * The canvas fills the shell's client area, the centre is recomputed, and the current scale is
	 * reapplied; update then paints any pending damage at once.
	 */
	final void controlResize(ControlEvent ev) {

		logger.warn("resize");		
		Rectangle r = shell.getClientArea();
		area.setBounds(r);
		area.setSize(r.width, r.height);
		
		int zeroX = area.getBounds().width/2;
		int zeroY = area.getBounds().height/2;
		zero = new Point(zeroX,zeroY);
		localDevice.setScale(scale);

		setScale();
		area.update();

	}
	/**
	 * Only widgets already in oldDeviceUI are updated here; new ones receive the scale in
	 * createNewDeviceUI.
	 */
	private void setScale(){
		Iterator iter = oldDeviceUI.iterator();
		while(iter.hasNext()){
			DeviceUI item = (DeviceUI)iter.next();
			item.setScale(scale);
		} // iter
	}
	/**
	 * The grid is always drawn, and the rest waits until a model update has supplied services.
	 * Each kept widget is searched for among the services: a match is repositioned and its index
	 * marked updated, while a widget with no match is removed and disposed. An index holding the
	 * local id stays false. New widgets are then built from the indexes still marked false.
	 */
	private void paintControl(PaintEvent e) {

		localDevice.setPosition(zero, zero);// this device always at zero
		paintGrid(e.gc);



		if(services==null){
			return;
		}

		Iterator iter = oldDeviceUI.iterator();
		
		boolean[] updated = new boolean[services.length];

		while(iter.hasNext()){
			DeviceUI old = (DeviceUI)iter.next();
			boolean found=false;
			for(int i=0;i< services.length; i ++){

				if(services[i].getDeviceId() == config.getLocalDeviceId() ){
					localDevice.setPosition(zero, zero);
					
					
					// The local device's vCard items are added only once, the first time this loop
					// meets the local service while checking a kept widget.
					if(firstTime){
						createAboutItem(config.getLocalDeviceId(), localDevice.getPopUp(), true);
						firstTime = false;
					}
					updated[i] = false;
				}else if(services[i].getDeviceId() == old.getID()){
					paintRemoteDevice(old, services[i]);
					found =true;
					updated[i] = true;
					// Stops at the first service with this id, so a duplicate id later in the
					// array is not marked updated.
					break;
				}
			}
			if(!found){
				iter.remove();
				old.dispose();
			}
		}

		// Creation runs only when the kept widget count differs from the service count minus one.
		// For example, two kept widgets and three services skip this block.
		if( oldDeviceUI.size() != services.length -1 ) {// total services, -1 => active device


			for(int i=0; i< updated.length; i++){
				if(updated[i] == false){

					// A known remote configuration gives the type and side. Otherwise they come
					// from the device's vCard, or default to TYPE_NONE and BACK when no card is
					// known.
					Configuration c = services[i].getConfiguration();
					DeviceUI newOne;
					if(c != null) {					
						newOne = createNewDeviceUI(services[i].getDeviceId(), c.getType(), c.getSideInfo());	
                        newOne.setSide(c.getSideInfo());
					} else {
						VCardManager vcm = VCardManager.getInstance();
						VCard card = vcm.getVCardFrom(services[i].getDeviceId());
						int type = Configuration.TYPE_NONE;
						int side = Configuration.BACK;
						if(card != null) {
							type = card.getType();
							side = card.getSide();
						}
						newOne = createNewDeviceUI(services[i].getDeviceId(), type, side);
					} // else

					newOne.setName(services[i].getHostname());
					
					paintRemoteDevice(newOne, services[i]);

					// Added after painting so the next repaint finds it among the kept widgets.
					oldDeviceUI.add(newOne);
				} // if
			}
		} // if

	}

	/**
	 * Lines are drawn outward from the centre in all four directions, scale*10 pixels apart and
	 * bounded by the shell rather than the canvas. Vertical lines and the lower horizontal lines
	 * stop 100 px above the shell's bottom edge. The scale bar, one grid step long, sits 20 px
	 * below that limit, and the GC's colour and line style are restored afterwards.
	 */
	private void paintGrid(GC gc) {
		int gridDistance = 10;	
		int horizontalOffset = 100; // in pixels
		Color oldForeground = gc.getForeground();
		gc.setForeground(gridColor);

		gc.setLineStyle(SWT.LINE_DASHDOTDOT);

		Rectangle bounds = shell.getBounds();


		for(int i = zero.x;i < bounds.width;i=i+scale*gridDistance) {
			gc.drawLine(i, 0, i, bounds.height-horizontalOffset);
		}

		for(int i = zero.x;i > 0;i=i-scale*gridDistance) {
			gc.drawLine(i, 0, i, bounds.height-horizontalOffset);
		}
		for(int i = zero.y;i > 0;i=i-scale*gridDistance) {
			gc.drawLine(0, i, bounds.width, i);
		}

		for(int i = zero.y;i < bounds.height-horizontalOffset;i=i+scale*gridDistance) {
			gc.drawLine(0, i, bounds.width, i);
		}

		gc.drawLine(zero.x, bounds.height-horizontalOffset+20, zero.x+scale*gridDistance, bounds.height-horizontalOffset+20);
		gc.drawString("10 cm", zero.x-50, bounds.height-horizontalOffset+10);
		gc.setLineStyle(SWT.LINE_SOLID);
		gc.setForeground(oldForeground);
	}

	/**
	 * Builds a widget for a remote id with its side and current scale, then fills its pop-up menu
	 * in order: the vCard items, the two history items (not on the pocket PC), Send File, and
	 * optionally Secure connection. remoteId is final so the listeners can capture it.
	 */
	private DeviceUI createNewDeviceUI(int id, int type, int side){

		
		final int remoteId = id;
		final DeviceUI newOne = new DeviceUI(area, SWT.NONE, remoteId, type);
		newOne.setSide(side);
		newOne.setScale(scale);

		Menu menu = newOne.getPopUp();					
		createAboutItem(remoteId, menu, false);

		newOne.addFileTransferListener(sendFileListener);
		if(!isPocketPC) {
			final MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(DISTANCE_ITEM);
			item.addListener(SWT.Selection, new Listener(){ 
				public void handleEvent(Event e) {
					// Each selection opens a new top-level shell showing the current measurements,
					// history and filter list between the local and remote ids.
					Shell shell = new Shell(display);

					shell.setText("History for "+config.getLocalDeviceId()+" to "+remoteId);
					new MeasurementStatDialog(shell, mm.getMeasurements(config.getLocalDeviceId(),remoteId), 
							  									mm.getHistoryOf(config.getLocalDeviceId(),remoteId),
							  									mm.getFilterList());
					shell.open();

				} // handleEvent
			});// listener

			final MenuItem item2 = new MenuItem(menu, SWT.PUSH);
			item2.setText(ANGLE_ITEM);
			item2.addListener(SWT.Selection, new Listener(){ // inner class
				public void handleEvent(Event e) {
					Shell shell = new Shell(display);

					shell.setText("History for "+config.getLocalDeviceId()+" to "+remoteId);
					new AngleStatDialog(shell, mm.getMeasurements(config.getLocalDeviceId(),remoteId), 
							  									 mm.getHistoryOf(config.getLocalDeviceId(),remoteId),
							  									 mm.getFilterList());
					
					shell.open();

				} // handleEvent
			});// listener
		}
		final MenuItem sendFile = new MenuItem(menu, SWT.PUSH);
		sendFile.setText(SEND_FILE_ITEM);
		sendFile.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event arg0) {
				// The chosen path is wrapped in an event whose source is the remote id as a string
				// and handed straight to sendFileListener, which parses it back into an int; a
				// cancelled dialog sends nothing.
				FileDialog fileDialog = new FileDialog(shell,SWT.OPEN);
				String path = fileDialog.open();
				logger.debug(" selected file is "+ path);
				if(path != null ){
					FileTransferEvent fte = new FileTransferEvent((remoteId+""), new File(path));
					sendFileListener.receivedFile(fte);
				}

			}	
		});// listener

		// Present when the plugin loaded or the entry is forced.
		if(auth != null || forceDisplayAuthEntry) {
			final MenuItem security = new MenuItem(menu, SWT.PUSH);
			security.setText(SEC_ITEM);
			security.addListener(SWT.Selection, new Listener(){ // inner class
				public void handleEvent(Event e) {
					try {
						// A null address means the remote id was not registered with mDNS on the
						// peer.
						String remoteAddress = MDNSDiscovery.getMDNSDiscovery().resolveAddress((byte)remoteId);
						if(remoteAddress == null) {
							logger.info("Could not lookup up address of device id " + remoteId + ". Has the secure authentication code been enabled on the other host?");
							return;
						}
						
						// Without a plugin, the handshake is skipped and only the started notice
						// is logged. With one, a false return stops before that notice. Both paths
						// use 10 rounds.
						if(auth != null) {
							boolean ret = auth.startAuthenticationWith(remoteAddress, (byte)remoteId, 10);
							if(!ret) {
								logger.error(" some errrr to be shown"); 
								return;
							}
						} 
						// config.getPort() fills the serialPort parameter.
						authenticationStarted(config.getPort(), remoteAddress, (byte)remoteId, (byte)10);
						
					} catch(IOException ex) {
						logger.error("Could not look up address of device id " + remoteId + ": " + ex);
						return;
					}
				} // handleEvent
			});// listener
		}
				
		return newOne;		
	}

	/**
	 * @param remoteId used in listener
	 * @param menu the right click menu to add the items
	 * @param local if true the entries belong to the own device
	 */
	private void createAboutItem(final int remoteId, Menu menu, final boolean local){
		
	
		final MenuItem item3 = new MenuItem(menu, SWT.PUSH);
		item3.setText("eBusinessCard");
		item3.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {

				Shell shell = new Shell();
				// Looks the id up in the current services. For the local entry, the shown IP and
				// hostname are replaced by the local configuration's address and user name.
				Service s = getService(remoteId);
				if(local){
					s.setIp(config.getInetAddress());
					s.setHostname(config.getUserName());
				}
				ServiceComposite serviceComposite = new ServiceComposite(shell,
						                                                  SWT.NONE,
						                                                  s);
				Point p = serviceComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				serviceComposite.setBounds(0, 0, p.x, p.y);
				
				shell.setText("  @BusinessCard of ["+remoteId+"]  ");
				shell.pack();
				shell.open();
			}
		});// listener
		
		final MenuItem item4 = new MenuItem(menu, SWT.PUSH);
		item4.setText("export vCard...");
		item4.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {				
				
				String path = null;
				VCard card = null;
				// The desktop asks for a directory. The pocket PC asks for a file and keeps only
				// its folder: index+1 keeps the trailing separator, and when no separator is found
				// lastIndexOf gives -1, leaving an empty string. Both branches then append one
				// more separator.
				if(!isPocketPC){					
					DirectoryDialog directory = new DirectoryDialog(shell);
					directory.setMessage("Please select a directory and click OK");
					path = directory.open();
					if(path == null){
						return;
					}
					path = path + System.getProperty("file.separator");
				}else{

					
					FileDialog fileDialog = new FileDialog(shell,SWT.OPEN);
					String tpath = fileDialog.open();
					if(tpath == null){
						return;
					}
					
					int index = tpath.lastIndexOf(System.getProperty("file.separator"));
					path = tpath.substring(0,index+1);
					
					path = path + System.getProperty("file.separator");
				}
				VCardManager vcm = VCardManager.getInstance();
				if(vcm != null){
					card = vcm.getVCardFrom(remoteId);
				}

				// With no manager or no card for the id, nothing is written.
				if(card != null){
					card.writeVCardToDisk(path);
				}
			}

		});// listener		
		
		
	}
	

	/**
	 * Linear search of the latest services; returns null when no update has arrived yet or no
	 * service has the id.
	 */
	private Service getService(int remoteId){
		
		
		for(int i=0; services!=null && i< services.length; i++){
			if(services[i].getDeviceId() == remoteId){
				return services[i];
			}
		}
		
		return null;
	}
	/**
	 * A raw coordinate is divided by unit, the y value is negated so positive y points up the
	 * screen, then each is multiplied by scale and offset by zero. For X=250, Y=120, scale 3 and
	 * zero (200,150): x = 25*3+200 = 275, y = -12*3+150 = 114.
	 */
	private void paintRemoteDevice(DeviceUI deviceUI, Service service) {
		RelativeCoordinate rc = service.getCoordinate();
		// A service with no coordinate yet keeps its widget where it was.
		if (rc == null) { //rc can be null, if no valid values were received yet
			return;
		}
		
		int x = (service.getCoordinate().getX())/unit; // now, calculated in pixels
		int y = service.getCoordinate().getY()/unit*-1;

		Point pos = new Point(x,y);

		// translate relative to the grid center
		int canvasX = pos.x*scale + zero.x;
		int canvasY = pos.y*scale + zero.y;

		Point position = new Point(canvasX, canvasY);	

		 // The raw service values are passed through unscaled, alongside the pixel position below.
		 deviceUI.setCoordinates(service.getX(), service.getY());		
		deviceUI.setPosition(position, zero); // set the state here

	}
	/**
	 * Each of the three ProgressEventHandler callbacks only writes a log line.
	 */
	public void success(String serialPort, String remoteHost,
			int remoteRelateId, byte numRounds, byte[] sharedSecret,
			Socket toRemote) {
		logger.info("Authentication with device ID " + remoteRelateId + ", address " + remoteHost + " with " + numRounds + " rounds via device at port " + serialPort + " succeeded.");

	}


	public void failure(String serialPort, String remoteHost,
			int remoteRelateId, Exception e, String msg) {
		logger.info("Authentication with device ID " + remoteRelateId + ", address " + remoteHost + " via device at port " + serialPort + " failed: '" + msg + "', " + e);

		
	}

	
	public void progress(String serialPort, String remoteHost, int remoteRelateId, int cur, int max, String msg) {
		logger.info("Authentication with device ID " + remoteRelateId + ", address " + remoteHost + " via device at port " + serialPort + " progress: " + cur +" out of " +  max +": " + msg);
	}

	
	/**
	 * Called by the security menu item after a lookup succeeds; it only logs and is protected, so
	 * subclasses can replace it.
	 */
	protected void authenticationStarted(String serialPort, String remoteHost,
			int remoteRelateId, byte numRounds) {
		logger.info("Authentication with device ID " + remoteRelateId + ", address " + remoteHost + " with " + numRounds + " rounds via device at port " + serialPort + " started.");

		
	}
	
	/**
	 * @return returns a VCard object of type PDA. Used for demos mobile
	 * mode. 
	 */
	public static VCard getPDAVCard(int id){
		
		VCard card = new VCard();
		
		card.setId(id);
		card.setFirstName("PDA User");
		card.setLastName("PDA-Smith");
		card.setStreet("Pdastreet");
		card.setCity("PDA City");
		card.setZip("PD1 1AA");
		card.setCountry("UK");
		card.setEmail("pda@mail.example");		
		card.setMobilePhone("+00 0000 000000");
		card.setType(Configuration.TYPE_PDA);
		card.setSide(Configuration.BACK);
		
		return card;
	}
	/**
	 * Used for directly starting the SimpleDemo Application.
	 * Parameters : Comport, SideInfo, Username,  
	 * @param args Comport, SideInfo, Username
	 */
	
	public static void main(String[] args) {
		

		// Only Windows CE loads log4j settings from the file in the working directory.
		if(System.getProperty("os.name").startsWith("Windows CE")){
	
			PropertyConfigurator.configure("log4j.properties");
		}
		Configuration config = null;
		VCard card = null;
		Display display = new Display();
		// With no arguments a dialog supplies the configuration and card. One argument exits with
		// the side error. With two or more, args[0] builds the configuration, args[1] sets the
		// side, and a user name is taken only when exactly three are given.
		if(args.length == 0 ){
			ConfigurationDialog dialog = new ConfigurationDialog(new Shell(display));
			config = dialog.open();
			card = dialog.getVCard();
		} else if(args.length <1  && config == null) {
			System.out.println("Error: need the port to connect to");
			System.exit(1);
		}else if(args.length <2  && config == null) {
			System.out.println("Error: need side where device is plugged into");
			System.exit(1);

		} else if(args.length >=2){
			// Side and Comport OK
			config = new Configuration(args[0]);
			config.setSide(args[1]);
			config.setType(Configuration.TYPE_PDA);			
			if(args.length == 3){
				config.setUserName(args[2]);
			}
			card = getPDAVCard(config.getDeviceId());
		} // else

		// we are a PDA
		config.setDeviceType(Configuration.DEVICE_TYPE_DONGLE);
		card.setIP(	config.getInetAddress());
		
		SetupHelper helper = new SetupHelper(config);	
		
		helper.getSerialConnector().setHostInfo(config.getHostInfo());
		helper.getHostInfoManager();
		// mDNS is not started on Windows CE, matching the constructor, which skips registration
		// there.
		if(!System.getProperty("os.name").startsWith("Windows CE")){
			// do not start mdns under windows ce
			helper.getMDNSDiscovery();
		}
		
		// Filters are added in order: invalid readings, transducer filter with 2, Kalman
		// smoothing, then invalid readings again on the smoothed output.
		FilterList filters = new FilterList();
		filters.addFilter(new FilterInvalid());
		filters.addFilter(new FilterTransducerNo(2));
		filters.addFilter(new KalmanFilter());		
		filters.addFilter(new FilterInvalid());
		helper.getMeasurementManager().setFilterList(filters);
        
		
		EventDispatcher dispatcher = helper.getEventDispatcher();	
		// create VCardManager

		VCardManager.getInstance(dispatcher, config.getInetAddress(), card);
		
		Shell shell = new Shell(display);	
		// Searches for the authentication plugin, never forces the security entry, and enables
		// file receiving.
		SimpleShowDemo s = new SimpleShowDemo(shell, config,  helper.getMeasurementManager(), helper.getModel(), true, false, true);
                      
		s.open();
		       
		// Runs SWT events until the shell is disposed. The auth server and helper are stopped
		// afterwards, and the process then exits with status 1.
		while (!shell.isDisposed()) {			
			if (!s.display.readAndDispatch()) s.display.sleep();
		}	
		if(s.auth != null) s.auth.stopServer();
		
		
		helper.stop();
		
		System.exit(1);

	}



	
	/**
	 * The service array is replaced as a whole. asyncExec queues the redraw on the UI thread, so
	 * this may be called from any thread.
	 */
	public void updatedModel(Model m) {
		this.model = m;

		this.services = m.getServices();
		if(!area.isDisposed()){
			display.asyncExec(runnable);		
		}
	}
	
	/**
	 * Checks disposal again because the window may close between queueing and running.
	 */
	private class Redraw implements Runnable {
		public void run() {
			if(area.isDisposed()){
				return;
			}
			area.redraw();
		}		
	}
	public Configuration getConfig() {
		return config;
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}
	/**
	 * Handles the received file.
	 * asks where the file should be stored.
	 * 
	 */
	private class HandleReceivedFile implements FileTransferListener{
		private String path = null;
			
		public void receivedFile(final FileTransferEvent fte) {
			logger.debug( "file received: "+fte.getTmpFile().getAbsolutePath());
			final String source = fte.getSource().toString();
			final String filename = fte.getTmpFile().getName();
			final String absolutePath=fte.getTmpFile().getAbsolutePath();

			// The dialogs run later on the UI thread, so receivedFile returns to the transfer
			// service without waiting for the user.
			display.asyncExec(new Runnable() {
				public void run() {
					MessageBox messagebox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					messagebox.setMessage(" You received " + filename + " from : " + source);
					messagebox.setText(" File received");
					int r = messagebox.open();
					if (r == SWT.OK) {
						if (!isPocketPC) {
							DirectoryDialog directory = new DirectoryDialog(
									shell);
							directory.setMessage("Please select a directory and click OK");
							path = directory.open();

						}// if
						else {
							FileDialog fileDialog = new FileDialog(shell,SWT.OPEN);
							String tpath = fileDialog.open();

							if (tpath != null) {
								int index = tpath.lastIndexOf(System
										.getProperty("file.separator"));
								// Keeps the folder part including its trailing separator; the
								// target file name below adds another separator before the file
								// name.
								path = tpath.substring(0, index + 1);
							}

						}// else
					}// if
					// A null path, from a cancelled directory dialog, leaves the file in its
					// temporary location.
					if (path != null) {
						File f = new File(path
								+ System.getProperty("file.separator")
								+ filename);
						if (f.isFile()) {
							logger.debug("file exits");
									messagebox = new MessageBox(
											shell,
											SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
									messagebox
											.setMessage(" A file with the same name is there. Do you want"
													+ "to ovrride the file? ");
									messagebox.setText(" File already exists");
									r = messagebox.open();
									// Answering No keeps the existing file and leaves the received
									// one in its temporary location.
									if (r == SWT.NO) {
										return;
									} // if

						}
						File tmp = new File(absolutePath);
						try {
							// The move replaces an existing target. On failure the user is told
							// that the temporary file stays where it is.
							Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							messagebox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							messagebox.setMessage(" Could not store the file in " + path + ": " + e
									+ "\n It stays in " + absolutePath + " until this program ends.");
							messagebox.setText(" File received");
							messagebox.open();
						}
					}// if
				}

			});// run
			logger.debug("messegabox closed");
		}// receivedfile			
		
	} // HandleReceivedFile
	
	/**
	 * handles sending of the files to specified remote device
	 *
	 */
	private class HandleSendFile implements FileTransferListener{
		private HTTPSocket httpclient = new HTTPSocket();
		
		public HandleSendFile(){				
		}
		
		public void receivedFile(FileTransferEvent fte) {
			
			String destination = ((String)fte.getSource());
			final String filename=fte.getTmpFile().getName();
			logger.debug("send  to "+destination +" this file: "+fte.getTmpFile().getAbsolutePath());
			// The event's source is replaced by the local device id before sending, after the
			// destination has been read from it.
			fte.setSource(config.getDeviceId());
			// parseInt throws NumberFormatException on a non-numeric source.
			Service service =	model.getServiceFor(Integer.parseInt(destination));
			
			// A one-element array lets the Runnable pass the button choice back to this method.
			final int[] answer = new int[1];
			// syncExec blocks until the user answers; when already on the UI thread, as from the
			// Send File item, SWT runs the Runnable at once.
			display.syncExec(new Runnable(){
				public void run() {
					MessageBox messagebox = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.YES|SWT.NO);					
					messagebox.setMessage(" Do you want to send "+filename);
					messagebox.setText(" Send  file");
					answer[0] = messagebox.open();
				
				}
				
			});
			if (answer[0] == SWT.NO){
				return;
			}//if
			VCardManager cards = VCardManager.getInstance();
			
			// The model's address for the destination comes first, then the one on its vCard.
			if(service != null && service.getIp() != null){
				httpclient.sendFile(service.getIp(), fte);
			} else {
				
				if(service != null){
					VCard card = cards.getVCardFrom(service.getDeviceId());		
					// A missing card is treated the same as a card without an address.
					InetAddress ip = card != null ? card.getIP() : null;
					if(ip != null){
						httpclient.sendFile(ip, fte);
						return;
					}//if
					
				}// if
				logger.warn("Sending of file not possible. There was no ip address found " +
						  "to destination");
				MessageBox messagebox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				messagebox.setMessage(" Sending of file not possible. No IP address found to destination");
				messagebox.setText(" Send  file");
				messagebox.open();
				
			}
		}
		
	} // inner class
}
