package uk.ac.obtero.relate.model;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Computes coordinates of relatives from map tracing and observations.
 *
 * This class also does outlier elimination. The outlier elimination can be
 * switched off using the 'noelim' option.
 *
 * A note about the NLR algorithm: it tries to minimise a function of the form:
 *
 * chisq = sum((residual(i))^2 / (deviation(i)^2)) etc., [where residual(i) is
 * observed(i) - model(i)]
 */
public class NonLinearRegression {

  /** logger */
  private static Logger logger = Logger.getLogger(NonLinearRegression.class);

  // codes to indicate the type of the measurement

  public final static int TYPE_DISTANCE = 0;

  public final static int TYPE_ANGLE = 1;

  // values used to indicate "bad" computation

  private final static double BAD_COORDINATE_X = -999;

  private final static double BAD_COORDINATE_Y = -999;

  private final static double BAD_ANGLE = -999;

  // default values for measurements

  public final static int DEFAULT_DISTANCE_SIGMA = 30;

  public final static int DEFAULT_ANGLE_SIGMA = 45;

  /**
   * Maximum value of studentised residual that is regarded as OK.
   *
   * Fit points with a studentised residual less than this value are considered
   * to be acceptable. During the iteration, if one or more points exists with a
   * studentised residual larger than this, then the point with the largest one
   * is removed.
   */
  public final static double MAXOKSTURESIDUAL = 3.0d;

  /**
   * Maximum value of Cook's distance that is regarded as OK.
   *
   * Points with a Cook's distance larger than this are removed.
   */
  public final static int MAXOKCOOK = 100;

  /*
   * Error codes returned by NLR.
   */
  public final static int BAD_INVOCATION_SYNTAX = -1;

  public final static int NOT_ENOUGH_MEASUREMENTS_TO_REFERENCE = -6;

  public final static int SINGULAR_MATRIX = 1;

  public final static int NLR_FAILED_TO_CONVERGE = 2;

  public final static int INESTIMABLE_STANDARD_ERROR = 3;

  public final static int PERFECT_FIT = 4;

  public static final int NLR_MAX_ITERATIONS = 100;

  public static final double NLR_ACCEPTABLE_CHICHANGE = 1.0e-6;

  /** error code */
  private int errcode;

  /** tracer */
  private MapTrace mapTrace;

  /**
   * The data actually used by the NLR.
   */
  private RelativeCoordinate precomputed[] = null;

  /**
   * The coordinates computed by NLR.
   */
  private RelativeCoordinate nlrcomputedCoords[] = null;

  /** should eliminate highly-singular measurements? */
  private boolean noelim;

  /**
   * Outlier elimination is on by default.
   */
  public NonLinearRegression() {

    mapTrace = new MapTrace();
    errcode = 0;

    noelim = false;
  }

  /**
   * Runs the regression on the given observations and computes studentised
   * residuals and Cook's distances for each observation.
   *
   * @return array of {standard error, error code}
   */
  public double[] nlr2d(int[] rx, int[] tx, int[] obstype, double[] obs,
      double[] sig, int ndata, int numunits, double[] x, double[] y,
      double[] theta, int[] evalx, int[] evaly, int[] evaltheta, int msolve,
      double[] stures, double[] cook) {
    logger.debug("*** starting nlr2d ***");

    int de = 0, j = 0, k = 0;
    double stderr = -1;

    /* temp matrices for various things */
    double[][] X = null;
    double[][] XTX = null;
    double[][] invXTX = null;
    double[][] XinvXTX = null;
    double[] lev = null;

    /* row permutation from the LU decomposition */
    int[] rowperm = null;

    double[] obsmodel = null;
    double[] tempgrad = null;

    double rowinterchangesevenodd = 0.0d, thisres = 0.0d, otherres = 0.0d;

    double externalstu = 0.0d, internalstu = 0.0d;

    int mindependent = 0;

    /* for the result of this function */
    double[] result = new double[2];
    result[0] = -1;
    result[1] = 0;

    this.errcode = 0;

    int ma = 3 * numunits;

    /*
     * All array indices that refer to absolute positions must be bumped up by +1
     * (see Numerical Recipes).
     */
    double[] a = new double[ma + 1];
    int[] ia = new int[ma + 1];

    double[][] covar = new double[ma + 1][ma + 1];
    double[][] alpha = new double[ma + 1][ma + 1];

    /* We are now using triples (x,y,theta) to parametrise the state vector */
    for (de = 1; de <= numunits; de++) {
      // Unit de occupies a[3de-2..3de]. For example, unit 2 uses a[4] (x), a[5] (y) and a[6]
      // (theta). x, y, theta and the eval arrays are 1-based.
      a[3 * (de - 1) + 1] = x[de];
      a[3 * (de - 1) + 2] = y[de];
      a[3 * (de - 1) + 3] = theta[de];
      ia[3 * (de - 1) + 1] = evalx[de];
      ia[3 * (de - 1) + 2] = evaly[de];
      ia[3 * (de - 1) + 3] = evaltheta[de];
    }

    double[] atry = new double[ma + 1];
    double[] beta = new double[ma + 1];
    double[][] oneda = new double[msolve + 1][2];
    double[] da = new double[ma + 1];

    /* Numerical values initialised (see Numerical Recipes). */
    double lambda = -1.0d, chisq = -1.0d, ochisq = -1.0d, prevchisq = -1.0d, chichange =
        -1.0d;

    /* local storage for things */
    double returnVal[] = null;

    /* Now actually do the regression. */

    int numiterations;

    // The first two passes always run, because && binds tighter than ||. After that the loop
    // continues while the relative change is above the tolerance. It stops when lambda comes
    // back as zero or when the cap is reached.
    for (numiterations = 0; numiterations < 2 || numiterations < NLR_MAX_ITERATIONS
        && Math.abs(chichange) > NLR_ACCEPTABLE_CHICHANGE
        && lambda != 0; numiterations++) {
      prevchisq = chisq;
      // mrqmin returns {lambda, chisq, ochisq}, or null on a singular matrix. a, covar, alpha and
      // the work arrays carry state between passes.
      returnVal = NLRHelper.mrqmin(rx, tx, obstype, obs, sig, ndata, a, ia, msolve, ma,
          covar, alpha, chisq, ochisq, lambda, da, atry, beta, oneda);
      if (returnVal == null) {
        errcode = NonLinearRegression.SINGULAR_MATRIX;
        result[0] = -1;
        result[1] = errcode;
        logger.debug("nlr2d singular matrix detected by mrqmin (loop)");
        return result;
      }
      ochisq = returnVal[2];
      chisq = returnVal[1];
      lambda = returnVal[0];
      // This is the relative drop in chi-squared, positive when the fit improved. On the first
      // pass prevchisq is still -1, so the value is meaningless; hence two passes are forced. If
      // both values are 0 the result is NaN, which fails the test and ends the loop.
      chichange = (prevchisq - chisq) / prevchisq;

      logger.debug("Iteration: " + (numiterations + 1));
      logger.debug("chichange = " + chichange + " (stopping when chichange < "
        + NLR_ACCEPTABLE_CHICHANGE + ")");
      logger.debug("lambda = " + lambda);
    }

    /*
     * If the maximum number of iterations was reached then the regression did
     * not converge.
     */
    if (numiterations >= NLR_MAX_ITERATIONS) {

      errcode = NonLinearRegression.NLR_FAILED_TO_CONVERGE;
      result[0] = -1;
      result[1] = errcode;
      logger.debug("nlr2d failed to converge");
      return result;
    }

    /* One final run with lambda = 0 to evaluate the covariance. */
    lambda = 0.0d;
    returnVal = NLRHelper.mrqmin(rx, tx, obstype, obs, sig, ndata, a, ia, msolve, ma,
        covar, alpha, chisq, ochisq, lambda, da, atry, beta, oneda);
    if (returnVal == null) {
      errcode = NonLinearRegression.SINGULAR_MATRIX;
      result[0] = -1;
      result[1] = errcode;
      logger.debug("nlr2d singular matrix detected by mrqmin (last run)");
      return result;
    }

    /* This is the final value of chi^2. */
    chisq = returnVal[1];
    logger.debug("final chisq = " + chisq);

    /* Copy the solved parameters back. */
    for (de = 0; de < numunits; de++) {
      x[de + 1] = a[3 * de + 1];
      y[de + 1] = a[3 * de + 2];
      theta[de + 1] = a[3 * de + 3];
    }

    /*
     * Initialise the values for removing outliers.
     */
    for (k = 1; k <= ndata; k++) {
      stures[k] = 0.0d;
      cook[k] = 0.0d;
    }

    // These checks come after the copy-back, so solved coordinates are returned even when no
    // statistics can be formed. stures and cook stay zero.
    if (ndata < msolve) {
      /* not enough data */
      errcode = NonLinearRegression.INESTIMABLE_STANDARD_ERROR;
      result[0] = -1;
      result[1] = errcode;
      logger.debug("nlr2d inestimable standard error (not enough data)");
      return result;
    }
    if (ndata == msolve) {
      /* perfect fit */
      errcode = NonLinearRegression.PERFECT_FIT;
      result[0] = 0.0;
      result[1] = errcode;
      logger.debug("nlr2d perfect fit");
      return result;
    }

    /** Compute Standard Error. */
    stderr = Math.sqrt(chisq / (ndata - msolve));
    logger.debug("nlr2d stderr = " + stderr);

    // Returning here leaves all stures and cook at zero, so no outlier is flagged.
    if (stderr == 0.0d) {
      /* perfect fit for a reason other than ndata == msolve */
      result[0] = stderr;
      result[1] = errcode;
      return result;
    }

    /*
     * Compute studentised residuals and Cook's distances for removing bad points.
     * Only the parameters that are solved for (ia[] == 1) are taken into account.
     */

    tempgrad = new double[ma + 1];
    obsmodel = new double[ndata + 1];
    X = new double[ndata + 1][msolve + 1];
    XTX = new double[msolve + 1][msolve + 1];

    rowperm = new int[msolve + 1];

    invXTX = new double[msolve + 1][msolve + 1];
    XinvXTX = new double[ndata + 1][msolve + 1];
    lev = new double[ndata + 1];

    /**
     * Compute matrix X: one row per observation, one column per unknown
     * parameter.
     */
    for (de = 1; de <= ndata; de++) {
      // Evaluate the model
      double thisobsmodel = NLRHelper.evaluateModelAndGradient(rx[de], tx[de], obstype[de], a,
          tempgrad, ma);
      // Fill up valid gradients
      j = 0;
      // Only parameters with ia == 1 become columns, in the order they appear in a. msolve must
      // equal the number of such flags, or X's columns overrun or stay empty.
      for (k = 1; k <= ma; k++) {
        if (ia[k] == 1) { // for only the unknowns
          X[de][++j] = tempgrad[k];
        }
      }
      obsmodel[de] = thisobsmodel;
    }

    /**
     * Compute X(T) times X; XTX is msolve x msolve
     */
    for (int i = 1; i <= msolve; i++) {
      for (j = 1; j <= msolve; j++) {
        XTX[i][j] = 0.0d;
        for (k = 1; k <= ndata; k++) {
          XTX[i][j] += X[k][i] * X[k][j];
        }
      }
    }

    /**
     * LU-decompose X(T)X; a result of zero means the matrix is singular.
     */

    rowinterchangesevenodd = NLRHelper.luDecompose(XTX, msolve, rowperm);
    // A zero from luDecompose marks a singular matrix. Otherwise it is the row-interchange parity.
    if (rowinterchangesevenodd == 0.0d) {
      errcode = NonLinearRegression.SINGULAR_MATRIX;
      result[0] = stderr;
      result[1] = errcode;
      logger.debug("nlr2d singular matrix detected by luDecompose");
      return result;
    }
    
    double[][] identity = new double[msolve+1][msolve+1];     
    if (identity[0][0] != 0.0)
    {
      logger.error("assumption that array was initialised with 0 was wrong, results will be incorrect");
    }
    
    for (int i = 1; i <= msolve; i++)
    {
      identity[i][i] = 1.0;
    }  
    invXTX = NLRHelper.luSolve(XTX, msolve,rowperm, identity, msolve);
    
    
    /*
     * Form X times (X(T)X) Inverse; XinvXTX is ndata by msolve.
     */
    for (int i = 1; i <= ndata; i++) {
      for (j = 1; j <= msolve; j++) {
        XinvXTX[i][j] = 0.0d;
        for (k = 1; k <= msolve; k++) {
          XinvXTX[i][j] += X[i][k] * invXTX[k][j];
        }
      }
    }

    /**
     * Compute values for leverage - these are the diagonal values of the 'hat'
     * matrix.
     */
    for (int i = 1; i <= ndata; i++) {
      lev[i] = 0.0d;
      for (k = 1; k <= msolve; k++) {
        // h_ii = x_i (XᵀX)⁻¹ x_iᵀ, the weight of observation i on its own fitted value.
        lev[i] += (XinvXTX[i][k] * X[i][k]);
      }
    }

    for (int i = 1; i <= ndata; i++) {
      // A leverage near 1 makes 1 - lev close to zero and the residual ratios unbounded. Such
      // points get zero scores, so they can never be picked for removal.
      if (lev[i] > 0.99) {
        stures[i] = 0.0d;
        cook[i] = 0.0d;
      } else {
        /* Compute standardised residual. */
        thisres = obs[i] - obsmodel[i];
        thisres = NLRHelper.fixdata(obstype[i], thisres);
        thisres = thisres / sig[i];
        
        // The external residual needs ndata - msolve - 1 > 0. Otherwise the internal one is used.
        if (ndata > msolve + 1) {
          /*
           * Compute externally studentised residual from all other observations.
           */
          otherres = 0.0d;
          for (k = 1; k <= ndata; k++) {
            if (k != i) {
              double tempres = obs[k] - obsmodel[k];
              tempres = NLRHelper.fixdata(obstype[k], tempres);
              otherres += ((tempres * tempres) / (sig[k] * sig[k]));
            }
          }
          // This uses the other observations with one fewer degree of freedom. Example: sum 12,
          // ndata 10, msolve 5 give 12 / 4 = 3.
          otherres = otherres / (ndata - msolve - 1);
          externalstu = thisres / (Math.sqrt(otherres) * Math.sqrt(1.0d - lev[i]));
        } else {
          externalstu = 0.0d;
        }

        /* Now compute internalstu Value. */
        internalstu = thisres / (stderr * Math.sqrt(1.0d - lev[i]));

        if (ndata > msolve + 1) {
          stures[i] = externalstu;
        } else {
          stures[i] = internalstu;
        }

        /* Compute Cook Distance. */
        mindependent = 3; // x,y,theta
        // The divisor uses a fixed 3, not msolve. Example: internalstu 2 and lev 0.5 give 4 / 4 *
        // 0.5 / 0.5 = 1.
        cook[i] = internalstu * internalstu / (mindependent + 1)
            * lev[i] / (1.0d - lev[i]);
      }
    }

    result[0] = stderr;
    result[1] = errcode;
    return result;
  }

  /**
   * Get the index in the map-traced device list of the given device id. The
   * map-traced list is not indexed by device id, so this is needed to match
   * actual device ids to positions in that list.
   *
   * @param id parameter id
   * @return the index, or -1 if not found
   */
  protected int getIndexInDeviceList(int id) {
    int result = -1;
    // precomputed must already be filled by mapTrace, or this throws.
    for (int i = 0; i < precomputed.length; i++) {
      if (precomputed[i].getIdOfCordinateOwner() == id) {
        result = i;
        break;
      }
    }

    if (result == -1) {
      logger.warn("couldn't find id " + id + " in device list");
    }
    return result;
  }

  /**
   * Runs the regression algorithm for the set of measurements passed to it.
   * Initial positions are obtained by map tracing from the reference device;
   * the regression is then repeated, removing the worst outlier each time,
   * unless outlier elimination is switched off.
   *
   * @param measurements the measurements to use
   * @param refId the device to use as an origin
   * @param xref the x coordinate to assign
   * @param yref the y coordinate to assign
   * @param thetaref the angle to assign
   * @return error code (error codes defined in the constants)
   */
  public int computeCoordinates(Measurement[] measurements, int refId,
      double xref, double yref, double thetaref) {
    // This stays -1 until map tracing succeeds.
    int errorCode = -1;
    int de = 0, ts = 0, remove_index = -1;

    /*
     * NB: this is the number of actual devices we know (this is what's in
     * mapTrace), which can contain gaps in the ids.
     */
    int devicecnt = -1;

    double stderr = -1.0;
    double[] returnVal = null;

    // data for regression
    int[] rx_nlr = null, tx_nlr = null, obstype_nlr = null;
    double[] obs_nlr = null;
    double[] sig_nlr = null;
    double[] x_nlr = null, y_nlr = null, theta_nlr = null;
    int[] evalx_nlr = null, evaly_nlr = null, evaltheta_nlr = null;

    double[] stures_nlr = null, cook_nlr = null;
    int iter = 0;
    int count_deleted = 0;

    /*
     * Number of data points in nlr, this is the number of elements in observations
     * vector. numsolve is the number of unknowns.
     */
    int ndata = -1;
    int numsolve = -1;

    double angle;

    // timestamp is the last time that there was an update
    long timestamp = 0;
    // The newest measurement time stamps every output coordinate.
    for (int loop = 0; loop < measurements.length; loop++) {
      long currentTimeStamp = measurements[loop].getTimeStamp();
      if (currentTimeStamp > timestamp) {
        timestamp = currentTimeStamp;
      }
    }

    remove_index = -1;
    stderr = -1.0d;

    /*
     * We do the NLR in an iterative fashion in order to cut away the measurements
     * that aren't very good, unless outlier elimination is switched off.
     */

    // flag to check if we have run the regression.
    boolean regressionhasrun = false;

    // The first pass always runs. Later passes run only while elimination is on, the last pass
    // flagged an outlier, map tracing succeeded and at least two more observations than unknowns
    // remain. Each pass clears one observation.
    while ((!noelim && remove_index != -1 && errorCode == 0 && ndata > numsolve + 1)
        || (!regressionhasrun)) {

      logger.debug("+++++++++ starting iteration " + iter
          + " of regression +++++++++");

      // for debugging purposes
      iter++;

      if (!regressionhasrun) {
        // run mapTrace to get initial coordinates and the counts
        precomputed = mapTrace.mapTrace(measurements, refId, xref, yref, thetaref,
            -1.0d);
        if (precomputed == null) {
          logger.debug("maptracing failed because no coordinates were passed");
          errorCode = NOT_ENOUGH_MEASUREMENTS_TO_REFERENCE;
          return errorCode;
        }
        errorCode = 0;

        devicecnt = mapTrace.getCountedDeviceCount();
        if (devicecnt > 0) {
          /**
           * The x and y arrays are indexed by numbers 1..devicecnt inclusive, and the
           * equivalent values. So we always have devicecnt+1 entries (index zero is
           * never used).
           */
          x_nlr = new double[devicecnt + 1];
          y_nlr = new double[devicecnt + 1];
          theta_nlr = new double[devicecnt + 1];
          evalx_nlr = new int[devicecnt + 1];
          evaly_nlr = new int[devicecnt + 1];
          evaltheta_nlr = new int[devicecnt + 1];

          // Each measurement gives at most two observations, distance and angle, plus the unused
          // index 0.
          rx_nlr = new int[measurements.length * 2 + 1];
          tx_nlr = new int[measurements.length * 2 + 1];

          /** ndata-sized arrays: obstype + obs + sig. */
          obstype_nlr = new int[measurements.length * 2 + 1];
          obs_nlr = new double[measurements.length * 2 + 1];
          sig_nlr = new double[measurements.length * 2 + 1];

          /*
           * These arrays are filled in by nlr2d and used for outlier elimination.
           */
          stures_nlr = new double[measurements.length * 2 + 1];
          cook_nlr = new double[measurements.length * 2 + 1];

        }

        int[] distcnt = mapTrace.getDistcnt();
        int[] localpsicnt = mapTrace.getLocalpsicnt();
        int vtotal = mapTrace.getTotalvisited();

        for (de = 1; de <= devicecnt; de++) {

          /*
           * If map tracing found a position for this device then start from it and
           * solve for all its coordinates.
           */
          if (precomputed[de - 1].getX() != BAD_COORDINATE_X) {
            x_nlr[de] = precomputed[de - 1].getX();
            y_nlr[de] = precomputed[de - 1].getY();

            evalx_nlr[de] = 1;
            evaly_nlr[de] = 1;

            // Map-traced angles are in degrees and are converted to radians for the solver.
            if (precomputed[de - 1].getAngle() != BAD_ANGLE) {
              theta_nlr[de] = NLRHelper
                  .fixradians((precomputed[de - 1].getAngle() * Math.PI) / 180.0d);
              evaltheta_nlr[de] = 1;
            } else {
              theta_nlr[de] = BAD_ANGLE;
              evaltheta_nlr[de] = 0;
            }

            /*
             * The reference device is fixed.
             */
            if ((de - 1) == getIndexInDeviceList(refId)) {
              evalx_nlr[de] = 0;
              evaly_nlr[de] = 0;
              evaltheta_nlr[de] = 0;
            }
          }

          /**
           * If there are at least three distance counts for it then estimate a
           * starting position.
           */
          else if (distcnt[de - 1] >= 3) {
            /*
             * Sum the known positions and divide by the number of visited devices.
             */
            x_nlr[de] = 0.0d;
            y_nlr[de] = 0.0d;
            for (int f = 0; f < devicecnt; f++) {
              if (precomputed[f].getX() != BAD_COORDINATE_X) {
                x_nlr[de] += precomputed[f].getX();
                y_nlr[de] += precomputed[f].getY();
              }
            }

            // This divides by the map trace's visited total, not by the number of positions
            // summed. Example: known positions (0,0), (10,0) and (20,30) with vtotal 3 give
            // (10,10); device 4 then starts at (14,14).
            x_nlr[de] /= vtotal;
            y_nlr[de] /= vtotal;

            /*
             * Offset the position so that devices don't all start at the same point.
             */
            x_nlr[de] += de;
            y_nlr[de] += de;

            evalx_nlr[de] = 1;
            evaly_nlr[de] = 1;

            /*
             * Only solve for the angle if there is some local angle information.
             */
            if (localpsicnt[de - 1] > 0) {
              theta_nlr[de] = 0.0d;
              evaltheta_nlr[de] = 1;
            } else {
              theta_nlr[de] = BAD_ANGLE;
              evaltheta_nlr[de] = 0;
            }
          }

          /**
           * Otherwise the device cannot be placed: mark it as bad and don't solve for
           * it.
           */
          else {
            // -999 marks a device that is not solved for. These entries are dropped from the final
            // output.
            x_nlr[de] = BAD_COORDINATE_X;
            y_nlr[de] = BAD_COORDINATE_Y;
            theta_nlr[de] = BAD_ANGLE;

            evalx_nlr[de] = 0;
            evaly_nlr[de] = 0;
            evaltheta_nlr[de] = 0;
          }
        } /* for device trivial placement loop */

      } /* if first iteration of regression */

      /**
       * If we have already run, then remove the observation that we distrust
       * before the observations are collected again.
       */
      else if (measurements == null) {
        logger.debug("computeCoordinates called with no measurements!");
      } else {

        /*
         * Mark the matching measurement value as undefined so it is not used anymore.
         */
        for (int f = 0; f < measurements.length; f++) {

          // remove_index is 0-based while the observation arrays start at 1, hence the +1. A
          // measurement is matched by its device index pair and by exact equality with the stored
          // value. This works because the angle is converted to radians here exactly as when it
          // was collected. Every measurement with the same pair and value is cleared.
          if (getIndexInDeviceList(measurements[f].getRelatumId()) + 1 == tx_nlr[remove_index + 1]
              && getIndexInDeviceList(measurements[f].getDeviceId()) + 1 == rx_nlr[remove_index + 1]) {

            if (obstype_nlr[remove_index + 1] == TYPE_DISTANCE
                && measurements[f].getDistance() == obs_nlr[remove_index + 1]) {
              // remove distance
              measurements[f].setDistance(Measurement.UNDEFINED_DISTANCE);
              count_deleted++;
            } else if (obstype_nlr[remove_index + 1] == TYPE_ANGLE) {
              angle = (Math.PI * measurements[f].getAngle()) / 180.0d;
              if (NLRHelper.fixradians(angle) == obs_nlr[remove_index + 1]) {
                // remove angle
                measurements[f].setAngle(Measurement.UNDEFINED_ANGLE);
                count_deleted++;
              }
            }
          } /* endif */
        } /* for removing bad data */
      } /* else stage 2 */


      /*
       * The number of unknowns is the sum of the separate evals for all nodes.
       */
      numsolve = 0;
      // This must equal the number of set eval flags, because nlr2d uses it as msolve.
      for (de = 0; de < devicecnt; de++) {
        numsolve += (evalx_nlr[de + 1] + evaly_nlr[de + 1] + evaltheta_nlr[de + 1]);
      }

      /*
       * Collect the observations; they are indexed from 1 to ndata.
       */
      ndata = 0;
      for (de = 0; de < measurements.length; de++) {
        /*
         * Only use observations where something is known about both devices: a device
         * that could not be placed sits at the -999 marker, which would pull the other.
         */
        int rx = getIndexInDeviceList(measurements[de].getDeviceId()) + 1;
        int tx = getIndexInDeviceList(measurements[de].getRelatumId()) + 1;
        if (((x_nlr[rx] != BAD_COORDINATE_X) && (y_nlr[rx] != BAD_COORDINATE_Y))
            && ((x_nlr[tx] != BAD_COORDINATE_X) && (y_nlr[tx] != BAD_COORDINATE_Y))) {

          /*
           * Distance and angle of a measurement are separate observations.
           */

          if (measurements[de].getDistance() != Measurement.UNDEFINED_DISTANCE) {

            ndata++;
            tx_nlr[ndata] = getIndexInDeviceList(measurements[de].getRelatumId()) + 1;
            rx_nlr[ndata] = getIndexInDeviceList(measurements[de].getDeviceId()) + 1;
            obstype_nlr[ndata] = TYPE_DISTANCE;
            obs_nlr[ndata] = measurements[de].getDistance();

            if (measurements[de].getConfidenceDistance() != Measurement.UNDEFINED_DISTANCE) {
              sig_nlr[ndata] = measurements[de].getConfidenceDistance();
            } else {
              sig_nlr[ndata] = DEFAULT_DISTANCE_SIGMA;
            }
          }

          if (measurements[de].getAngle() != Measurement.UNDEFINED_ANGLE) {

            ndata++;
            tx_nlr[ndata] = getIndexInDeviceList(measurements[de].getRelatumId()) + 1;
            rx_nlr[ndata] = getIndexInDeviceList(measurements[de].getDeviceId()) + 1;
            obstype_nlr[ndata] = TYPE_ANGLE;
            obs_nlr[ndata] = NLRHelper.fixradians((Math.PI * measurements[de].getAngle()) / 180.0d);

            if (measurements[de].getConfidenceAngle() != Measurement.UNDEFINED_ANGLE) {
              // Angle confidences are converted to radians; the default 45° becomes about 0.785.
              sig_nlr[ndata] = (measurements[de].getConfidenceAngle() * Math.PI) / 180.0d;
            } else {
              sig_nlr[ndata] = (DEFAULT_ANGLE_SIGMA * Math.PI) / 180.0d;
            }

          }
        }
      }

      returnVal = nlr2d(rx_nlr, tx_nlr, obstype_nlr, obs_nlr, sig_nlr, ndata,
          devicecnt, x_nlr, y_nlr, theta_nlr, evalx_nlr, evaly_nlr,
          evaltheta_nlr, numsolve, stures_nlr, cook_nlr);

      stderr = returnVal[0];
      /** the nlr2d sets errcode now. */
      this.errcode = (int) returnVal[1];

      regressionhasrun = true;

      /*
       * Find the observation with the largest Cook's distance and the one with the
       * largest studentised residual.
       */
      double maxcook = -1;
      int idx_maxcook = -1;
      double maxabsstures = 0;
      int idx_maxabsstures = -1;

      // The indices found here are 0-based, relative to arrays read at de + 1.
      for (de = 0; de < ndata; de++) {

        if (cook_nlr[de + 1] > maxcook) {
          maxcook = cook_nlr[de + 1];
          idx_maxcook = de;
        }

        if (Math.abs(stures_nlr[de + 1]) > maxabsstures) {
          maxabsstures = Math.abs(stures_nlr[de + 1]);
          idx_maxabsstures = de;
        }
      }

      remove_index = -1;
      // Cook's distance takes precedence, and only one observation is removed per pass.
      if (maxcook > MAXOKCOOK) {
        logger.debug("found large cook distance " + maxcook);
        remove_index = idx_maxcook;
      } else if (maxabsstures > MAXOKSTURESIDUAL) {
        logger.debug("found large residual " + maxabsstures);
        remove_index = idx_maxabsstures;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("rx\ttx\ttype\tdata\tstd res\tcook\n");
        for (de = 0; de <= 2; de++) {
          for (ts = 1; ts <= ndata; ts++) {
            // sort by type
            if (obstype_nlr[ts] == de) {
              logger.debug("" + rx_nlr[ts] + "\t" + tx_nlr[ts] + "\t"
                  + obstype_nlr[ts] + "\t" + obs_nlr[ts] + "\t"
                  + stures_nlr[ts] + "\t" + cook_nlr[ts]
                      + (remove_index == ts - 1 ? "\t*" : ""));

            }
          }
        }
      }
    }

    // at this point we have the data, so we store it back in the relative
    // coordinate structure
    RelativeCoordinate[] computedCoords = new RelativeCoordinate[devicecnt];
    // Entries follow precomputed order while the solver arrays start at 1. Unplaced devices keep
    // the -999 markers, so getNLRCoordinates can drop them. BAD_ANGLE is passed through
    // unconverted so it stays recognisable.
    for (int f = 0; f < devicecnt; f++) {
      // id of computed Coordinate is the id of the coordinateOwner
      int coordinateOwner = precomputed[f].getIdOfCordinateOwner();
      computedCoords[f] = new RelativeCoordinate(x_nlr[f + 1], y_nlr[f + 1],
          ((theta_nlr[f + 1] == BAD_ANGLE) ? BAD_ANGLE : NLRHelper
              .fixdegrees((theta_nlr[f + 1] * 180.0d) / Math.PI)),
          stderr, coordinateOwner, refId, timestamp);
    }

    logger.debug("observations deleted: " + count_deleted);

    this.nlrcomputedCoords = computedCoords;

    // we return the error code set in this run, the actual data is in
    // a member variable, which can be accessed by getNLRCoordinates()
    // after the run
    return this.errcode;
  }

  /**
   * Get the coordinates computed by the regression algorithm
   */
  public RelativeCoordinate[] getNLRCoordinates() {
    // The field is replaced by the filtered array, so later calls filter an already compacted
    // array.
    this.nlrcomputedCoords = NonLinearRegression
        .filterBadCoordinates(this.nlrcomputedCoords);
    return this.nlrcomputedCoords;
  }

  public static void main(String[] args) {

  }

  /**
   * Filter bad values out of the result.
   * 
   * @param coords the coordinates to filter
   * @return the filtered coordinates
   */
  private static RelativeCoordinate[] filterBadCoordinates(
      RelativeCoordinate[] coords) {
    RelativeCoordinate[] newCoords = null;
    int count = 0;
    try {
      for (int f = 0; coords != null && f < coords.length; f++) {
        // A coordinate counts as bad when both x and y hold the -999 marker, or x is NaN. Bad
        // entries are nulled in the passed array itself.
        if ((coords[f].getX() == BAD_COORDINATE_X && coords[f].getY() == BAD_COORDINATE_Y)
            || Double.isNaN(coords[f].getX())) {
          count++;
          logger.debug("found bad coordinates " + coords[f]);
          coords[f] = null;
        }

        // a bad angle is reported as -1
        else if (coords[f].getAngle() == BAD_ANGLE) {
          coords[f].setAngle(-1);
        }
      }

      // With nothing removed the same array is returned. Any exception, such as a null element,
      // leaves the result null.
      if (count == 0) {
        newCoords = coords;
      } else if (count > 0) {
        newCoords = new RelativeCoordinate[coords.length - count];
        int n = 0;
        for (int f = 0; f < coords.length; f++) {
          if (coords[f] != null) {
            newCoords[n] = coords[f];
            if (newCoords[n].getAngle() == BAD_ANGLE) {
              newCoords[n].setAngle(-1);
            }
            n++;
          }
        }
      }
    } catch (Exception e) {
      logger.debug("Exception in filterBadCoordinates: " + e);
    }
    return newCoords;
  }

  /**
   * @return the noelim
   */
  public boolean isNoelim() {
    return noelim;
  }

  /**
   * @param noelim the noelim to set
   */
  public void setNoelim(boolean noelim) {
    this.noelim = noelim;
  }
}
