/*
 * Holds one relate device's id, a timestamp and a Calibration. The setters guard their input: a
 * bad id keeps the old value, a negative timestamp becomes UNDEFINED_TIME, and a null calibration
 * is ignored.
 */
package uk.ac.obtero.relate.core;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Device implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4007541245424635944L;
	private static Logger logger = Logger.getLogger(Device.class);
    
    public static final int ID_RANGE = 255;
    public static final int UNDEFINED_ID = -1;
    
    private int deviceID;
    private long timeStamp;
    private Calibration calibration;
    public static int UNDEFINED_TIME= -1;
    
    public Device(){
        calibration = new Calibration();
        timeStamp = UNDEFINED_TIME;
        deviceID = UNDEFINED_ID;
    }
    
    /**
     * An id outside 1..254 is rejected, so deviceID keeps Java's int default of 0, not
     * UNDEFINED_ID.
     */
    public Device(int id){
        calibration = new Calibration();
        timeStamp = UNDEFINED_TIME;
        setDeviceId(id);
    }
    
    public int getDeviceId() {
        return deviceID;
    }
    
    /**
     * Accepts only 1 to 254, so 0, -1 and 255 return false and leave the id unchanged.
     */
    public boolean setDeviceId(int id){
        boolean result = false;
        if(id>0 && id<ID_RANGE){
            deviceID=id;
            result=true;
        }else{
            logger.debug("id not in valid range: " + id);
        }
        return result;
    }
    
    public Calibration getCalibration() {
        return calibration;
    }
    
    public void setCalibration(Calibration calibration) {
        if (calibration!=null){
        this.calibration = calibration;
        }
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }
    
    /**
     * A negative value, for example -5, is stored as UNDEFINED_TIME (-1), and the value is logged.
     */
    public void setTimeStamp(long timeStamp) {
        if (timeStamp>=0){
            this.timeStamp = timeStamp;
        }else{
            this.timeStamp = UNDEFINED_TIME;
            logger.debug("Timestamp was less than zero: " + timeStamp);
        }            
    }
    
    public String toString(){
        String result = null;
        result = "[Device: ";
        result += "deviceID=" + getDeviceId() + ",";
        result += "timeStamp=" + getTimeStamp() + ",";
        result += getCalibration().toString() + ",";
        result += "]";
        return result;
    }

	/**
	 * Compares only the ids, so calibration and timestamp are ignored; a null argument gives
	 * false.
	 */
	public boolean equals(Device device){
		boolean result = false;
		if(device != null){
			result = (device.deviceID == this.deviceID);
		}
		return result;
	}
}
