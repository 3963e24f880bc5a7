package uk.ac.obtero.relate.filter;

import java.util.HashMap;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Key;
import uk.ac.obtero.relate.core.Measurement;

/**
 * Kalman filter smoothing the x and y coordinates of a measurement
 * separately, with a position/velocity state per (device, relatum) pair.
 */
public class KalmanFilter extends Filter {
	
    private static Logger logger = Logger.getLogger(KalmanFilter.class);

	private double r;
	private static double DEFAULT_MEASURE_NOISE = 100.0d;

	private double accelerationVariance;
	private static double DEFAULT_ACCELERATION_NOISE = 200.0d;
	
	private double friction;
	private static double DEFAULT_FRICTION = 0.8d;
	
	private boolean fillin;
	private int startup;
		
	/**
	 * Observation vector [1, 0]: selects position from the state [position, velocity], so the
	 * measurement is compared with position only.
	 */
	double[] c;			// helper vector
	
	// hash tables to store the latest estimate for a (id1,id2) key pair
	protected HashMap estimatedStateX;	// keeps track of estimated x state
	protected HashMap estimatedStateY;	// keeps track of estimated y state
	protected HashMap pX;				// keeps track of variance in x estimate
	protected HashMap pY;				// keeps track of variance in y estimate
	protected HashMap timestamp;		// keeps track of last update timestamp for key (id1,id2)

	protected HashMap avgInnovationX;	// keeps track of average innovation in x
	protected HashMap avgInnovationY;	// keeps track of average innovation in y
	/**
	 * alpha weights the newest innovation in the running average. limit is the ratio of innovation
	 * to that average above which a sample is rejected.
	 */
	protected double alpha, limit;		// parameters for moving average and outlier elimination
		
	/**
	 * Updates est and p in place: est = A est and p = A p A' + q. estold and ap hold the old
	 * values, because each output entry reads entries that are overwritten earlier.
	 */
	private void predict( double[] est, double[][] A, double[][] p, double[][] q) {	
		
		// given estimates we do an a priori update for the next iteration
		// estimate
		// note that there is no need for any [nextx] matrix because A can be pre-multiplied by the actual matrix.
		double[] estold = est.clone();
		est[0] = A[0][0] * estold[0] + A[0][1] * estold[1];
		est[1] = A[1][0] * estold[0] + A[1][1] * estold[1];
		
		// update variance
		double[][] ap = new double[2][2];
		
		ap[0][0] = A[0][0] * p[0][0] + A[0][1] * p[1][0];
		ap[0][1] = A[0][0] * p[0][1] + A[0][1] * p[1][1];
		ap[1][0] = A[1][0] * p[0][0] + A[1][1] * p[1][0];
		ap[1][1] = A[1][0] * p[0][1] + A[1][1] * p[1][1];
		
		p[0][0] = ap[0][0] * A[0][0] + ap[0][1] * A[0][1] + q[0][0];
		p[0][1] = ap[0][0] * A[1][0] + ap[0][1] * A[1][1] + q[0][1];
		p[1][0] = ap[1][0] * A[0][0] + ap[1][1] * A[0][1] + q[1][0];
		p[1][1] = ap[1][0] * A[1][0] + ap[1][1] * A[1][1] + q[1][1];

	}
	
	/**
	 * Measurement update with gain m = P C' / S. It changes est and p in place, so the caller's
	 * arrays hold the result.
	 */
	private void update( double innovation, double[] est, double r, double[][] p) {		
		
		// calculate the innovation covariance S = C*P*C' + R
		double s = c[0] * c[0] * p[0][0] + c[1] * c[0] * p[0][1] + c[0] * c[1] * p[1][0] + c[1] * c[1] * p[1][1] + r;
		
		// M = P*C'*inv(S)
		double[] m = new double[2];
		m[0] = ( c[0]*p[0][0] + c[1]*p[0][1] ) / s;
		m[1] = ( c[0]*p[1][0] + c[1]*p[1][1] ) / s;
		
		double[][] pold = new double[][] { p[0].clone(), p[1].clone() };

		// now calculate P; I is the identity matrix and
		// P = (I - M*C)*P
		p[0][0] = ( 1 - m[0]*c[0] )*pold[0][0] - m[0]*c[1]*pold[1][0];
		p[0][1] = ( 1 - m[0]*c[0] )*pold[0][1] - m[0]*c[1]*pold[1][1];
		p[1][0] = - m[1]*c[0]*pold[0][0] + ( 1 - m[1]*c[1] )*pold[1][0];
		p[1][1] = - m[1]*c[0]*pold[0][1] + ( 1 - m[1]*c[1] )*pold[1][1];
		
		// estimated system state
		est[0] = est[0] + m[0] * innovation;
		est[1] = est[1] + m[1] * innovation;
			
	}

	public Measurement filter(Measurement m) {

		logger.debug("beginning filtering");
		
		if(m==null) {
			
		    logger.warn("exit on null measurement, it would be nice if this didn't happen\n");
			return null;
			
		}
		
		boolean invalid = m.getInvalidFlag();
		// fillin is set to true by the constructor, so invalid measurements go on to be replaced
		// by a prediction once the pair has state.
		if(invalid && !fillin) {
			logger.debug("exit on invalid measurement and no fill in\n");
			return m;
		}
				
		Key key = new Key(m.getDeviceId(), m.getRelatumId());
		
		double[] newXY = m.getXY();
		long newTimestamp = m.getTimeStamp();
		Long oldTimestamp = (Long) timestamp.get(key);
		
		logger.info("(deviceId, relatumId) = ("+m.getDeviceId()+", "+m.getRelatumId()+")");
		logger.info("	raw xy coordinates are ("+newXY[0]+", "+newXY[1]+") "+( m.getInvalidFlag() ? "INVALID" : ""));
		
		if(oldTimestamp==null) {
            
            // Only a valid first measurement seeds the state. An invalid first measurement is
            // returned unchanged, and the pair stays uninitialised.
            if(!invalid) {
    		    
    		    // put in the initial estimate
    		    this.estimatedStateX.put(key, new double[] {newXY[0], 0d});
    		    this.estimatedStateY.put(key, new double[] {newXY[1], 0d});
    		
    			this.timestamp.put(key, new Long( newTimestamp));
    		
    			logger.debug("first valid measurement: initialising state and timestamp");
    			
            }
    		
			logger.debug("exit on first measurement\n");
			return m;
			
		}
		
		// Timestamps are taken as milliseconds and converted to seconds, e.g. 1250 ms apart gives
		// delta = 1.25.
		double delta = ((double)newTimestamp - (double) oldTimestamp.longValue()) / 1000d;
	    
		logger.debug("last timestamp was "+oldTimestamp+", delta since last measurement="+delta);
		
		// the process noise is derived from the acceleration variance
		// and mapped onto a matrix
		double[][] q = new double[2][2];
		// With the default acceleration noise of 200 (variance 40000) and delta = 1, q00 = q01 =
		// q11 = 10000.
		q[0][0] = this.accelerationVariance * Math.pow( delta, 4) / 4d;
		q[1][0] = q[0][1] = this.accelerationVariance * Math.pow( delta, 3) / 4d;
		q[1][1] = this.accelerationVariance * Math.pow( delta, 2) / 4d;
		
		// state transition matrix for the reported time difference
		double[][] a = new double[2][2];
		a[0][0] = 1d;
		// Friction keeps only (1 - friction) of the velocity each step, regardless of delta. The default
		// 0.8 keeps 20%.
		a[0][1] = delta * (1d-this.friction);
		
		a[1][0] = 0d;
		a[1][1] = 1d - this.friction;
		
		// retrieve the previous estimates
		double[] x = (double[]) estimatedStateX.get( key);
		double[] y = (double[]) estimatedStateY.get( key);
		
		if(x==null || y==null) {
		    
			logger.warn("estimate fetched from table was null, used key "+key+", this shouldn't happen");
			return m;
			
		}
		
		logger.debug("previous estimation was x[0]="+x[0]+" x[1]="+x[1]);
		logger.debug("previous estimation was y[0]="+y[0]+" y[1]="+y[1]);
		
		// retrieve the previous variance of the estimates
		double[][] covX = (double[][]) pX.get( key);
		double[][] covY = (double[][]) pY.get( key);
		
		// if variance is null we are dealing with the first estimate at hand: expand process noise
		if(covX==null || covY==null) {
			
			covX = new double[2][2];
			covX[0][0] = this.startup * q[0][0];
			covX[0][1] = q[0][1];
			covX[1][0] = q[1][0];
			covX[1][1] = this.startup * q[1][1];
			
			covY = new double[2][2];
			covY[0][0] = this.startup * q[0][0];
			covY[0][1] = q[0][1];
			covY[1][0] = q[1][0];
			covY[1][1] = this.startup * q[1][1];
			
			// predict and update change these arrays in place, so the tables keep the latest variance
			this.pX.put( key, covX);
			this.pY.put( key, covY);
			
		}
		
		this.predict( x, a, covX, q);
		this.predict( y, a, covY, q);
		
		logger.debug("current estimation is x[0]="+x[0]+" x[1]="+x[1]);
		logger.debug("current estimation is y[0]="+y[0]+" y[1]="+y[1]);
		
		// An invalid measurement is replaced by the predicted position, and its flag is cleared.
		// It gets a transducer count of 1 so a transducer check with the default minimum of 1
		// passes it.
		if(invalid) {
			
			m.setXY( new double[] { x[0], y[0] });
			// set a valid transducer count for the filled in measurement
			m.setTransducers( 1);
			
			m.setInvalidFlag( false);
			
			// the state was predicted up to this measurement
			this.timestamp.put( key, new Long( newTimestamp));
			
			logger.debug("exit on invalid and estimation\n");
			return m;

		}
		
		// Innovation is the measured coordinate minus the predicted position, since c picks
		// position from the state.
		double innovationX = newXY[0] - (c[0]*x[0] + c[1]*x[1]);
		double innovationY = newXY[1] - (c[0]*y[0] + c[1]*y[1]);
		
		logger.debug("innovation is ("+innovationX+", "+innovationY+")");
	
		// check innovation against params
		Double avgX = (Double) this.avgInnovationX.get(key);
		Double avgY = (Double) this.avgInnovationY.get(key);
		
		// The first innovation only seeds the average, so outlier rejection starts from the second
		// innovation after initialisation.
		if(avgX!=null && avgY!=null) {
			
			// exponentially weighted average of the innovation magnitude
			Double newAvgX = new Double( Math.sqrt( Math.pow(avgX.doubleValue() * ( 1d - this.alpha ), 2d) + Math.pow(innovationX * this.alpha, 2d)));
			Double newAvgY = new Double( Math.sqrt( Math.pow(avgY.doubleValue() * ( 1d - this.alpha ), 2d) + Math.pow(innovationY * this.alpha, 2d)));
			
			this.avgInnovationX.put(key, newAvgX);
			this.avgInnovationY.put(key, newAvgY);
			
			// if innovation is off for any coordinate make predicted value the new s coordinate and reject sample
			if((Math.abs(innovationX)/avgX)>this.limit || (Math.abs(innovationY)/avgY)>this.limit) {
				
				logger.debug( "outlier eliminated at timestamp "+newTimestamp);
				logger.debug( "innovation was ("+innovationX+", "+innovationY+")");
				logger.debug( "avg innovation was ("+avgX+", "+avgY+")");
				
				// replace the sample by the prediction
				m.setXY( new double[] { x[0], y[0] });
				
				// set a valid transducer count for the replaced measurement
				m.setTransducers( 1);
				
				// the state was predicted up to this measurement
				this.timestamp.put( key, new Long( newTimestamp));
				
				logger.debug("exit on outlier\n");
				return m;
				
			}
			
		} else {
		
			avgX = new Double( Math.abs( innovationX));
			avgY = new Double( Math.abs( innovationY));
			
			// first reading
			this.avgInnovationX.put( key, new Double( Math.abs( innovationX)));
			this.avgInnovationY.put( key, new Double( Math.abs( innovationY)));
			
		}
		
		// compute measurement noise for current reading
		double rX = this.r * m.getConfidenceX();
		this.update( innovationX, x, rX, covX);
		
		double rY = this.r * m.getConfidenceY();
		this.update( innovationY, y, rY, covY);
		
		logger.info("	filtered xy coordinates are ("+x[0]+", "+y[0]+")");
		
		// update the measurement with the filtered state estimate
		m.setXY( new double[] { x[0], y[0] });
		
		// save the current timestamp
		this.timestamp.put( key, new Long( newTimestamp));
		
		// move predicted state from before into the estimated state records for the next predictor step
		this.estimatedStateX.put( key, x);
		this.estimatedStateY.put( key, y);
		
		logger.debug("exit normal\n");
		
		return m;

	}
		
	public KalmanFilter(double measureNoise, double accelerationNoise, double friction) {

		logger.debug("initialising Kalman Filter");
		
		this.setFilterName("Kalman");
		
		estimatedStateX = new HashMap();
		estimatedStateY = new HashMap();
		pX = new HashMap();
		pY = new HashMap();
		timestamp = new HashMap();
		// Noise arguments are standard deviations stored as variances, e.g. 100 becomes r = 10000.
		// The getters return the square root.
		this.accelerationVariance = accelerationNoise*accelerationNoise;
		this.r = measureNoise*measureNoise;
		setFriction( friction);
		
		fillin = true;
		startup = 1;
		
		c = new double[2];
		c[0] = 1;
		c[1] = 0;
		
		avgInnovationX = new HashMap();;
		avgInnovationY = new HashMap();;
		alpha = 0.2;
		limit = 10d;
		
	}

	public KalmanFilter( ) {
		
		this( DEFAULT_MEASURE_NOISE, DEFAULT_ACCELERATION_NOISE, DEFAULT_FRICTION);
		logger.debug("finished initialising kalman filter with default values");
		
	}

	public double getMeasureNoise() {
		
		return Math.sqrt( this.r);
		
	}
	
	public double getAccelerationNoise() {
		
		return Math.sqrt( this.accelerationVariance);
		
	}
	
	public void setMeasureNoise( double sigma) {
		
		this.r = sigma*sigma;
		
	}
	
	public void setAccelerationNoise( double sigma) {
		
		this.accelerationVariance = sigma*sigma;
		
	}
	
	public void setFriction( double friction) {
		
		// Inclusive bounds: 0 keeps the full velocity each step, and 1 drops it entirely.
		if(friction<0d || friction>1d) {
			
			throw new IllegalArgumentException("friction must be between 0 and 1");		
			
		}
		
		this.friction = friction;
		
	}
	
	public double getFriction() {
		
		return this.friction;
		
	}
	
}
