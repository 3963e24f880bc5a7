package uk.ac.obtero.relate.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The URE stores all information about it self using an instance of
 * the Configuration class. For example the port to which URE is
 * connected is stored in the configuration.
 */
public class Configuration implements Serializable {

	/**
	 * serialVersionId
	 */
	private static final long serialVersionUID = 6612329128771581090L;

	/**
	 * The static Logger-instance. 
	 */
	static private Logger logger = Logger.getLogger(Configuration.class);

	/**
	 * Host info layout, 51 bytes: [0] device id, [1..4] left zero, [5..8] IP octets, [9..28] user
	 * name, [29] type, [30..49] machine name, [50] side. Each END value is exclusive.
	 */
	private static int IP_ADDRESS_START = 5;
	private static int IP_ADDRESS_END = 9;
	private static int USER_NAME_BYTE_ADDRESS_START = 9;
	private static int USER_NAME_BYTE_ADDRESS_END = 29;
	private static int DEVICE_TYPE_BYTE_ADDRESS = 29;
	private static int MACHINE_NAME_BYTE_ADDRESS_START = 30;
	private static int MACHINE_NAME_BYTE_ADDRESS_END = 50;
	private static int DEVICEID_BYTE_ADDRESS = 0;
    private static int DEVICE_SIDE_INFO_BYTE_ADDRESS = 50;	
	
	public static final int UNDEFINED_TYPE = -1;
	/**
	 * setType accepts 0 to 254, wider than the seven names in TYPES.
	 */
	public static final int TYPE_RANGE = 255;
	private static int USERNAME_BYTE_LENGTH = 20;
	private static int MACHINENAME_BYTE_LENGTH = 20;
	
	public static final int BACK_OR_FRONT = 2;
	public static final int INVALID_DISTANCE = -1;
	public static final int BACK = 0;
	public static final int RIGHT = 1;
	public static final int FRONT = 2;
	public static final int LEFT = 3;
    public static final String[] SIDE_NAMES = {"back", "right", "front", "left"};	

	public static final String NO_PORT_FOUND = "No Port Found";

	private int side = 0;
	private String userName;
	private String machineName;
	private InetAddress ipAddress;
	private int type;

    public static final String[] TYPES = {"Laptop",
			"PDA",
			"PC",
			"Mobil",
			"Projector",
			"Printer",
			"OQO"};
	public static final int TYPE_NONE = -1;
	public static final int TYPE_LAPTOP = 0;
	public static final int TYPE_PDA = 1;
	public static final int TYPE_PC = 2;
	public static final int TYPE_MOBILEPHONE = 3;
	public static final int TYPE_PROJECTOR = 4;
	public static final int TYPE_PRINTER = 5;
	public static final int TYPE_OQO = 6;
	
	public static final int DEVICE_TYPE_DONGLE = 1;
	public static final int DEVICE_TYPE_BRICK = 2;
	private String port;
	private int deviceType;
	/**
	 * Transient, so after deserialization the connector is null until a new one is obtained.
	 */
	private transient SerialConnector connector;
	
	/**
	 * Index of the side byte (50) plus one.
	 */
	private static final int HOST_INFO_LENGTH = 51;
	private byte[] hostInfo;

	/**
	 * The URE internal representation of the local relate device.
	 */
	private Device device;

	/**
	 * The width of the device, -1 if undefined.
	 */
	private int devWidth;

	/**
	 * The height of the device, -1 if undefined.
	 */
	private int devHeight;

	/**
	 * The x offset of the device.
	 */
	private int deviceOffsetX;

	/**
	 * The y offset of the device.
	 */
	private int deviceOffsetY;
	
    /**
     * Determines if the device settings should or should not be
     * safed.
     * Default = FALSE.
     */
    private boolean saveSettings;


    /**
     * Determines if the user is asked for saving files.
     * Default = TRUE.
     */
    private boolean askForFileSaving;
    
    /**
     * The default foldername for storing file is empty. 
     */
    public String defaultFolder;
    
    

    
	/**
	 * Constructor of the configuration. 
	 * 
	 * The configuration object stores all configuration parameter.
	 * This call lets the user choose a port for the serial connection.
	 */
	public Configuration() {
	    // The cast selects the String constructor. A bare null would match both
	    // Configuration(String) and Configuration(byte[]).
	    this((String) null);
	}

    /**
     * Sets the default values of the configuration.
     * 
     * @param local if true, the IP address of the local host is looked up
     */
	private void init(boolean local) {
		
		// init device:
		device = new Device();

		// init dimensions:
		devWidth = UNDEFINED_TYPE;
		devHeight = UNDEFINED_TYPE;

		// Only the local-device constructors look up the local address. Configuration(byte[])
		// takes the IP from the received bytes instead.
		if(local) 
		try {
			this.ipAddress = InetAddress.getLocalHost();
			logger.debug("ipaddress: " + ipAddress.getHostAddress());

		}catch (UnknownHostException e) {
			logger.debug("InetAddress.getLocalHost()" +
					" threw an unknown host exception");			
		}

		deviceOffsetX = 0;
		deviceOffsetY = 0;
								
		port = null;
		connector = null;
		// Starts all zero, so bytes 1 to 4 and any unset field read as zero.
		hostInfo = new byte[HOST_INFO_LENGTH];
		saveSettings = false;
		askForFileSaving = true;
		defaultFolder = "";
		
		userName = "";
		machineName = "";
	}	

	/**
	 * Arrays shorter than HOST_INFO_LENGTH are ignored. Every field then keeps its init default
	 * and ipAddress stays null.
	 */
	public Configuration(byte[] bytes){
		init(false);
		setHostInfo(bytes);
	}

    /**
     * 
     * The configuration object stores all configuration parameter.
     * @param port the port to the device
     */
    public Configuration(String port){
        this(port, DEVICE_TYPE_DONGLE);
    }
    
    public Configuration(int deviceType){
        this(null, deviceType);
    }
    
    /**
     * A null port blocks on the console until the user picks one; at the end of the console's
     * input the port stays null. If the connection fails, this is only logged: the port stays set,
     * connector stays null and the device id stays undefined.
     */
    public Configuration(String port, int deviceType){
        init(true);
		if (port == null){
			logger.debug("asking user for port");
			this.port = askUserForPort();				
			logger.debug("user chose " + this.port);
		}else{
			this.port = port;
		}
        this.deviceType = deviceType;
        
		try{			
			connector = SerialConnector.getSerialConnector(
			        this.port, this.deviceType);
			device.setDeviceId(connector.getLocalRelateId());
		}catch (IllegalArgumentException e){
			logger.debug("Illegal Argument Exception: " +
			        " port or device type not valid to establish" +
			        " connectionn to seriaal connector.");
		}catch (DeviceException e){
			logger.debug("DeviceExceptino: no connection" +
			        " to the device established");		    			    
		}			
	}
    
    
    /**
     * @return the chosen port, or null if the console's input ends or can't be read
     */
    private static String askUserForPort() {            

        InputStreamReader stin = new InputStreamReader(System.in);
        BufferedReader console = new BufferedReader(stin);
        String[] ports = getDevicePorts();
        //output ports
        System.out.println("--- Configuration ---");
        System.out.println("Available ports found:");
        // The number entered is 1-based against the printed list, so the result is ports[index -
        // 1].
        int index = 1;
        for(int i = 0; i < ports.length; i++){
            System.out.println((i + 1) + ")  " + ports[i]);
        }
        boolean correctInputGiven = false;
        System.out.println("Please enter the number of the port" +
        	" for connecting");
        while (!correctInputGiven){
            try {
                String chosenPort = console.readLine();
                if (chosenPort == null){
                    return null;
                }
                try{
                    index = Integer.parseInt(chosenPort);
                }catch (NumberFormatException e){
                    index = -1;
                    continue;
                }
            } catch (IOException e) { 
                return null;
            }            
            // Out-of-range numbers reprompt. Unparsable input loops again without a message.
            if (index<=0 || index>ports.length){
                System.out.println("Please enter correct number of the port" +
                	" for connecting (choose from list)");
            }else{
                correctInputGiven = true;
            }
        }        
        return ports[index-1];

    }
    
//GET AND SET METHODS
    
    
    public void setPort(String tPort){
        if (tPort != null){
            port = tPort;
        }
    }
    
	public String getPort(){
		return port;
	}
	
    /**
     * Returns a string that tells us where the device is located.
     * 
     * @return the side
     */
    public String getSide() {

        if ((side >= 0)&&(side < SIDE_NAMES.length)){
            return SIDE_NAMES[side];
        }
        else
		{
            return new String("No Info");
		}
    }
    

    /**
     * Sets the side of the device.
     * 
     * @param sideName the name of the side to set
     */
    public void setSide(String sideName) {
        
        boolean sideFound = false;
        
        // Matching ignores case, so "FRONT" gives side 2. Unknown names fall back to BACK (0).
        for (int i = 0; i < SIDE_NAMES.length; i++)
		{
			if (SIDE_NAMES[i].compareToIgnoreCase(sideName) == 0) {
				sideFound = true;
				side = i;
				logger.debug("setting side to " + side +
				        " (user asked for " + sideName + ")");
				break;
			}
		}
        
        if (!sideFound){
            side = 0;
        }        
    }
	
	public int getSideInfo(){
		logger.debug("returning side info: " + side);
		return side;
	}
	
	public int getLocalDeviceId(){
		return device.getDeviceId();
	}

    /**
     * @param side the side to set
     */
    public boolean setSide(int side) {
        if (side >=0 && side<SIDE_NAMES.length){            
            this.side=side;
            logger.debug("setting side to " + side);
            logger.debug("side is now " + getSide());
            return true;
        }else{
            logger.warn("invalid side information set: " + side);
            return false;
        }
    }	
	
	public int getWidth(){
		return devWidth;
	}
	
	public void setWidth(int width){
		// Negative sizes are stored as their absolute value, so -30 becomes 30. UNDEFINED_TYPE
		// (-1) can therefore only come from init.
		if(width < 0)
			width = -1 * width;
		devWidth=width;
	}

	public int getHeight(){
		return devHeight;
	}

	public void setHeight(int height){
		if(height < 0)
			height = -1 * height;
		devHeight=height;
	}

	public int getDeviceOffsetX(){
		return deviceOffsetX;
	}

	public void setDeviceOffsetX(int offX){
		deviceOffsetX = offX;
	}

	public int getDeviceOffsetY(){
		return deviceOffsetY;
	}

	public void setDeviceOffsetY(int offY){
		deviceOffsetY = offY;
	}

	public String toString(){
		String conf = "Configuration: [";
        
		conf += "DEVICE SIDE: " + getSide() + ", ";
        conf += "PORT: " + port + ", ";
        
        conf += "USER NAME: " + getUserName() + ", ";
        conf += "MACHINE NAME: " + getMachineName() + ", ";
		if (ipAddress != null)
            conf += "IP: " + ipAddress.getHostAddress() + ", ";
        else
            conf += "IP: null, ";
            
		conf += "type: " + getType(type) + ", ";
        
		conf += "side: " + getSide() + ", ";
		conf +=  "widht: " + getWidth() + ", ";
		conf += "height: " + getHeight() + ", ";
		conf += "xOffset:" + getDeviceOffsetX() + ", ";
		conf += "yOffset: " + getDeviceOffsetY() + ", ";
		conf += "Relate device: " + getDevice() + ", ";
		conf += " ]";

		return conf;
	}

    
	public Device getDevice() {
	    return device;
	}

	public void setDevice(Device device) {
	    if (device!=null){
	        this.device = device;
	    }
	}

	
	//GUI configurations:
	
    public boolean getSaveSettings() {
        return saveSettings;
    }

    public void setSaveSetting(boolean safe) {
        this.saveSettings = safe;
    }

    
    public boolean getSaveFiles(){
        return askForFileSaving;
    }
    
    public void setSafeFiles(boolean b){
        askForFileSaving = b;
    }
    
    public String getDefaultFolder(){
        return defaultFolder;
    }
    
    public void setDefaultFolder(String str){
        defaultFolder = str;
    }
    
    public String getDevicePortName(){
        return port;
    }
    
    public void setDevicePortName(String str){
        port = str;
    }
    
    public static String[] getDevicePorts(){
       	return SerialConnector.getPorts();
    }
    
    public int getDeviceOffsetTheta(){
        // Maps the side to a rotation in degrees. Out-of-range sides, e.g. one decoded from host
        // info, count as BACK and give 0.
        switch (side){
	        case RIGHT:
	            return 270;
	        case FRONT:
	            return 180;
	        case LEFT:
	            return 90;
	        case BACK:
	        default:
	            return 0;
        }
    }

//ip address, machine name, machine type, userName
	
	public InetAddress getInetAddress(){
		return ipAddress;
	}
    
	public void setInetAddress(InetAddress ina){
        ipAddress = ina;
	}
    
	public String getMachineName(){
		return machineName;
	}
    
	public boolean setMachineName(String machineName){
		boolean nameSet=false;
	  
		if(machineName!=null){
			this.machineName = machineName;
			nameSet=true;
		}else{
			logger.debug("invalid machine name");
		}
        
		return nameSet;
	}
    
	public String getUserName(){
		return userName;
	}
    
	public boolean setUserName(String userName){
        
	  	boolean nameSet=false;
      
	  	if(userName!=null){
		  	this.userName = userName;
          	nameSet=true;
	  	}else{
		  	logger.debug("invalid user name");
	  	}
	  	return nameSet;
	}
    
	public int getType(){
    	return type;
	}

	private String getType(int type) {
		if(type >= 0 && type < TYPES.length)
			return TYPES[type];
		return "NOT-DEFINED";
	}
    
	public boolean setType(int type){
		boolean typeWasSet = false;
	  	// On rejection the field keeps its previous value.
	  	if(type>=0 && type<TYPE_RANGE){
          	this.type=type;
          	typeWasSet=true;
	  	}else{
		  	logger.debug("invalid type");
		  	type = UNDEFINED_TYPE;
	  	}
	  	return typeWasSet;
	}
    
	/**
	 * Fields are written into the array on every call and the same array is returned, not a copy.
	 * After setHostInfo, that array is the caller's own array.
	 */
	public byte[] getHostInfo(){
		// Only the low 8 bits of the id are sent.
		hostInfo[DEVICEID_BYTE_ADDRESS] = (byte) device.getDeviceId(); 
		setIpAddressInHostInfo();
		setUserNameInHostInfo();
		setMachineNameInHostInfo();
	  	hostInfo[DEVICE_TYPE_BYTE_ADDRESS] = (byte) type;    
        // Side is written unchecked as one byte.
        hostInfo[DEVICE_SIDE_INFO_BYTE_ADDRESS] = (byte) side;

		printBytes(hostInfo);

		return hostInfo;
	}
	
	private void printBytes(byte[] b){
		String hString = "\n";
		for(int i=0; i<b.length; i++){
			hString += "[" + i + "] " + b[i] + "\t";
		}
		logger.debug(hString);
	}
    
	private void setHostInfo(byte[] hostInfo){
		// Longer arrays are accepted here, but the name readers decode only arrays of exactly
		// HOST_INFO_LENGTH. For longer input the names come back empty.
		if(hostInfo.length >= HOST_INFO_LENGTH){
			printBytes(hostInfo);
				device.setDeviceId(hostInfo[DEVICEID_BYTE_ADDRESS]);
				setType(hostInfo[DEVICE_TYPE_BYTE_ADDRESS]);
				logger.info("Host Type is:" + getType());
				setUserName(getHostInfoUserName(hostInfo));
				setMachineName(getHostInfoMachineName(hostInfo));
                // Not range-checked. getSide reports "No Info" for values outside 0 to 3.
                side = hostInfo[DEVICE_SIDE_INFO_BYTE_ADDRESS];
                
				try{
						// A dotted literal is parsed directly by getByName, without a name lookup.
						ipAddress = InetAddress.getByName(getIpString(hostInfo));
				}catch (UnknownHostException e){
					logger.warn("getting IpAddress did not work." +
							" transmitted bytes " +
							"could not be resolved into a InetAddress");
				}
					// Keeps the caller's array by reference. Later getHostInfo calls overwrite it
					// in place.
					this.hostInfo = hostInfo;
				
		}
	}

	/**
	 * 
	 * @param hostInfo the host info bytes
	 * @return user name, or an empty string if no user name could be read in
	 * the byte array
	 */
	private static String getHostInfoUserName(byte[] hostInfo){
		String result = "";
		if(hostInfo.length == HOST_INFO_LENGTH){
			for(int i=USER_NAME_BYTE_ADDRESS_START; i<USER_NAME_BYTE_ADDRESS_END;i++){
				// Zero bytes are skipped rather than ending the name. Each remaining byte becomes
				// one char.
				if(hostInfo[i]!=0){
					result += (char)hostInfo[i];
				}
			}
		}
		return result;
	}
	
	private static String getHostInfoMachineName(byte[] hostInfo){		
		String result = "";
		if(hostInfo.length == HOST_INFO_LENGTH){
			for(int i=MACHINE_NAME_BYTE_ADDRESS_START; i<MACHINE_NAME_BYTE_ADDRESS_END;i++){
				if(hostInfo[i]!=0){
					result += (char)hostInfo[i];
				}
			}
		}
		return result;
	}	
	
	private void setMachineNameInHostInfo(){
		byte[] machineNameByte = StringToByte(machineName, MACHINENAME_BYTE_LENGTH);
		for(int index=0; index<MACHINENAME_BYTE_LENGTH; index++){
			if(MACHINE_NAME_BYTE_ADDRESS_START+index < hostInfo.length){
				hostInfo[MACHINE_NAME_BYTE_ADDRESS_START+index] = machineNameByte[index];
			}else{
				logger.warn("HostInfo byte: out of border Exception while setting machine name.");
			}			
		}
	}
		
	private void setUserNameInHostInfo(){
		byte[] usernameByte = StringToByte(userName, USERNAME_BYTE_LENGTH);
		for(int index=0; index<USERNAME_BYTE_LENGTH; index++){
			if(USER_NAME_BYTE_ADDRESS_START+index < hostInfo.length){
				hostInfo[USER_NAME_BYTE_ADDRESS_START+index] = usernameByte[index];
			}else{
				logger.warn("HostInfo byte: out of border Exception while setting user name.");
			}
		}
	}
		
	private void setIpAddressInHostInfo(){
		if(ipAddress==null)
			return;
		
			// Each address byte goes to IP_ADDRESS_START + index. A 4-byte address fills bytes 5
			// to 8, and writes past the array end are skipped.
			byte[] ip = ipAddress.getAddress();
			for(int index=0; index<ip.length; index++){
				if(IP_ADDRESS_START + index < hostInfo.length){
					hostInfo[IP_ADDRESS_START+index] = ip[index];
				}else{
					logger.warn("HostInfo byte: out of border Exception while setting ip addresss.");
				}
			}
	}

	private String getIpString(byte[] hostInfo){
		String result = "";
		
		// Always four octets, read from bytes 5 to 8.
		byte[] b = new byte[IP_ADDRESS_END-IP_ADDRESS_START];
		for(int i=0; i<b.length; i++){
			if(IP_ADDRESS_START+i < hostInfo.length){
				b[i] = hostInfo[IP_ADDRESS_START+i];
			}else{
				logger.warn("HostInfo byte: out of border Exception while setting ip addresss.");
			}
		}
		
		// bytes are signed, so each octet is mapped to 0..255
		for(int i=0; i < b.length; i++){
			if (i != b.length-1){
			    // A signed byte of -64 gives (-64 + 256) % 256 = 192. A byte of 10 stays 10.
			    result += ((b[i]+256) % 256) + ".";
			}else{
				result += ((b[i]+256) % 256);
			}
		}
		logger.debug("ip String: " + result);
		return result;
	}
	
	/**
	 * 
	 * @param string the string to convert
	 * @param byteLength the length of the returned array
	 * @return the bytes of the string, cut or padded with zeros to byteLength
	 */
	private byte[] StringToByte(String string, int byteLength){
		byte[] result = new byte[byteLength];
		if(string == null)
			return result;
		
		// Uses the platform default charset. Bytes past byteLength are dropped, and a shorter
		// string leaves zero padding.
		byte[] stringBytes = string.getBytes();
		for(int i=0; i<byteLength; i++){
			if(i < stringBytes.length)
				result[i] = stringBytes[i];
		}		
		return result;
	}
    
    public byte getDeviceId() {
        // Only the low 8 bits, matching the host info byte.
        return (byte) device.getDeviceId();
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceId(byte id) {
        device.setDeviceId(id);
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
