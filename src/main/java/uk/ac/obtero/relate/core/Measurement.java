package uk.ac.obtero.relate.core;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The Measurement represents one measurement to some recognised object. It
 * contains among others the distance and relative angle of the object relative
 * to the current plotting location of the system.
 * <p>
 * The class performs checking on all passed in attributes if they are outside
 * the allowed ranges.
 */
public class Measurement implements Cloneable, Serializable
{

  private static final long serialVersionUID = 1L;
	
  private static Logger logger = Logger.getLogger(Measurement.class
      .getName());

  private int relatumId;
  private int deviceId;
  private int distance;
  private int angle;
  private long timeStamp;
  private int relateTime;

  private int transducers;
  private boolean moving;

  /**
   * Sentinels for unset values. The setters test against them, so setDistance accepts values from
   * UNDEFINED_DISTANCE + 1 (0) upwards and setAngle accepts 0 to 359.
   */
  public static int UNDEFINED_DISTANCE = -1;
  public static int UNDEFINED_ANGLE = -1;
  public static int UNDEFINED_TRANSDUCER = -1;
  public static final int DEFAULT_TRANSDUCERS = 1;
  public static int MAX_POSS_DISTANCE = 4094;
  public static int MAX_POSS_ANGLE = 360;
  public static int INVALID_TRANSDUCER = 0;
  public static int MAX_TRANSDUCER = 255;
  /**
   * Transient, so this field is not serialized. After deserialization it is null, because Java
   * runs no Measurement constructor then; toString and clone check for null.
   */
  protected transient SensorReading sensorReading;

  private boolean invalidFlag;

  /**
   * Creates a new measurement.
   * 
   * <pre>
   * Preconditions: 0 &lt;= distance &lt;= MAX_POSS_DISTANCE
   *                0 &lt;= angle &lt; MAX_POSS_ANGLE
   * 
   * Postconditions: A new Measurement-instance is returned
   * </pre>
   * 
   * @param relatumId
   *                  device that the measurement is relative to
   * @param deviceId
   *                  device of the measurement
   * @param distance
   *                  the distance of the devices
   * @param angle
   *                  relative angle
   */
  public Measurement(int relatumId, int deviceId, int distance, int angle)
  {
    // The range setters run after the id constructor. An out-of-range distance or angle is stored
    // as -1 and logged, never thrown. An angle of 360 is stored as 0.
    this(relatumId, deviceId);
    this.setDistance(distance);
    this.setAngle(angle);
  }

  /**
   * Creates a new measurement.
   * 
   * Postconditions: - A new Measurement-instance is returned - all fields are
   * set to default values
   */
  public Measurement(int relatumId, int deviceId)
  {

    // Ids outside 0..254 are stored as -1 without an exception.
    this.setRelatum(relatumId);
    this.setDeviceId(deviceId);
    this.distance = UNDEFINED_DISTANCE;
    this.angle = UNDEFINED_ANGLE;
    // Creation time. fromData and fromString overwrite it with the parsed value.
    this.timeStamp = System.currentTimeMillis();
    this.relateTime = Device.UNDEFINED_TIME;
    // One transducer by default, so a new measurement with in-range distance and angle passes
    // isValid.
    this.transducers = DEFAULT_TRANSDUCERS;
    this.moving = false;
    this.invalidFlag = false;
    sensorReading = new SensorReading();
  }

  /**
   * Valid means distance 0..4093, angle 0..359 and at least one transducer. The invalid flag is
   * not checked here; MeasurementManager tests it separately.
   */
  public boolean isValid()
  {
    if (this.distance < MAX_POSS_DISTANCE && this.distance >= 0
        && this.angle < MAX_POSS_ANGLE && this.angle >= 0
        && this.transducers > INVALID_TRANSDUCER)
    {
      return true;
    }
    logger.debug("Measurement invalid: trans/dist/angle:" + this.transducers
        + "/" + this.distance + "/" + this.angle);
    return false;
  }

  /**
   * 
   * @return the device id.
   */
  public int getDeviceId()
  {
    return this.deviceId;
  }

  /**
   * This sets the id of the measuring device.
   * 
   * @param deviceId
   *                  the id to set
   */
  public boolean setDeviceId(int deviceId)
  {
    // Accepts 0..254 only. Anything else leaves the id at -1 and returns false.
    if (deviceId > -1 && deviceId < 255)
    {
      this.deviceId = deviceId;
      return true;
    }
    this.deviceId = -1;
    logger.debug("device id not in defined range: id=" + deviceId);
    return false;
  }

  /**
   * @return the relatumId
   */
  public int getRelatumId()
  {
    return this.relatumId;
  }

  /**
   * @param relatumId
   *                  the relatumId to set
   */
  public boolean setRelatum(int relatumId)
  {
    if (relatumId > -1 && relatumId < 255)
    {
      this.relatumId = relatumId;
      return true;
    }
    this.relatumId = -1;
    logger.debug("Relatum deviceid not in defined range, id=" + relatumId);
    return false;
  }

  /**
   * 
   * @return the current distance.
   */
  public int getDistance()
  {
    return this.distance;
  }

  /**
   * Sets the distance.
   * 
   * <pre>
   * Preconditions: 0 &lt;= distance &lt;= MAX_POSS_DISTANCE
   * Postconditions: The distance field is set. If the distance is outside the
   *                 allowed range, a warning is logged.
   * </pre>
   * 
   * @param distance
   *                  the distance to set
   */
  public boolean setDistance(int distance)
  {
    // Accepts 0..4094 inclusive. -1 clears the distance without a warning; any other value is
    // warned about and also cleared.
    if (distance > UNDEFINED_DISTANCE && distance <= MAX_POSS_DISTANCE)
    {
      this.distance = distance;
      return true;
    }
    if (distance == UNDEFINED_DISTANCE)
    {
      this.distance = UNDEFINED_DISTANCE;
      return false;
    }
    logger.warn("Distance not in defined range: distance=" + distance);
    this.distance = UNDEFINED_DISTANCE;
    return false;
  }

  /**
   * (Always) returns the angle to the measured device in degrees. The angle is
   * defined as Relatum Angle aka. normalised (0-360 degrees) angle to resolve
   * sign problems. The angle of 0 is defined as facing in the same direction as
   * the current trajectory.
   * 
   * @return angle to device
   */
  public int getAngle()
  {
    return this.angle;
  }

  /**
   * Sets the angle.
   * 
   * <pre>
   * Preconditions: 0 &lt;= angle &lt; MAX_POSS_ANGLE
   * Postconditions: The angle field is set. If the angle is outside the
   *                 allowed range, a warning is logged.
   * </pre>
   * 
   * @param angle
   *                  the angle to set
   */
  public boolean setAngle(int angle)
  {
    if (angle > UNDEFINED_ANGLE && angle < MAX_POSS_ANGLE)
    {
      this.angle = angle;
      return true;
    }
    // 360 is the same direction as 0, so it wraps and counts as accepted.
    if (angle == MAX_POSS_ANGLE)
    {
      logger.debug("angle was " + MAX_POSS_ANGLE + ", changing to 0");
      this.angle = 0;
      return true;
    }
    if (angle == UNDEFINED_ANGLE)
    {
      this.angle = UNDEFINED_ANGLE;
      return false;
    }

    this.angle = UNDEFINED_ANGLE;
    logger.warn("angle " + angle + " is not within [" + (UNDEFINED_ANGLE + 1)
        + ", " + MAX_POSS_ANGLE + ")");
    return false;
  }

  /**
   * Returns the absolute position of the measurement, relative to the Relatum's
   * current position.
   * 
   * @return the position of the measurement as XY-pair.
   */
  public double[] getXY()
  {
    double[] xy = new double[2];
    // Polar to Cartesian with x along angle 0, the current trajectory. For example, distance 100
    // at 90 degrees gives roughly (0, 100).
    xy[0] = this.distance * Math.cos(Math.toRadians(angle));
    xy[1] = this.distance * Math.sin(Math.toRadians(angle));
    return xy;
  }

  /**
   * Sets the position of the measurement, relative to the current position of
   * the Relatum.
   * 
   * <pre>
   * Precondition: xy != null
   *               Also: the angle will be put within range
   *                   [0..MAX_POSS_ANGLE).
   * </pre>
   * 
   * @param xy
   *                  x- and y-coordinate
   */
  public void setXY(double[] xy)
  {
    // The fields are written directly, so the range checks and logging of setDistance and setAngle
    // do not run. Distance is rounded to the nearest unit.
    this.distance = (int) Math.round(Math.sqrt(xy[0] * xy[0] + xy[1] * xy[1]));
    // atan2 returns -180..180 degrees. Adding 360 and taking mod 360 maps this to 0..359. For
    // example, (0, -5) gives -90, which becomes 270, and a rounded 360 becomes 0.
    this.angle = ((int) Math.round(Math.toDegrees(Math.atan2(xy[1], xy[0])))+360 )%360;
  }

  /**
   * Get the confidence of the measured distance. This is just an ad-hoc
   * estimation based on the fact that more transducers give better readings in
   * combined measurements.
   * 
   * @return percent of confidence
   */
  public int getConfidenceDistance()
  {
    // Only 1 to 3 transducers have a value. Any other count, including 0, returns
    // UNDEFINED_DISTANCE (-1).
    int result;
    switch (this.transducers) {
    case 1:
      result = 65;
      break;
    case 2:
      result = 35;
      break;
    case 3:
      result = 25;
      break;
    default:
      result = UNDEFINED_DISTANCE;
      break;
    }
    return result;
  }

  /**
   * Get the confidence of the measured angle. This is just an ad-hoc estimation
   * based on the fact that more transducers give better readings in combined
   * measurements.
   * 
   * @return percent of confidence
   */
  public int getConfidenceAngle()
  {
    // Only 1 to 3 transducers have a value. Any other count returns UNDEFINED_ANGLE (-1).
    int result;
    switch (this.transducers)
    {
    case 1:
      result = 35;
      break;
    case 2:
      result = 15;
      break;
    case 3:
      result = 15;
      break;
    default:
      result = UNDEFINED_ANGLE;
      break;
    }
    return result;
  }

  /**
   * This method returns the timestamp of when the measurement was performed.
   * The timestamp is not network-dependent.
   * 
   * @return the timestamp in milliseconds
   */
  public long getTimeStamp()
  {
    return this.timeStamp;
  }

  /**
   * If the time parameter is &lt;= Device.UNDEFINED_TIME, the timestamp is set
   * to Device.UNDEFINED_TIME.
   * 
   * @param time
   * @return boolean whether the given time was accepted
   */
  private boolean setTimeStamp(long time)
  {
    // Private. Only fromData and fromString replace the creation timestamp this way.
    if (time > Device.UNDEFINED_TIME)
    {
      this.timeStamp = time;
      return true;
    }
    this.timeStamp = Device.UNDEFINED_TIME;
    logger.debug("Timestamp not defined: time=" + time);
    return false;
  }

  public int getTransducers()
  {
    return this.transducers;
  }

  /**
   * If the number of transducers is &lt;= UNDEFINED_TRANSDUCER or &gt;
   * MAX_TRANSDUCER, the number of transducers is not changed
   * 
   * @param transducers
   *                  number of transducers to update the number of transducers
   *                  to
   * @return boolean the number of transducers is changed
   */
  public boolean setTransducers(int transducers)
  {
    // Because UNDEFINED_TRANSDUCER is -1, a count of 0 is accepted here, but isValid then reports
    // the measurement as invalid.
    if (transducers > UNDEFINED_TRANSDUCER
        && transducers <= MAX_TRANSDUCER)
    {
      this.transducers = transducers;
      return true;
    }
    logger.debug("transducer out of valid range; transducer input was :"
        + transducers);
    transducers = INVALID_TRANSDUCER;
    return false;
  }

  public boolean getMoving()
  {
    return this.moving;
  }

  public void setMoving(boolean move)
  {
    this.moving = move;
  }

  public SensorReading getSensorReading()
  {
    return this.sensorReading;
  }

  public void setSensorReading(SensorReading sensorReading)
  {
    this.sensorReading = sensorReading;
  }

  /**
   * @return the relateTime
   */
  public int getRelateTime()
  {
    return this.relateTime;
  }

  /**
   * @param relateTime
   *                  the device time to set
   */
  public boolean setRelateTime(int relateTime)
  {
    if (relateTime > Device.UNDEFINED_TIME)
    {
      this.relateTime = relateTime;
      return true;
    }
    this.relateTime = Device.UNDEFINED_TIME;
    logger.debug("Relate time out of defined range; relateTime:" + relateTime);
    return false;
  }

  /**
   * Compares only the device/relatum pair, so readings of the same link taken at different times
   * match.
   */
  public boolean sameDevicesAs(Measurement measurement)
  {
    return measurement != null && this.relatumId == measurement.getRelatumId()
        && this.deviceId == measurement.getDeviceId();
  }

  public Object clone()
  {
    // The two-arg constructor revalidates the ids and gives the clone a fresh SensorReading. If
    // the original has none, the clone keeps that empty one instead of null.
    Measurement clone = new Measurement(relatumId, deviceId);
    clone.angle = this.angle;
    clone.distance = this.distance;
    clone.moving = this.moving;
    clone.relateTime = this.relateTime;
    if (this.sensorReading != null)
    {
      clone.setSensorReading((SensorReading) (this.sensorReading.clone()));
    }
    // Overwrites the constructor's current time so the copy keeps the original timestamp. The
    // other fields are copied as they stand, bypassing the setters.
    clone.timeStamp = this.timeStamp;
    clone.transducers = this.transducers;
    clone.invalidFlag = this.invalidFlag;
    return clone;

  }

  /**
   * Performs a complete comparison of all values.
   * 
   * @param m
   *                  measurement to be compared
   * @return returns if all values of the two measurements are equal
   */
  public boolean sameAs(Measurement m)
  {
    boolean result = false;
    if (m != null)
    {
      // sensorReading and invalidFlag are not part of this comparison.
      result = this.relatumId == m.getRelatumId()
          && this.deviceId == m.getDeviceId()
          && this.distance == m.getDistance() && this.angle == m.getAngle()
          && this.timeStamp == m.getTimeStamp()
          && this.relateTime == m.getRelateTime()
          && this.transducers == m.getTransducers()
          && this.moving == m.getMoving();
    }
    return result;
  }

  public String toString()
  {
    // fromString parses this text by the labels deviceId, relatumId, dist, angle, rtime, trans,
    // timestamp and move. Renaming a label or changing the trailing " ]" breaks parsing.
    StringBuffer result = new StringBuffer(250);
    result.append("[measurement: deviceId=" + deviceId);
    result.append(" \trelatumId=" + relatumId);
    result.append(" \tdist=" + distance);
    result.append(" \tangle=" + angle);
    result.append(" \trtime=" + relateTime);
    result.append(" \ttrans=" + transducers);
    result.append("\ttimestamp=" + timeStamp);
    result.append("\tmove=" + moving);
    if (sensorReading != null)
    {
      result.append("\tsensorReading=" + sensorReading.toString());
    }
    result.append(" ]");

    return result.toString();
  }

  /**
   * Converts the measurement object into a space separated data string.
   * 
   * @return the data string
   */
  public String toData()
  {
    // fromData reads these fields by position in exactly this order, with booleans as 1/0. Note
    // that deviceId comes before relatumId here, the reverse of the constructor's argument order.
    String data = deviceId + " " 
      + relatumId + " "
      + distance + " "
      + angle + " " 
      + transducers + " "
      + (moving ? 1 : 0) + " " 
      + timeStamp + " " 
      + relateTime + " "
      + (invalidFlag ? 1:0);
    return data;
  }

  /**
   * This method converts a string that was generated by toData() back to a
   * Measurement object.
   * 
   * @param data
   *                the data string to convert back to the measurement
   * @return Measurement the Measurement object which was represented by the
   *         data input string
   */
  public static Measurement fromData(String data)
  {

    // Splits on single whitespace characters, so repeated spaces give empty fields and parseInt
    // throws. Fewer than eight fields throws an index exception. The ninth field is optional, and
    // strings without it read as not invalid.
    String[] dataArray = data.split("\\s");
    int deviceId = Integer.parseInt(dataArray[0]);
    int relatumId = Integer.parseInt(dataArray[1]);
    int distance = Integer.parseInt(dataArray[2]);
    int angle = Integer.parseInt(dataArray[3]);
    int transducers = Integer.parseInt(dataArray[4]);
    boolean moving = Integer.parseInt(dataArray[5]) != 0;
    long timeStamp = Long.parseLong(dataArray[6]);
    int relateTime = Integer.parseInt(dataArray[7]);
    boolean invalid=false; 
    if (dataArray.length>=9) {
      invalid = Integer.parseInt(dataArray[8]) != 0;
    }

    // Values pass through the setters, so out-of-range fields become undefined rather than
    // failing. The parsed timestamp then replaces the construction time.
    Measurement result = new Measurement(relatumId, deviceId, distance, angle);
    result.setTransducers(transducers);
    result.setMoving(moving);
    result.setTimeStamp(timeStamp);
    result.setRelateTime(relateTime);
    result.setInvalidFlag(invalid);
    return result;
  }

  /**
   * This method converts a string that was generated by Measurement.toString()
   * back to a Measurement object.
   * @param measurement
   *                String from toString()
   * @return Measurement full Measurement object from String input
   */
  public static Measurement fromString(String measurement)
  {
    Measurement result;
    if (measurement != null)
    {
      String backup=new String(measurement);
      // extract the variables from the measurement string
      StringTokenizer tokenizer = new StringTokenizer(measurement);
      String[] tokens = new String[tokenizer.countTokens()];
      int index = 0;

      while (tokenizer.hasMoreTokens())
      {
        tokens[index] = tokenizer.nextToken();
        index++;
      }
      // create the new measurement based on the tokens
      int deviceId = getIntfromArray(tokens, "deviceId");
      int relatumId = getIntfromArray(tokens, "relatumId");
      int distance = getIntfromArray(tokens, "dist");
      int angle = getIntfromArray(tokens, "angle");

      result = new Measurement(relatumId, deviceId, distance, angle);

      result.setRelateTime(getIntfromArray(tokens, "rtime"));
      result.setTransducers(getIntfromArray(tokens, "trans"));
      result.setTimeStamp(getLongfromArray(tokens, "timestamp"));
      result.setMoving(getBooleanfromArray(tokens, "move"));
      
      //get the sensorReading
      int startSensorReading = backup.indexOf("sensorReading=");
      // The nested reading is expected to end in "]", so the whole text ends in "] ]".
      int endSensorReading = backup.indexOf("] ]");
      SensorReading newSensorReading = new SensorReading();
      if (startSensorReading >=0 && endSensorReading>=0) {
        // 14 is the length of "sensorReading=". The +1 keeps the reading's own closing "]" and
        // drops the measurement's " ]". If either marker is missing, an empty SensorReading is set
        // instead.
        String sr = backup.substring(startSensorReading+14, endSensorReading+1);
        newSensorReading = SensorReading.fromString(sr);
      }
      result.setSensorReading(newSensorReading);
    }
    else
    {
      result = null;
    }

    return result;
  }

  /**
   * Parses the text after the last "=" of a matching token; "dist=120" gives 120. A non-numeric
   * value throws NumberFormatException, and no match returns -1.
   */
  private static int getIntfromArray(String[] tokens, String keyword)
  {
    int result = -1;
    if (keyword != null)
    {
      for (int i = 0; i < tokens.length; i++)
      {
        if (tokens[i].indexOf(keyword) >= 0)
        {
          StringTokenizer st = new StringTokenizer(tokens[i], "=");
          String number = "";
          while (st.hasMoreTokens())
          {
            number = st.nextToken();
          }
          result = Integer.parseInt(number);
        }

      }
    }
    return result;

  }
  
  private static long getLongfromArray(String[] tokens, String keyword)
  {
    long result = -1;

    for (int i = 0; i < tokens.length; i++)
    {
      if (tokens[i].indexOf(keyword) >= 0)
      {
        StringTokenizer st = new StringTokenizer(tokens[i], "=");
        String number = "";
        while (st.hasMoreTokens())
        {
          number = st.nextToken();
        }
        result = Long.parseLong(number);
      }
    }

    return result;

  }
  /**
   * True only for the exact text "true". A missing key or any other value gives false.
   */
  private static boolean getBooleanfromArray(String[] tokens,
      String keyword)
  {
    boolean result = false;

    for (int i = 0; i < tokens.length; i++)
    {
      if (tokens[i].indexOf(keyword) >= 0)
      {
        StringTokenizer st = new StringTokenizer(tokens[i], "=");
        String booleanVar = null;
        while (st.hasMoreTokens())
        {
          booleanVar = st.nextToken();
        }
        if(booleanVar!=null) result = booleanVar.toString().compareTo("true") == 0;
      }
    }
    return result;

  }

  public boolean getInvalidFlag() {
    return this.invalidFlag;
  }

  public void setInvalidFlag(boolean flag) {
    this.invalidFlag = flag;
  }
  
  /**
   * One to three transducers give 1.0, 0.5 and 0.2. Any other count falls back to 1.0, the same as
   * a single transducer.
   */
  public double getConfidenceX() {
    double result;
    switch (this.transducers) {
    case 1:
      result = 1.0;
      break;
    case 2:
      result = 0.5;
      break;
    case 3:
      result = 0.2;
      break;
    default:
      result = 1.0;
      break;
    }
    return result;
  }
  
  public double getConfidenceY() {
    double result;
    switch (this.transducers) {
    case 1:
      result = 1.0;
      break;
    case 2:
      result = 0.5;
      break;
    case 3:
      result = 0.2;
      break;
    default:
      result = 1.0;
      break;
    }
    return result;
  }
}
