package uk.ac.obtero.relate.model;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.Measurement;

/**
 * Places devices on a 2D map from pairwise distance and angle measurements by tracing outward from
 * a reference node. -1 marks an unknown value throughout.
 */
public class MapTrace {

	private static Logger logger = Logger.getLogger(MapTrace.class);

	public static double DEFAULT_MAXOKSTDERROR = 1.0;

	/**
	 * Stored in errcode when mapTrace returns null for that reason.
	 */
	public static int NOT_ENOUGH_MEASUREMENTS_TO_REFERENCE = -6;
	public static int INVALID_SEGMENT_LENGTH_IN_MAP = -8;
	public static int MAP_TRACING_ALGORITHM_FAILED_TO_PLACE_NODE = -9;

	protected int errcode = 0;

	int totalvisited;
	int[] localpsicnt;
	int[] distcnt;
	int[] remotepsicnt;

	private Vector ids;

	/**
	 * @return the distcnt
	 */
	public int[] getDistcnt() {
		return distcnt;
	}

	/**
	 * @param distcnt the distcnt to set
	 */
	public void setDistcnt(int[] distcnt) {
		this.distcnt = distcnt;
	}

	/**
	 * @return the localpsicnt
	 */
	public int[] getLocalpsicnt() {
		return localpsicnt;
	}

	/**
	 * @param localpsicnt the localpsicnt to set
	 */
	public void setLocalpsicnt(int[] localpsicnt) {
		this.localpsicnt = localpsicnt;
	}

	/**
	 * @return the remotepsicnt
	 */
	public int[] getRemotepsicnt() {
		return remotepsicnt;
	}

	/**
	 * @param remotepsicnt the remotepsicnt to set
	 */
	public void setRemotepsicnt(int[] remotepsicnt) {
		this.remotepsicnt = remotepsicnt;
	}

	/**
	 * @return the totalvisited
	 */
	public int getTotalvisited() {
		return totalvisited;
	}

	/**
	 * @param totalvisited the totalvisited to set
	 */
	public void setTotalvisited(int totalvisited) {
		this.totalvisited = totalvisited;
	}

	public void run() {

	}

	/**
	 * Traces from the given reference and drops the nodes that could not be placed.
	 */
	public RelativeCoordinate[] mapTraceStandAlone(Measurement[] measurements, int localId, double xref, double yref, double thetaref) {
		return filterBadCoordinates(mapTrace(measurements, localId, xref, yref, thetaref,
				-1.0));
	}

	/**
	 * Folds one angle reading and its error into the estimate for one end of a segment. -1 marks
	 * an unknown angle or error.
	 */
	protected double[] update_psi(double psi, double psierr, int psicnt,
			double angle, double angleerr) {

		// Stays null when the angle is unknown, so callers keep their stored values. Index 2 holds
		// the count as a double.
		double result[] = null;

		//update psi

		if (angle != -1) {
			if (psi == -1) {
				psi = angle;
				psierr = angleerr;
				psicnt = 1;
			} else {

				// Equal errors are averaged. A strictly smaller, known error replaces the estimate
				// and restarts the count. A larger one keeps the old value.
				if (psierr == angleerr) {
					//simple average
					psicnt++;
					// Running mean of the angle's turn from psi, taken the short way round. Example:
					// psi 10 from one reading plus a new angle of 20 gives count 2 and psi 15; psi
					// 359 plus 1 gives 0.
					psi = NLRHelper.fixdegrees(psi + (NLRHelper.fixdegrees(angle - psi + 180) - 180) / psicnt);
				} else {

					if (angleerr != -1 && psierr > angleerr) {
						//take new reading
						psi = angle;
						psierr = angleerr;
						psicnt = 1;
					}

					//keep old one
				}
			}

			result = new double[3];
			result[0] = psi;
			result[1] = psierr;
			result[2] = psicnt;
		}

		return result;

	}

	//this is the heart of the algorithm
	protected double[] update_xyalpha(double alpha, double currcert,
			double remotenodecert, double remotepsicert, double remotephi,
			double localpsi, double localx, double localy,
			int localxy_known, double remotex, double remotey,
			int remotexy_known, double seglength) {

		double result[] = null;

		// Lower certainty values are better; a candidate's value is the remote node's certainty
		// plus the remote end's psi certainty. An unknown alpha, or a strictly smaller known
		// value, takes the new estimate. Example: remote phi 90 and local psi 30 give alpha 240
		// before fixdegrees.
		if ((localpsi != -1) && (remotephi != -1)) {
			//need remote phi for this relationship

			//check if we're doing better than before
			if ((alpha == -1)
					|| ((remotenodecert != -1) && (remotepsicert != -1) && ((currcert == -1) || ((remotenodecert
				+ remotepsicert) < currcert)))) {
				//so based on the node's known orientation
				alpha = NLRHelper.fixdegrees(remotephi + 180 - localpsi);

				//improved certainty
				if ((remotenodecert != -1) && (remotepsicert != -1)) {
					currcert = remotenodecert + remotepsicert;
				} else {
					currcert = -1;
				}

				//update location for current node
				localx = remotex + (seglength * Math.cos((remotephi * Math.PI) / 180));
				localy = remotey + (seglength * Math.sin((remotephi * Math.PI) / 180));

				// Angles are in degrees. Example: a remote node at (1, 1) with phi 0 and segment
				// length 2 places this node at (3, 1).
				result = new double[5];

				result[0] = alpha;
				result[1] = currcert;
				result[2] = localx;
				result[3] = localy;
				result[4] = 1;
			}

			//only the remote phi is known: use it for the position
		} else if ((remotephi != -1) && (alpha == -1)) {
			// Only the position can change here and alpha stays -1. The array is returned even
			// when the certainty test fails, carrying the unchanged values.
			if ((currcert == -1) || ((remotenodecert != -1) && (remotepsicert != -1) && ((remotenodecert + remotepsicert) < currcert))) {
				//improved certainty
				if ((remotenodecert != -1) && (remotepsicert != -1)) {
					currcert = remotenodecert + remotepsicert;
				} else {
					currcert = -1;
				}

				//update location for current node
				localx = remotex + (seglength * Math.cos((remotephi * Math.PI) / 180));
				localy = remotey + (seglength * Math.sin((remotephi * Math.PI) / 180));
			}

			result = new double[5];

			result[0] = alpha;
			result[1] = currcert;
			result[2] = localx;
			result[3] = localy;
			result[4] = 1;
		} else {
			//alpha unknown, but local and remote position and local psi are known:
			//derive alpha from the position
			if ((alpha == -1)
					&& (localxy_known == 1)
					&& (remotexy_known == 1)
					&& (localpsi != -1)) {
				// Bearing from the remote node to this node, turned by 180 and offset by the local
				// psi. Position and certainty are left as they were.
				alpha = NLRHelper.fixdegrees(NLRHelper.findangledeg(localx - remotex, localy
						- remotey)
						+ 180 - localpsi);

				//NaN marks that certainty and position were not updated
				result = new double[5];

				result[0] = alpha;
				result[1] = Double.NaN;
				result[2] = Double.NaN;
				result[3] = Double.NaN;
				result[4] = 0;
			}
		}

		return result;
	}

	/**
	 * Sets the map angle of this node's end of a segment and queues the node at the other end when
	 * it can gain from it.
	 */
	protected double[] update_phi(double localphi, double localpsi, double alpha,
			double localpsicert, double currcert, double localphicert,
			int remotenodevisited, double remotenodecert, int remotenodeindex,
			double lastremotealpha, Vector queue) {

		double result[] = null;

		//if the local psi is known
		if (localpsi != -1) {

			localphi = NLRHelper.fixdegrees(localpsi + alpha);

			//certainty of the new phi
			if ((localpsicert == -1) || (currcert == -1)) {
				localphicert = -1;
			} else {
				// Certainties add up along the traced path.
				localphicert = currcert + localpsicert;
			}

			result = new double[2];

			result[0] = localphi;
			result[1] = localphicert;

			//enqueue the remote node if it is not visited yet, has no alpha yet
			//or its certainty can be improved, and it is not in the queue yet
			if ((remotenodevisited == 0) || (lastremotealpha == -1)
					|| ((localphicert != -1) && ((remotenodecert == -1) || (localphicert < remotenodecert)))) {

				// Node indices are 1-based. The contains check keeps a node in the queue at most
				// once, but it can be queued again after being processed.
				if (!queue.contains(new Integer(remotenodeindex))) {
					queue.addElement(new Integer(remotenodeindex));
				}
			}
		}

		return result;
	}

	/**
	 * Returns one coordinate per id, with the local device first. Returns null on null input or
	 * when tracing fails; errcode is set for the failures it names.
	 */
	public RelativeCoordinate[] mapTrace(Measurement[] measurements, int localDeviceId,
			double xref, double yref, double thetaref, double maxStdErr) {
		
		if (measurements == null) {
			return null;
		}
		RelativeCoordinate[] result = null;

		int refId = -1;
		int refnode = 0;

		// Latest timestamp over all measurements, stamped on every output coordinate. It stays 0
		// for an empty array.
		long timestamp=0;
		for (int loop = 0; loop < measurements.length; loop++) {
			long ts=measurements[loop].getTimeStamp();
			if (ts>timestamp){
				timestamp=ts;
			}
		} // end of for ()
		
		if (measurements != null) {
			refId = localDeviceId;

			//reference location for a negative id
			if (refId < 0) {
				// A negative local id puts the reference at the origin with zero bearing, ignoring
				// the passed reference.
				refnode = 1;

				xref = 0;
				yref = 0;
				thetaref = 0;
			}

			//create arrays
			int numreadings = measurements.length;

			// localDeviceId is always element 0 here, so refnode ends up as 1.
			Vector ids = getIdsFromMeasurements(measurements, localDeviceId);

			int[] objectid_table = new int[ids.size()];
			int numobjects = objectid_table.length;
			
			int i;
			for (i = 0; i < objectid_table.length; i++) {
				objectid_table[i] = ((Integer) ids.elementAt(i)).intValue();
				if (objectid_table[i] == refId) {
					refnode = i + 1;
				}
			}

			//reference node not found
			if (refnode < 1) {
				return null;
			}

			//local variables
			double[] x = new double[numobjects];
			double[] y = new double[numobjects];
			double[] theta = new double[numobjects]; //bearing of node
			double[] nodecert = new double[numobjects];
			int[] nodevisited = new int[numobjects];
			double[] lastalpha = new double[numobjects];
			// Breadth-first trace from the reference node. A node is queued again whenever a
			// neighbour offers a better certainty.
			Vector queue = new Vector();

			// Segment arrays also use numreadings, since there cannot be more distinct segments
			// than readings.
			int[] rx = new int[numreadings];
			int[] tx = new int[numreadings];

			double[] dist = new double[numreadings];
			double[] rxangle = new double[numreadings];
			double[] txangle = new double[numreadings];

			double[] disterr = new double[numreadings];
			double[] rxangleerr = new double[numreadings];
			double[] txangleerr = new double[numreadings];

			int[][] pair = new int[numreadings][2];

			double[] seglength = new double[numreadings];
			int[] seglengthcnt = new int[numreadings];

			// angles measured at each end of a segment
			double[][] psi = new double[numreadings][2];
			int[][] psicnt = new int[numreadings][2];
			double[][] psicert = new double[numreadings][2];

			// map angles at each end of a segment
			double[][] phi = new double[numreadings][2];
			double[][] phicert = new double[numreadings][2];

			boolean[] xy_known = new boolean[numobjects];

			//read measurements into the reading table
			for (i = 0; i < numreadings; i++) {

				tx[i] = measurements[i].getRelatumId();
				rx[i] = measurements[i].getDeviceId();

				dist[i] = measurements[i].getDistance();

				rxangle[i] = measurements[i].getAngle();
				// Readings carry only the receiver's angle. The transmitter end of a segment gets
				// an angle only from a reading taken in the reverse direction.
				txangle[i] = -1;

				// Confidences are truncated to whole numbers, so 0.7 becomes 0. Equal truncated
				// values are what makes update_psi average.
				disterr[i] = new Double(measurements[i].getConfidenceDistance()).intValue();
				rxangleerr[i] = new Double(measurements[i].getConfidenceAngle()).intValue();
				txangleerr[i] = -1;

				//map device ids to 1-based node indices
				for (int j = 0; j < numobjects; j++) {
					// Every id was put into objectid_table, so each lookup finds a match.
					if (rx[i] == objectid_table[j]) {
						rx[i] = j + 1;
						break;
					}
				}

				for (int j = 0; j < numobjects; j++) {
					if (tx[i] == objectid_table[j]) {
						tx[i] = j + 1;
						break;
					}
				}

				logger.debug(rx[i] + ", " + tx[i] + ", " + dist[i] +
						", " + rxangle[i] + ", " + txangle[i] + ", " +
						disterr[i] + "," + rxangleerr[i] + ", " +
						txangleerr[i]);
			}

			//build the segment map from the readings
			int numsegments = 0;

			// Readings with distance -1 add no segment.
			for (i = 0; i < numreadings; i++) {
				//new relationship on our map
				if (dist[i] != -1) {

					boolean duplicate = false;
					boolean reversed = false;

					// check if relationship is included yet
					int j;
					for (j = 0; j < numsegments; j++) {
						if ((rx[i] == pair[j][0]) && (tx[i] == pair[j][1])) {
							//already included
							duplicate = true;
							break;
						} else if ((rx[i] == pair[j][1]) && (tx[i] == pair[j][0])) {
							//included in reversed direction
							reversed = true;
							break;
						}
					}

					// The break above leaves j at the matching segment.
					if (duplicate) {
						//running average of the segment length
						seglengthcnt[j]++;
						int N = seglengthcnt[j];
						// Running mean of lengths. Example: readings 4 and then 6 give 5.
						seglength[j] = (seglength[j] * (N - 1) / N) + (dist[i] / N);

						double[] updatedPsi = update_psi(psi[j][0], psicert[j][0],
								psicnt[j][0], rxangle[i], rxangleerr[i]);

						if (updatedPsi != null) {
							psi[j][0] = updatedPsi[0];
							psicert[j][0] = updatedPsi[1];

							psicnt[j][0] = (int) updatedPsi[2];
						}

						updatedPsi = update_psi(psi[j][1], psicert[j][1], psicnt[j][1],
								txangle[i], txangleerr[i]);

						if (updatedPsi != null) {
							psi[j][1] = updatedPsi[0];
							psicert[j][1] = updatedPsi[1];

							psicnt[j][1] = (int) updatedPsi[2];
						}
					} else {
						//update the reversed relationship
						if (reversed) {
							seglengthcnt[j]++;
							int N = seglengthcnt[j];
							seglength[j] = (seglength[j] * (N - 1) / N) + (dist[i] / N);

							// This reading was taken from the other end, so its receiver angle
							// belongs to end 1 of the stored pair.
							double[] updatedPsi = update_psi(psi[j][1], psicert[j][1],
									psicnt[j][1], rxangle[i], rxangleerr[i]);

							if (updatedPsi != null) {
								psi[j][1] = updatedPsi[0];
								psicert[j][1] = updatedPsi[1];

								psicnt[j][1] = (int) updatedPsi[2];
							}

							updatedPsi = update_psi(psi[j][0], psicert[j][0],
									psicnt[j][0], txangle[i], txangleerr[i]);

							if (updatedPsi != null) {
								psi[j][0] = updatedPsi[0];
								psicert[j][0] = updatedPsi[1];

								psicnt[j][0] = (int) updatedPsi[2];
							}
						} else {

							//new relationship (prepare for map)
							pair[numsegments][0] = rx[i];
							pair[numsegments][1] = tx[i];

							//known data
							seglength[numsegments] = dist[i];
							seglengthcnt[numsegments] = 1;
							psi[numsegments][0] = rxangle[i];
							psi[numsegments][1] = txangle[i];
							// The count is 0 for an unknown angle, so update_psi starts the first
							// real reading at 1.
							psicnt[numsegments][0] = (psi[numsegments][0] == -1) ? 0 : 1;
							psicnt[numsegments][1] = (psi[numsegments][1] == -1) ? 0 : 1;

							//confidence in psi angles
							psicert[numsegments][0] = rxangleerr[i];
							psicert[numsegments][1] = txangleerr[i];

							//unknown data
							phi[numsegments][0] = -1;
							phi[numsegments][1] = -1;
							phicert[numsegments][0] = -1;
							phicert[numsegments][1] = -1;

							numsegments++;
						}
					}
				}
			}

			//Print map
			logger.debug("Segment map:\n[MapTrace] x\ty\tlen\tpsi(xy)\tpsi(yx)\tlencnt\n");
			for (i = 0; i < numsegments; i++) {
				logger.debug(pair[i][0] + "\t" + pair[i][1] + "\t" +
						seglength[i] + "\t" + psi[i][0] + "\t" +
						psi[i][1] + "\t" + seglengthcnt[i]);
			}

			for (i = 0; i < numobjects; i++) {
				nodevisited[i] = 0;
				nodecert[i] = -1;
				xy_known[i] = false;
			}

			//start from the reference node
			queue.addElement(new Integer(refnode));

			//while nodes in queue
			while (queue.size() >= 1) {
				//process the first queued node
				int currnode = ((Integer) queue.elementAt(0)).intValue();

				//unknown certainty yet
				double currcert = -1;

				logger.debug("-------------------------------");
				logger.debug("Processing node " + currnode);
				logger.debug("-------------------------------");

				double alpha;

				// The reference node is fixed at the given position and bearing with certainty 0.
				if (currnode == refnode) {
					x[currnode - 1] = xref;
					y[currnode - 1] = yref;
					alpha = thetaref;

					//base certainty
					currcert = 0;
					
					logger.debug("Setting reference node " + currnode + " to (" +
							x[currnode - 1] + ", " + y[currnode - 1] + ")");
				} else {
					//alpha for this node is unknown yet
					alpha = -1;

					// Every segment touching this node is tried. A later segment replaces the
					// estimate only if its certainty is better.
					for (i = 0; i < numsegments; i++) {
						//current node one side?
						double[] returnVal = null;
						if (currnode == pair[i][0]) {
							//search for new xy,alpha
							logger.debug("Connects to node " + pair[i][1]);
							returnVal = update_xyalpha(alpha, currcert,
									nodecert[pair[i][1] - 1],
									psicert[i][1],
									phi[i][1],
									psi[i][0],
									x[currnode - 1],
									y[currnode - 1],
									xy_known[currnode - 1] ? 1 : 0,
									x[pair[i][1] - 1],
									y[pair[i][1] - 1],
									nodevisited[pair[i][1] - 1],
									seglength[i]);

							
							if (returnVal != null) {
								alpha = returnVal[0];
	
								// A NaN certainty means only alpha was derived. Position and
								// certainty keep their values.
								if (!Double.isNaN(returnVal[1])) {
									currcert = returnVal[1];
	
									x[currnode - 1] = returnVal[2];
									y[currnode - 1] = returnVal[3];
	
									xy_known[currnode - 1] = returnVal[4] != 0;
								}
							}
							
							lastalpha[pair[i][0] - 1] = alpha;
						} else if (currnode == pair[i][1]) {
							logger.debug("Connects to node " + pair[i][0]);
							
							//same
							returnVal = update_xyalpha(alpha, currcert,
									nodecert[pair[i][0] - 1],
									psicert[i][0],
									phi[i][0],
									psi[i][1],
									x[currnode - 1],
									y[currnode - 1],
									xy_known[currnode - 1] ? 1 : 0,
									x[pair[i][0] - 1],
									y[pair[i][0] - 1],
									nodevisited[pair[i][0] - 1],
									seglength[i]);

							if (returnVal != null) {
								alpha = returnVal[0];
	
								//position was updated?
								if (!Double.isNaN(returnVal[1])) {
									currcert = returnVal[1];
	
									x[currnode - 1] = returnVal[2];
									y[currnode - 1] = returnVal[3];
									xy_known[currnode - 1] = returnVal[4] != 0;
								}
							}
							lastalpha[pair[i][1] - 1] = alpha;
						}
						if (returnVal != null) {
							logger.debug("Setting node " + currnode + " to (" +
									x[currnode - 1] + ", " + y[currnode - 1] + "), alpha=" +
									alpha + " nodeerr=" + currcert);
						}
					}
				}

				//current map node is processed
				nodevisited[currnode - 1] = 1;
				// Stored only after all segments were tried, so neighbours compare against this
				// node's final certainty for this pass.
				nodecert[currnode - 1] = currcert;

				logger.debug("alpha=" + alpha);
				logger.debug("Node certainty=" + currcert);

				//update phi of the segments at this node if alpha is known
				if (alpha == -1) {
					// Without an orientation, no segment angles are set and no neighbours are
					// queued from this node.
					logger.debug("Alpha wasn't set! (No orientation data for this node.)");
				} else {
					for (i = 0; i < numsegments; i++) {
					   double[] returnVal = null;

					   //current node on one side
					   if (pair[i][0] == currnode) {
						   returnVal = update_phi(phi[i][0],
								   psi[i][0],
								   alpha,
								   psicert[i][0],
								   currcert,
								   phicert[i][0],
								   nodevisited[pair[i][1] - 1],
								   nodecert[pair[i][1] - 1],
								   pair[i][1],
								   lastalpha[pair[i][1] - 1],
								   queue);

						   if (returnVal != null) {
							   phi[i][0] = returnVal[0];
							   phicert[i][0] = returnVal[1];
						   }
					   } else if (pair[i][1] == currnode) {
						   returnVal = update_phi(phi[i][1],
								   psi[i][1],
								   alpha,
								   psicert[i][1],
								   currcert,
								   phicert[i][1],
								   nodevisited[pair[i][0] - 1],
								   nodecert[pair[i][0] - 1],
								   pair[i][0],
								   lastalpha[pair[i][0] - 1],
								   queue);

						   if (returnVal != null) {
							   phi[i][1] = returnVal[0];
							   phicert[i][1] = returnVal[1];
						   }
					   }
					}
				}

				//remove processed element
				try {
					// The head is removed only now, so update_phi's contains check also sees this
					// node and cannot queue it twice.
					queue.remove(0);
				} catch (Exception e) {
					logger.debug(" error during dequeuing");
				}

				for (i = 0; i < numsegments; i++) {
					logger.debug("pair: " + pair[i][0] + " " + pair[i][1] +
							" (" + seglength[i] + ")");
					logger.debug("psi: " + psi[i][0] + "(" + psicert[i][0] + ") " +
							psi[i][1] + "(" + psicert[i][1] + ")");
					logger.debug("phi: " + phi[i][0] + "(" + phicert[i][0] + ") " +
							phi[i][1] + "(" + phicert[i][1] + ")");
				}
			}

			totalvisited = 0;
			
			for (i = 0; i < numobjects; i++) {
				if (nodevisited[i] != 0) {
					totalvisited++;
				}
			}

			// The reference node alone gives no relative positions.
			if (totalvisited < 2) {
				errcode = NOT_ENOUGH_MEASUREMENTS_TO_REFERENCE;
				return null;
			}

			//calculate theta 
			for (i = 1; i <= numobjects; i++) {
				// theta sums the cosines of the segments' bearings and thetasin their sines, so the
				// mean bearing is found the short way round 0/360.
				theta[i - 1] = 0;
				double thetasin = 0;

				int cnt = 0;

				//average over all segments with known angles
				for (int j = 0; j < numsegments; j++) {
					if (i == pair[j][0]) {
						//node on one side
						if ((phi[j][0] != -1) && (psi[j][0] != -1)) {
							// A node's bearing is the map angle minus the locally measured angle,
							// averaged over its segments.
							theta[i - 1] += Math.cos(Math.toRadians(phi[j][0] - psi[j][0]));
							thetasin += Math.sin(Math.toRadians(phi[j][0] - psi[j][0]));
							cnt++;
						}
					} else if ((i == pair[j][1])) {
						//node on other side
						if ((phi[j][1] != -1) && (psi[j][1] != -1)) {
							theta[i - 1] += Math.cos(Math.toRadians(phi[j][1] - psi[j][1]));
							thetasin += Math.sin(Math.toRadians(phi[j][1] - psi[j][1]));
							cnt++;
						}
					}
				}

				if (cnt > 0) {
					theta[i - 1] = NLRHelper.findangledeg(theta[i - 1], thetasin);
				} else {
					// -999 marks a node with no known bearing. filterBadCoordinates turns it into
					// -1.
					theta[i - 1] = -999;
				}
			}

			logger.debug("Map trace estimates:\n");
			for (i = 0; i < numobjects; i++) {
				if (nodevisited[i] != 0) {
					logger.debug("Object " + (i + 1) + ": (" + x[i] + ", " +
							y[i] + "), " + theta[i] + " deg.");
				} else {
					logger.debug("Object " + (i + 1) + ": not visited");
				}
			}

			distcnt = new int[numobjects];
			localpsicnt = new int[numobjects];
			remotepsicnt = new int[numobjects];

			/* count relationships for optional output list */
			for (i = 0; i < numobjects; i++) {
				distcnt[i] = 0;
				localpsicnt[i] = 0;
				remotepsicnt[i] = 0;

				for (int j = 0; j < numsegments; j++) {
					if (i + 1 == pair[j][0] &&
							nodevisited[pair[j][1] - 1] != 0) {
						//first node is current node and second node is
						// visited

						if (!(seglength[j] > 0)) {
							// !(x > 0) also rejects NaN. One such segment between visited nodes
							// fails the whole trace.
							errcode = INVALID_SEGMENT_LENGTH_IN_MAP;
							return null;
						}

						distcnt[i]++;

						if (psi[j][0] != -1) {
							localpsicnt[i]++;
						}

						if (psi[j][1] != -1) {
							remotepsicnt[i]++;
						}
					} else if (i + 1 == pair[j][1] &&
							nodevisited[pair[j][0] - 1] != 0) {
						if (!(seglength[j] > 0)) {
							errcode = INVALID_SEGMENT_LENGTH_IN_MAP;
							return null;
						}

						distcnt[i]++;

						if (psi[j][1] != -1) {
							localpsicnt[i]++;
						}

						if (psi[j][0] != -1) {
							remotepsicnt[i]++;
						}
					}
				}
			}

			//output results
			result = new RelativeCoordinate[numobjects];

			for (i = 0; i < numobjects; i++) {
				if (nodevisited[i] == 0) {
					// -999 marks a node that could not be placed. It keeps its entry, so the
					// array still has one entry per id.
					result[i] = new RelativeCoordinate(
							-999, 
							-999,
							Double.NaN, 
							Double.NaN,
							objectid_table[i],
							localDeviceId, 
							timestamp);
				} else {
					result[i] = new RelativeCoordinate(x[i], y[i], theta[i], 0.5, objectid_table[i],
							localDeviceId, timestamp);
				}
				logger.debug("#"+objectid_table[i]+": "+result[i]);
			}
		}

		return result;

	}

	private Vector getIdsFromMeasurements(Measurement[] measurements, int localId) {
		// Each call replaces the ids read by getCountedDevices and getCountedDeviceCount.
		ids = new Vector();
		ids.addElement(new Integer(localId));
		for (int i = 0; i < measurements.length; i++) {
			if (!ids.contains(new Integer(measurements[i].getRelatumId()))) {
				ids.addElement(new Integer(measurements[i].getRelatumId()));
			}
			if (!ids.contains(new Integer(measurements[i].getDeviceId()))) {
				ids.addElement(new Integer(measurements[i].getDeviceId()));
			}
		}
		return ids;
	}

	/**
	 * Returns -1 before the first mapTrace call.
	 */
	public int getCountedDeviceCount() {
		if (ids != null) {
			return ids.size();
		}
		return -1;
	}

	/**
	 * Requires a prior mapTrace call, since ids is null until then.
	 */
	public Iterator getCountedDevices() {
		return ids.iterator();
	}

	// drops coordinates of unplaced nodes and resets invalid angles to -1
	private static RelativeCoordinate[] filterBadCoordinates(RelativeCoordinate[] coords) {
		RelativeCoordinate[] newCoords = null;
		int count=0;
		try {
			for (int i = 0; coords != null && i < coords.length; i++) {
				// Drops entries with NaN x or with both coordinates at -999. Entries are changed
				// in place.
				if ((coords[i].getX() == -999 && coords[i].getY() == -999) || Double.isNaN(coords[i].getX())) {
					count++;
					logger.debug("found bad coordinates "+coords[i]);
					coords[i] = null;
				} else if (coords[i].getAngle() == -999) {
					// sometimes just the angle has these bad values
					logger.debug("found invalid angle");
					coords[i].setAngle(-1);
				}
			}
			// When nothing is dropped, the input array itself is returned, including a null input.
			if (count==0) {
				newCoords = coords;
			} else if (count > 0) {
				newCoords = new RelativeCoordinate[coords.length - count];
				int j = 0;
				for (int i = 0; i < coords.length; i++) {
					if (coords[i]!=null) {
						newCoords[j] = coords[i];
						if (newCoords[j].getAngle() == -999) {
							newCoords[j].setAngle(-1);
						}
						j++;
					}
				}			
			}
		} catch (Exception e) {
			// An exception is only logged. The result is then whatever newCoords held, possibly
			// null.
			logger.debug("Exception in filterBadCoordinates: "+e);
		}
		return newCoords;
	}

} // end class MapTrace
