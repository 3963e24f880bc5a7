package uk.ac.obtero.relate.model;

import org.apache.log4j.Logger;

/**
 * Numerical helpers for the non-linear regression and the map tracing.
 *
 * All vectors and matrices are 1-based (index 0 is allocated but never used),
 * as in Numerical Recipes. The parameter vector a holds one (x, y, theta)
 * triple per unit: unit u uses a[3u-2] (x), a[3u-1] (y) and a[3u] (theta, in
 * radians). An observation of type NonLinearRegression.TYPE_DISTANCE is the
 * distance between units rx and tx; one of type NonLinearRegression.TYPE_ANGLE
 * is the bearing of unit tx as seen from unit rx, counter-clockwise from the
 * x axis and measured against rx's own heading theta, in radians from 0 to
 * 2 pi (as RelativeCoordinate.angleTo gives it in degrees).
 */
public class NLRHelper {

	/** logger */
	private static Logger logger = Logger.getLogger(NLRHelper.class);

	/** a pivot this much smaller than the largest entry marks a singular matrix */
	private static final double SINGULAR_TOLERANCE = 1.0e-13;

	private static final double TWO_PI = 2.0d * Math.PI;

	/**
	 * One Levenberg-Marquardt step. On the first call (lambda negative) the
	 * curvature matrix alpha and the vector beta are set up from a and lambda
	 * starts at 0.001. Each call then tries a step from a; if chi-squared
	 * drops the step is kept in a, alpha and beta, and lambda shrinks tenfold,
	 * otherwise a is kept and lambda grows tenfold. A call with lambda 0 takes
	 * no step and leaves the covariance matrix (the inverse of alpha, spread
	 * over all ma parameters) in covar.
	 *
	 * @param rx the receiving unit of each observation (1..ndata)
	 * @param tx the transmitting unit of each observation
	 * @param obstype the type of each observation
	 * @param obs the observed values
	 * @param sig the standard deviations of the observations
	 * @param ndata the number of observations
	 * @param a the parameters (1..ma), updated in place
	 * @param ia 1 for each parameter that is solved for, 0 for a fixed one
	 * @param mfit the number of parameters solved for
	 * @param ma the number of parameters
	 * @param covar work matrix, ma+1 by ma+1
	 * @param alpha curvature matrix, ma+1 by ma+1, kept between calls
	 * @param chisq chi-squared of the previous call
	 * @param ochisq chi-squared of a, kept between calls
	 * @param lambda the damping factor; negative on the first call
	 * @param da work vector, ma+1
	 * @param atry work vector, ma+1
	 * @param beta gradient vector, ma+1, kept between calls
	 * @param oneda work matrix, mfit+1 by 2
	 * @return {lambda, chisq, ochisq}, or null if the matrix to solve is
	 *         singular
	 */
	public static double[] mrqmin(int[] rx, int[] tx, int[] obstype, double[] obs,
			double[] sig, int ndata, double[] a, int[] ia, int mfit, int ma,
			double[][] covar, double[][] alpha, double chisq, double ochisq,
			double lambda, double[] da, double[] atry, double[] beta, double[][] oneda) {

		int j, k, l;

		if (lambda < 0.0d) {
			lambda = 0.001d;
			chisq = mrqcof(rx, tx, obstype, obs, sig, ndata, a, ia, mfit, ma, alpha, beta);
			ochisq = chisq;
			for (j = 1; j <= ma; j++) {
				atry[j] = a[j];
			}
		}

		/* the damped system: alpha with its diagonal raised by lambda */
		for (j = 1; j <= mfit; j++) {
			for (k = 1; k <= mfit; k++) {
				covar[j][k] = alpha[j][k];
			}
			covar[j][j] = alpha[j][j] * (1.0d + lambda);
			oneda[j][1] = beta[j];
		}

		int[] perm = new int[mfit + 1];
		if (lambda == 0.0d) {
			/* no step: the covariance is the inverse of alpha */
			if (luDecompose(covar, mfit, perm) == 0) {
				logger.debug("mrqmin: singular curvature matrix");
				return null;
			}
			double[][] identity = new double[mfit + 1][mfit + 1];
			for (j = 1; j <= mfit; j++) {
				identity[j][j] = 1.0d;
			}
			double[][] inverse = luSolve(covar, mfit, perm, identity, mfit);
			spreadCovariance(covar, inverse, ma, ia);
			return new double[] { lambda, chisq, ochisq };
		}

		if (luDecompose(covar, mfit, perm) == 0) {
			logger.debug("mrqmin: singular matrix");
			return null;
		}
		double[][] step = luSolve(covar, mfit, perm, oneda, 1);
		for (j = 1; j <= mfit; j++) {
			oneda[j][1] = step[j][1];
			da[j] = step[j][1];
		}

		/* try the step */
		for (j = 0, l = 1; l <= ma; l++) {
			if (ia[l] != 0) {
				atry[l] = a[l] + da[++j];
			} else {
				atry[l] = a[l];
			}
		}
		chisq = mrqcof(rx, tx, obstype, obs, sig, ndata, atry, ia, mfit, ma, covar, da);

		if (chisq < ochisq) {
			/* success: keep the step and move towards Gauss-Newton */
			lambda *= 0.1d;
			ochisq = chisq;
			for (j = 1; j <= mfit; j++) {
				for (k = 1; k <= mfit; k++) {
					alpha[j][k] = covar[j][k];
				}
				beta[j] = da[j];
			}
			for (l = 1; l <= ma; l++) {
				a[l] = atry[l];
			}
		} else {
			/* failure: keep a and move towards steepest descent */
			lambda *= 10.0d;
			chisq = ochisq;
		}

		return new double[] { lambda, chisq, ochisq };
	}

	/**
	 * Sets up the curvature matrix alpha (mfit by mfit) and the vector beta
	 * (mfit) for the parameters that are solved for, and returns chi-squared.
	 */
	private static double mrqcof(int[] rx, int[] tx, int[] obstype, double[] obs,
			double[] sig, int ndata, double[] a, int[] ia, int mfit, int ma,
			double[][] alpha, double[] beta) {

		int i, j, k, l, m;
		double[] grad = new double[ma + 1];
		double chisq = 0.0d;

		for (j = 1; j <= mfit; j++) {
			for (k = 1; k <= mfit; k++) {
				alpha[j][k] = 0.0d;
			}
			beta[j] = 0.0d;
		}

		for (i = 1; i <= ndata; i++) {
			double model = evaluateModelAndGradient(rx[i], tx[i], obstype[i], a, grad, ma);
			double sig2i = 1.0d / (sig[i] * sig[i]);
			double dy = fixdata(obstype[i], obs[i] - model);

			for (j = 0, l = 1; l <= ma; l++) {
				if (ia[l] != 0) {
					double wt = grad[l] * sig2i;
					j++;
					for (k = 0, m = 1; m <= l; m++) {
						if (ia[m] != 0) {
							alpha[j][++k] += wt * grad[m];
						}
					}
					beta[j] += dy * wt;
				}
			}
			chisq += dy * dy * sig2i;
		}

		/* fill in the upper triangle */
		for (j = 2; j <= mfit; j++) {
			for (k = 1; k < j; k++) {
				alpha[k][j] = alpha[j][k];
			}
		}
		return chisq;
	}

	/**
	 * Spreads the mfit by mfit inverse over the ma by ma matrix covar, with
	 * zero rows and columns for the fixed parameters.
	 */
	private static void spreadCovariance(double[][] covar, double[][] inverse, int ma,
			int[] ia) {
		int[] index = new int[ma + 1];
		for (int j = 0, l = 1; l <= ma; l++) {
			index[l] = (ia[l] != 0) ? ++j : 0;
		}
		for (int l = 1; l <= ma; l++) {
			for (int m = 1; m <= ma; m++) {
				covar[l][m] = (index[l] != 0 && index[m] != 0) ? inverse[index[l]][index[m]]
						: 0.0d;
			}
		}
	}

	/**
	 * Evaluates the modelled observation between units rx and tx for the
	 * parameters a and its derivatives with respect to every parameter.
	 *
	 * @param rx the receiving unit (1-based)
	 * @param tx the transmitting unit (1-based)
	 * @param obstype NonLinearRegression.TYPE_DISTANCE or TYPE_ANGLE
	 * @param a the parameters (1..ma)
	 * @param grad filled with the derivatives (1..ma)
	 * @param ma the number of parameters
	 * @return the modelled distance, or the modelled angle in radians (0 to 2 pi)
	 */
	public static double evaluateModelAndGradient(int rx, int tx, int obstype, double[] a,
			double[] grad, int ma) {

		for (int l = 1; l <= ma; l++) {
			grad[l] = 0.0d;
		}

		int rxb = 3 * (rx - 1);
		int txb = 3 * (tx - 1);

		double dx = a[txb + 1] - a[rxb + 1];
		double dy = a[txb + 2] - a[rxb + 2];
		double d2 = dx * dx + dy * dy;
		double d = Math.sqrt(d2);

		if (obstype == NonLinearRegression.TYPE_ANGLE) {
			double model = fixradians(Math.atan2(dy, dx) - a[rxb + 3]);
			if (d2 > 0.0d) {
				grad[txb + 1] += -dy / d2;
				grad[txb + 2] += dx / d2;
				grad[rxb + 1] += dy / d2;
				grad[rxb + 2] += -dx / d2;
			}
			grad[rxb + 3] += -1.0d;
			return model;
		}

		if (d > 0.0d) {
			grad[txb + 1] += dx / d;
			grad[txb + 2] += dy / d;
			grad[rxb + 1] += -dx / d;
			grad[rxb + 2] += -dy / d;
		}
		return d;
	}

	/**
	 * LU decomposition with partial pivoting, in place: afterwards a holds U on
	 * and above the diagonal and the multipliers of L (whose diagonal is 1)
	 * below it, such that row i of L times U is row perm[i] of the original a.
	 *
	 * @param a the matrix (1..n by 1..n), overwritten
	 * @param n the order of the matrix
	 * @param perm filled with the original row of each row (1..n)
	 * @return +1 or -1 for an even or odd number of row interchanges, 0 if the
	 *         matrix is singular
	 */
	public static int luDecompose(double[][] a, int n, int[] perm) {
		int i, j, k;
		int parity = 1;
		double largest = 0.0d;

		for (i = 1; i <= n; i++) {
			perm[i] = i;
			for (j = 1; j <= n; j++) {
				largest = Math.max(largest, Math.abs(a[i][j]));
			}
		}
		if (largest == 0.0d) {
			return 0;
		}

		for (k = 1; k <= n; k++) {
			int pivot = k;
			for (i = k + 1; i <= n; i++) {
				if (Math.abs(a[i][k]) > Math.abs(a[pivot][k])) {
					pivot = i;
				}
			}
			if (!(Math.abs(a[pivot][k]) > SINGULAR_TOLERANCE * largest)) {
				return 0;
			}
			if (pivot != k) {
				double[] row = a[pivot];
				a[pivot] = a[k];
				a[k] = row;
				int p = perm[pivot];
				perm[pivot] = perm[k];
				perm[k] = p;
				parity = -parity;
			}
			for (i = k + 1; i <= n; i++) {
				double factor = a[i][k] / a[k][k];
				a[i][k] = factor;
				if (factor != 0.0d) {
					for (j = k + 1; j <= n; j++) {
						a[i][j] -= factor * a[k][j];
					}
				}
			}
		}
		return parity;
	}

	/**
	 * Solves A x = b for m right-hand sides, given the decomposition of A by
	 * luDecompose.
	 *
	 * @param lu the decomposed matrix (1..n by 1..n)
	 * @param n the order of the matrix
	 * @param perm the row order from luDecompose
	 * @param b the right-hand sides as columns (1..n by 1..m), not changed
	 * @param m the number of right-hand sides
	 * @return the solutions as columns (1..n by 1..m)
	 */
	public static double[][] luSolve(double[][] lu, int n, int[] perm, double[][] b, int m) {
		double[][] x = new double[n + 1][m + 1];
		for (int c = 1; c <= m; c++) {
			/* forward substitution: L y = P b */
			for (int i = 1; i <= n; i++) {
				double sum = b[perm[i]][c];
				for (int j = 1; j < i; j++) {
					sum -= lu[i][j] * x[j][c];
				}
				x[i][c] = sum;
			}
			/* back substitution: U x = y */
			for (int i = n; i >= 1; i--) {
				double sum = x[i][c];
				for (int j = i + 1; j <= n; j++) {
					sum -= lu[i][j] * x[j][c];
				}
				x[i][c] = sum / lu[i][i];
			}
		}
		return x;
	}

	/**
	 * Wraps the residual of an angle observation into -pi to pi, so that for
	 * example 359 degrees observed against 1 degree modelled is a residual of
	 * -2 degrees. Other residuals are returned unchanged.
	 *
	 * @param obstype the type of the observation
	 * @param residual observed minus modelled value
	 * @return the wrapped residual
	 */
	public static double fixdata(int obstype, double residual) {
		if (obstype == NonLinearRegression.TYPE_ANGLE) {
			return fixradians(residual + Math.PI) - Math.PI;
		}
		return residual;
	}

	/**
	 * @param angle an angle in radians
	 * @return the same angle in 0 to 2 pi (2 pi excluded)
	 */
	public static double fixradians(double angle) {
		return ((angle % TWO_PI) + TWO_PI) % TWO_PI;
	}

	/**
	 * @param angle an angle in degrees
	 * @return the same angle in 0 to 360 (360 excluded)
	 */
	public static double fixdegrees(double angle) {
		return ((angle % 360.0d) + 360.0d) % 360.0d;
	}

	/**
	 * @param dx the x difference
	 * @param dy the y difference
	 * @return the direction of (dx, dy), counter-clockwise from the x axis, in
	 *         degrees from 0 to 360 (360 excluded)
	 */
	public static double findangledeg(double dx, double dy) {
		return fixdegrees(Math.toDegrees(Math.atan2(dy, dx)));
	}
}
