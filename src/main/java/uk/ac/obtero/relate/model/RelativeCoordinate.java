/*
 * Stores one device's position as integer x and y, together with a heading in degrees, a
 * confidence, an owner id, the id of the local device that formed the coordinate, and a timestamp.
 * The constructors and setters normalise their input: doubles are rounded, headings outside 0..360
 * become -1 (or stay -999), and confidence outside 0..1 becomes -1. The geometry methods
 * (distanceTo, angleTo, angleDiff and the two rotations) read and change these fields in place.
 * toString and toData give readable and space-separated text forms.
 */
package uk.ac.obtero.relate.model;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class RelativeCoordinate implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	protected static Logger logger = Logger.getLogger(RelativeCoordinate.class);


	
	
	
/////////////////////////////////////////////////////
//                  Private data
/////////////////////////////////////////////////////	
	

	// x coordinate
	private int x;
		
	// y coordinate
	private int y;
	
	// rotation
	private int angle;


	/**
	 * Either in 0..1 or -1, because setConfidence maps every other value to -1.
	 */
	private double confidence;
	
	// owner of coordinate
	private int idOfCordinateOwner;
	
	// device that formed the relative coordinate
	private int idOfLocalDevice;

	/**
	 * -1 when a constructor without a timestamp argument is used.
	 */
	private long timestamp;

/////////////////////////////////////////////////////
//                   Constructors
/////////////////////////////////////////////////////


	public RelativeCoordinate(final double x, final double y, final double angle, 
							  final double confidence, final int idOfCordinateOwner, 
							  final int idOfLocalDevice, final long timestamp) {
					
		this.timestamp = timestamp;
		
		this.x = (int) Math.round(x);
		this.y = (int) Math.round(y);
		
		// Goes through setAngle so that out-of-range headings are normalised here as well; the
		// range check is made before rounding, so 360.3 becomes -1 while 359.6 becomes 360.
		setAngle(angle);
		
		setConfidence(confidence);
	
	    this.idOfCordinateOwner = idOfCordinateOwner;
	    this.idOfLocalDevice = idOfLocalDevice;
	}


	public RelativeCoordinate(final int x, final int y, final int angle, 
			  final double confidence, final int idOfCordinateOwner, 
			  final int idOfLocalDevice, final long timestamp) {
		
		this.timestamp = timestamp;
		
		this.x = x;
		this.y = y;
		
		setAngle(angle);
		
		setConfidence(confidence);
		
		this.idOfCordinateOwner = idOfCordinateOwner;
		this.idOfLocalDevice = idOfLocalDevice;
}


	public RelativeCoordinate(final double x, final double y, final double angle, 
							  final double confidence, final int idOfCordinateOwner, 
							  final int idOfLocalDevice) {
		this(x, y, angle, confidence, idOfCordinateOwner, idOfLocalDevice, -1);
	}


	public RelativeCoordinate(final int x, final int y, final int angle, 
			  final double confidence, final int idOfCordinateOwner, 
			  final int idOfLocalDevice) {
		// The missing timestamp defaults to -1.
		this(x, y, angle, confidence, idOfCordinateOwner, idOfLocalDevice, -1);
	}
	
	public RelativeCoordinate() {
		// All arguments are ints, so this selects the int constructor: angle 0, confidence 0 and
		// ids and timestamp -1.
		this(0,0,0,0,-1,-1,-1);
	}

	
/////////////////////////////////////////////////////
//                   Accessors
/////////////////////////////////////////////////////


	public int getAngle() {
		return angle;
	}
	
	/**
	 * Returns the same field as getTimestamp.
	 */
	public long getTimeStamp() {
		return timestamp;
	}


	public void setAngle(final double angle) {
						
		double anglecp = angle;	

		// Keeps 0..360 inclusive; -999 is kept as it is and every other value outside the range
		// becomes -1, e.g. 400 gives -1 and -30 gives -1.
		if ( angle < 0 || angle > 360 ) {
			
		    if ( angle != -999)
		        anglecp = -1;
		    else
		        anglecp = -999;
		}

		this.angle =  (int) Math.round(anglecp);
			
	}


	public void setAngle(final int angle) {
		
		int anglecp = angle;	

		if ( angle < 0 || angle > 360 ) {
			
		    if ( angle != -999)
		    	anglecp = -1;
		    else
		    	anglecp = -999;
		}

		this.angle =  anglecp;
			
	}
	

	public double getConfidence() {
		return confidence;
	}
	
	
	public void setConfidence(final double conf) {
		
		double cnf = conf;
		
		// Keeps values in 0..1; anything else, such as 1.5 or -0.2, is stored as -1.
		if (cnf < 0 || cnf > 1) {
			cnf = -1;
		}
		
		confidence = cnf;
	}

	public int getX() {
		return x;
	}


	
	public void setX(final double x) {
	    this.x = (int) Math.round(x);
	}
	
	
	public void setX(final int x) {
	    this.x = x;
	}




	public int getY() {
		return y;
	}


	public void setY(final double y) {
		this.y = (int) Math.round(y);
	}
	
	
	public void setY(final int y) {
	    this.y = y;
	}

	

	//////////////////////////////////////////////////
	//                 Public Methods
	//////////////////////////////////////////////////

	
	public int distanceTo(final RelativeCoordinate coord) {
		
		double result = -1;

		// A null argument leaves -1, which rounds to -1; for example (0,0) to (3,4) gives
		// sqrt(9+16) = 5.
		if (coord != null)
			result = Math.sqrt(	(coord.getX() - this.x) * (coord.getX() - this.x) +
								(coord.getY() - this.y) * (coord.getY() - this.y) );
		
		return (int) Math.round(result);
	}
	
	
	public int angleTo(final RelativeCoordinate coord) {
		if (coord == null)
			throw new IllegalArgumentException("argument must be a RelativeCoordinate");
		
		// Atan2 for angle to destination
		
		// between -180 and 180
		
		double result = (Math.toDegrees(Math.atan2(coord.getY() - this.y, coord.getX() - this.x)) + 360) % 360;
		
		// between 0 and 360
		
		result = result + (360 - this.angle); 
		
		// Subtracting this heading makes the result a bearing relative to the way this coordinate
		// faces. Example: this at (0,0) with angle 90 and coord at (0,100): atan2 gives 90, 90 +
		// 270 = 360, and 360 % 360 = 0. Rounding can still return 360, e.g. for 359.7.
		result = result % 360;
		
		if (result < 0 || result > 360)
			logger.error("angleTo method returned "+result+
						", this is an error as it should be between 0 and 359 degrees");
 
		return (int) Math.round(result);
	}
	
	public int angleDiff(final RelativeCoordinate coord) {
		int result = -1;
		
		if (coord != null) {
							
			// Heading of this minus heading of coord, brought into range: 10 - 350 = -340, plus
			// 360 gives 20. If the result is still negative after one correction, for example -999
			// - 0 = -999, which gives -639, -1 is returned.
			result = this.angle - coord.getAngle();
			if (result < 0)
				result += 360;
			else if (result > 360)
				result -= 360;
				
			if (result < 0)
				result = -1;		
		
		}
	
		return result;
	}	
	
	
	
	/**
	 * Counterclockwise rotation by angle degrees. The stored angle is truncated and not wrapped, so
	 * 350 + 20.7 gives 370.
	 */
	public void rotateAroundOrigin(final double angle) {
		
		double radians = Math.toRadians(angle);
				
		this.angle = (int) (this.angle + angle);
		
		// tmpX is needed because the new y must be computed from the old x. Example, 90 degrees:
		// (100,0) gives x = round(about 0) = 0 and y = round(100) = 100.
		double tmpX = (x * Math.cos(radians)) - (y * Math.sin(radians));
		y = (int) Math.round((x * Math.sin(radians)) +  (y * Math.cos(radians)));
		x = (int) Math.round(tmpX);
		
	}


	/**
	 * @param quarterTurns
	 * 	number of quarter turns:
	 * 	1 = 90°
	 * 	2 = 180°
	 * 	3 = 270°
	 * 	any other value = no rotation
	 */
	public void rotateAroundOriginFixed(int quarterTurns) {
		
		logger.debug("input of rotation:"+quarterTurns);
		
		// Values above 3 are reduced mod 4: 4 becomes 0 (no rotation), 5 becomes 1 and 6 becomes
		// 2. Negative values fall to default.
		if (quarterTurns > 3)
			quarterTurns = quarterTurns % 4;
		
		// Case 1 maps (x,y) to (-y,x), case 2 to (-x,-y) and case 3 to (y,-x); e.g. (100,0)
		// becomes (0,100), (-100,0) and (0,-100).
		switch (quarterTurns) {
		
			case 1: logger.debug("rotate case 1:");
					logger.debug("before rotation [ "+this.x+", "+this.y+" ]");
					this.angle += 90; 
					int tmpX = -y;
					y = x;
					x = tmpX;
					logger.debug("after rotation [ "+this.x+", "+this.y+" ]");
					break;
						
			case 2: logger.debug("rotate case 2:");
					logger.debug("before rotation [ "+this.x+", "+this.y+" ]");
					this.angle += 180; 
					x = -x;
					y = -y;
					logger.debug("after rotation [ "+this.x+", "+this.y+" ]");
					break;			
			
			case 3: logger.debug("rotate case 3:");
					logger.debug("before rotation [ "+this.x+", "+this.y+" ]");
					this.angle += 270; 
					tmpX = y;
					y = -x; 
					x = tmpX;
					logger.debug("after rotation [ "+this.x+", "+this.y+" ]");
					break;					
				
			default: break;
		}
			
		// Refers to the field, since no parameter here is named angle; it wraps only at 360 or
		// above, so negative headings stay as they are.
		if (angle >= 360)
			angle = angle % 360;		
			
	}


	public String toString() {
		
		String result = "[RelativeCoordinate: ";   
		
			result += "x=" + getX() + " \ty=" + getY() + " ";
		// The heading and confidence are left out when they hold -1; the timestamp is never
		// printed.
		if (getAngle() != -1)
			result += " \tangle=" + getAngle() + " ";
		if (getConfidence() != -1)
			result += " \tconfidence=" + getConfidence() + " ";
		result += " \towner_id=" + idOfCordinateOwner + " ";		
		result += " \tlocal_device_id=" + idOfLocalDevice + " ";		
		result += "]";
		
		return result;
	}


	public String toData() {
		
		// Order: local device id, owner id, x, y, angle, confidence, timestamp, each followed by
		// one space, including a trailing space.
		String data = this.idOfLocalDevice + " " + this.idOfCordinateOwner + " " +
					  this.x + " " + this.y + " " + this.angle + " " + 
					  this.confidence + " " + this.timestamp + " ";
					 
		return data;
	}

	
	public int getModelOwnerId() {
		// Returns the local device id, not the owner id.
		return idOfLocalDevice;
	}


	@Override
	public Object clone() {

		// The fields are copied directly rather than through setAngle or setConfidence, so the
		// stored values are kept exactly, -999 included.
		RelativeCoordinate result = new RelativeCoordinate();
		
		result.angle = this.angle;
		result.confidence = this.confidence;
		result.idOfCordinateOwner = this.idOfCordinateOwner;
		result.idOfLocalDevice = this.idOfLocalDevice;
		result.x = this.x;
		result.y = this.y;
		result.timestamp = this.timestamp;
		
		return result;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}


	public int getIdOfCordinateOwner() {
		return idOfCordinateOwner;
	}


	public void setIdOfCordinateOwner(final int idOfCordinateOwner) {
		this.idOfCordinateOwner = idOfCordinateOwner;
	}


	public int getIdOfLocalDevice() {
		return idOfLocalDevice;
	}


	public void setIdOfLocalDevice(final int idOfLocalDevice) {
		this.idOfLocalDevice = idOfLocalDevice;
	}



}
