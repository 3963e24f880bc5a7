package uk.ac.obtero.relate.core;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Holds three levels (average background, maximal background, threshold) for each of three
 * transducers, addressed by the ids 1, 2 and 4. clone, equals, toString and fromString each copy
 * or compare every field, so a new field has to be added to all four.
 */
public class Calibration implements Serializable {

    /**
     * generatd serial version UID
     */
    private static final long serialVersionUID = -8734550324274219923L;

    /** logger for caliration class */
    private static Logger logger = Logger.getLogger(Calibration.class);

    /** number of Transducers where calibration values are determinded. */
    public static final int SENSORS_TRANSDUCER_NUMBER = 3;

    /** average background level transducer 1 */
    private int ablUs1 = 0;

    /** average background level transducer 2 */
    private int ablUs2 = 0;

    /** average background level transducer 4 */
    private int ablUs4 = 0;

    /** maximal background level transducer 1 */
    private int mblUs1 = 0;

    /** maximal background level transducer 2 */
    private int mblUs2 = 0;

    /** maximal background level transducer 4 */
    private int mblUs4 = 0;

    /** threshold level transducer 1 */
    private int thlUs1 = 0;

    /** threshold level transducer 2 */
    private int thlUs2 = 0;

    /** threshold level transducer 4 */
    private int thlUs4 = 0;

    /**
     * set average background level transducer 1
     * 
     * @param ablUs1
     *            level
     */
    public void setAblUs1(final int ablUs1) {
        this.ablUs1 = ablUs1;
    }

    /**
     * get average background level transducer 1
     * 
     * @return average background level transducer 1
     */
    public int getAblUs1() {
        return ablUs1;
    }

    /**
     * set average background level transducer 2
     * 
     * @param ablUs2
     *            level
     */
    public void setAblUs2(final int ablUs2) {
        this.ablUs2 = ablUs2;
    }

    /**
     * get average background level transducer 2
     * 
     * @return average background level transducer 2
     */
    public int getAblUs2() {
        return ablUs2;
    }

    /**
     * set average background level transducer 4
     * 
     * @param ablUs4
     *            level
     */
    public void setAblUs4(final int ablUs4) {
        this.ablUs4 = ablUs4;
    }

    /**
     * get average background level transducer 4
     * 
     * @return average background level transducer 4
     */
    public int getAblUs4() {
        return ablUs4;
    }

    /**
     * set maximal background level transducer 1
     * 
     * @param mblUs1
     *            level
     */
    public void setMblUs1(final int mblUs1) {
        this.mblUs1 = mblUs1;
    }

    /**
     * get maximal background level transducer 1
     * 
     * @return maximal background level transducer 1
     */
    public int getMblUs1() {
        return mblUs1;
    }

    /**
     * set maximal background level transducer 2
     * 
     * @param mblUs2
     *            level
     */
    public void setMblUs2(final int mblUs2) {
        this.mblUs2 = mblUs2;
    }

    /**
     * get maximal background level transducer 2
     * 
     * @return maximal background level transducer 2
     */
    public int getMblUs2() {
        return mblUs2;
    }

    /**
     * set maximal background level transducer 4
     * 
     * @param mblUs4
     *            level
     */
    public void setMblUs4(final int mblUs4) {
        this.mblUs4 = mblUs4;
    }

    /**
     * get maximal background level transducer 4
     * 
     * @return maximal background level transducer 4
     */
    public int getMblUs4() {
        return mblUs4;
    }

    /**
     * set threshold level transducer 1
     * 
     * @param thlUs1
     *            level
     */
    public void setThlUs1(final int thlUs1) {
        this.thlUs1 = thlUs1;
    }

    /**
     * get threshold level transducer 1
     * 
     * @return threshold level transducer 1
     */
    public int getThlUs1() {
        return thlUs1;
    }

    /**
     * set threshold level transducer 2
     * 
     * @param thlUs2
     *            level
     */
    public void setThlUs2(final int thlUs2) {
        this.thlUs2 = thlUs2;
    }

    /**
     * get threshold level transducer 2
     * 
     * @return threshold level transducer 2
     */
    public int getThlUs2() {
        return thlUs2;
    }

    /**
     * set threshold level transducer 4
     * 
     * @param thlUs4
     *            level
     */
    public void setThlUs4(final int thlUs4) {
        this.thlUs4 = thlUs4;
    }

    /**
     * get threshold level transducer 4
     * 
     * @return threshold level transducer 4
     */
    public int getThlUs4() {
        return thlUs4;
    }

    /**
     * get the average background level for a certain sensor id (US1, US2 or
     * US4)
     * 
     * @param sensorId
     *            the sensor_id
     * @return the required average background level
     */
    public int getAverageBackgroundLevel(final int sensorId) {
        // Any id other than 1, 2 or 4 returns -1. The ids do not overlap, so the separate ifs give
        // the same result as an else-if chain.
        int result = -1;

        if (sensorId == 1) {
            result = ablUs1;
        }
        if (sensorId == 2) {
            result = ablUs2;
        }
        if (sensorId == 4) {
            result = ablUs4;
        }

        return result;
    }

    /**
     * get the maximal background level for a certain sensor id (US1, US2 or
     * US4)
     * 
     * @param sensorId
     *            the sensor_id
     * @return the required maximum background level
     */
    public int getMaximalBackgroundLevel(final int sensorId) {
        // Any id other than 1, 2 or 4 returns -1.
        int result = -1;

        if (sensorId == 1) {
            result = mblUs1;
        } else if (sensorId == 2) {
            result = mblUs2;
        } else if (sensorId == 4) {
            result = mblUs4;
        }

        return result;
    }

    /**
     * get threshold level
     * 
     * @param sensorId
     *            the sensor_id
     * @return threshold level
     */
    public int getThresholdLevel(final int sensorId) {
        // Any id other than 1, 2 or 4 returns -1.
        int result = -1;

        if (sensorId == 1) {
            result = thlUs1;
        } else if (sensorId == 2) {
            result = thlUs2;
        } else if (sensorId == 4) {
            result = thlUs4;
        }

        return result;

    }

    /**
     * clone the object of this class
     * 
     * @return cloned object of calibration
     */
    public Object clone() {

        // Builds a fresh instance and copies the nine fields through the id-based getters instead
        // of calling Object.clone.
        Calibration clone = new Calibration();

        // copy the data
        clone.setAblUs1(this.getAverageBackgroundLevel(1));
        clone.setAblUs2(this.getAverageBackgroundLevel(2));
        clone.setAblUs4(this.getAverageBackgroundLevel(4));

        clone.setMblUs1(this.getMaximalBackgroundLevel(1));
        clone.setMblUs2(this.getMaximalBackgroundLevel(2));
        clone.setMblUs4(this.getMaximalBackgroundLevel(4));

        clone.setThlUs1(this.getThresholdLevel(1));
        clone.setThlUs2(this.getThresholdLevel(2));
        clone.setThlUs4(this.getThresholdLevel(4));

        // Return the object reference to the calling block
        return clone;
    }

    /**
     * set average background level
     * 
     * @param sensorId
     *            sensor id (us1, us2, us4)
     * @param abluS
     *            level
     */
    public void setAverageBackgroundLevel(final int sensorId, final int abluS) {

        // Any id other than 1, 2 or 4 is ignored and leaves every level unchanged.
        if (sensorId == 1) {
            ablUs1 = abluS;
        } else if (sensorId == 2) {
            ablUs2 = abluS;
        } else if (sensorId == 4) {
            ablUs4 = abluS;
        }
    }

    /**
     * set maximal background level
     * 
     * @param sensorId
     *            sensor id (us1, us2, us4)
     * @param mbluS
     *            background level
     */
    public void setMaximalBackgroundLevel(final int sensorId, final int mbluS) {
        // Any id other than 1, 2 or 4 is ignored.
        if (sensorId == 1) {
            mblUs1 = mbluS;
        } else if (sensorId == 2) {
            mblUs2 = mbluS;
        } else if (sensorId == 4) {
            mblUs4 = mbluS;
        }
    }

    /**
     * set threshold level
     * 
     * @param sensorId
     *            Sensor id (us1, us2, us4)
     * @param thluS
     *            level
     */
    public void setThresholdLevel(final int sensorId, final int thluS) {
        // Any id other than 1, 2 or 4 is ignored.
        if (sensorId == 1) {
            thlUs1 = thluS;
        } else if (sensorId == 2) {
            thlUs2 = thluS;
        } else if (sensorId == 4) {
            thlUs4 = thluS;
        }
    }

    /**
     * check if both calibrations are identical
     * 
     * @param calibration
     *            calibration object
     * @return true if identical, otherweise false is returned.
     */
    public boolean equals(final Calibration calibration) {

        boolean result = false;

        if (calibration != null) {
            result = true;

            // sensor ids are 1, 2 and 4
            for (int i = 0; i < SENSORS_TRANSDUCER_NUMBER; ++i) {
                result &=
                        getAverageBackgroundLevel(1 << i) == calibration
                                .getAverageBackgroundLevel(1 << i);
                result &=
                        getMaximalBackgroundLevel(1 << i) == calibration
                                .getMaximalBackgroundLevel(1 << i);
                result &=
                        getThresholdLevel(1 << i) == calibration
                                .getThresholdLevel(1 << i);

                // Stops at the first transducer with any differing level. The remaining ids cannot
                // turn the result back to true.
                if (!result) {
                    break;
                }
            }

        }

        return result;
    }

    /**
     * get a string representation of the calibration object
     * 
     * @return calibration in string representation.
     */
    public String toString() {

        // The layout written here, with single spaces between the groups and none inside a tuple,
        // is the form fromString reads back.
        StringBuffer result = new StringBuffer(100);

        // Each group must stay one whitespace-free token with a prefix before "(", or fromString
        // will read zeros or throw.
        result.append("[Calibration: " + "abl=(");
        result.append(getAverageBackgroundLevel(1) + ",");
        result.append(getAverageBackgroundLevel(2) + ",");
        result.append(getAverageBackgroundLevel(4) + ")");

        result.append(" mbl=(");
        result.append(getMaximalBackgroundLevel(1) + ",");
        result.append(getMaximalBackgroundLevel(2) + ",");
        result.append(getMaximalBackgroundLevel(4) + ")");

        result.append(" thl=(");
        result.append(getThresholdLevel(1) + ",");
        result.append(getThresholdLevel(2) + ",");
        result.append(getThresholdLevel(4) + ")");

        result.append(" ]");

        return result.toString();

    }

    /**
     * create object from its string representation
     * 
     * @param str
     *            string representation of calibration
     * @return calibration object
     */
    public static Calibration fromString(final String str) {

        Calibration result = new Calibration();
        StringTokenizer st = new StringTokenizer(str);
        // Splitting on whitespace turns the toString form "[Calibration: abl=(10,20,30)
        // mbl=(40,50,60) thl=(70,80,90) ]" into five tokens, so the three tuples sit at indices 1
        // to 3. A string with fewer than four tokens makes the token[3] access throw.
        String[] token = new String[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) {
            token[index] = st.nextToken();
            index++;
        }

        // extractTupel always returns three entries, so these length checks always pass. A tuple
        // that cannot be read leaves zeros.
        int[] tupel = extractTupel(token[1]);

        if (tupel.length == Calibration.SENSORS_TRANSDUCER_NUMBER) {
            result.setAblUs1(tupel[0]);
            result.setAblUs2(tupel[1]);
            result.setAblUs4(tupel[2]);
        }

        tupel = new int[Calibration.SENSORS_TRANSDUCER_NUMBER];

        tupel = extractTupel(token[2]);

        if (tupel.length == Calibration.SENSORS_TRANSDUCER_NUMBER) {
            result.setMblUs1(tupel[0]);
            result.setMblUs2(tupel[1]);
            result.setMblUs4(tupel[2]);
        }

        tupel = new int[Calibration.SENSORS_TRANSDUCER_NUMBER];

        tupel = extractTupel(token[3]);

        if (tupel.length == Calibration.SENSORS_TRANSDUCER_NUMBER) {
            result.setThlUs1(tupel[0]);
            result.setThlUs2(tupel[1]);
            result.setThlUs4(tupel[2]);
        }

        return result;
    }

    /**
     * extract a tupel from a string.
     * 
     * @param token
     *            token
     * @return tupel
     */
    private static int[] extractTupel(final String token) {
        final int openParent = token.indexOf("(");
        final int closeParent = token.indexOf(")");
        final int TUPEL_CONTENT = 3;
        int[] tupel = new int[TUPEL_CONTENT];

        // The check needs a prefix such as "abl=" before the parenthesis. If "(" is missing or
        // comes first, no values are read and the tuple stays all zeros.
        if (openParent > 0) {
            // try to extract tupel (a,b,c )
            StringTokenizer helper =
                    new StringTokenizer(token.substring(openParent + 1,
                            closeParent), ",");
            int i = 0;

            while (helper.hasMoreTokens()) {
                final String value = helper.nextToken();
                // Fewer than three values leave the trailing entries at zero. Each value past the
                // third is dropped, with one warning logged per extra value.
                if (i < tupel.length) {
                    // Each value must be a plain integer, or parseInt throws NumberFormatException
                    // out of fromString.
                    tupel[i] = Integer.parseInt(value);
                } else {
                    logger
                            .warn(" the tupel you use does not have the form of "
                                    + "(a,b,c) and therefore is not recognized in a proper way. ");
                }
                i++;
            }
        }

        return tupel;
    }

}
