/*
 * Holds one reading of four ultrasonic sensors: a time-of-flight value, an ss value and a validity
 * flag per sensor, with the ints starting at -1 and the flags at false until set. toString writes
 * the three groups as "[sensorReading: tof=(a,b,c,d) ss=(...) v=(...) ]", and fromString parses
 * that layout back by splitting on whitespace and passing tokens 1, 2 and 3 to three private tuple
 * parsers. Each parser keeps the text after the last '=', splits it on commas, strips a leading
 * '(' or trailing ')', and writes the values only when exactly four were found. clone and equals
 * copy and compare all twelve fields.
 */
package uk.ac.obtero.relate.core;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class collects as much sensor readings as there are uSensors.
 * At present it handles with 4 uSensors.
 */
public class SensorReading {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SensorReading.class);
    /**
     * Each tuple must hold exactly this many values before a parser applies it; fromString also
     * uses it as the minimum whitespace token count, which guarantees that tokens[1] to tokens[3]
     * exist.
     */
    public static final int SENSORS_NUMBER = 4;
	
	/**
	 * The value -1 stays in place whenever no setter ran or a tof tuple in fromString did not
	 * yield exactly four numbers.
	 */
	private int tofUs1 = -1;
	private int tofUs2 = -1;
	private int tofUs3 = -1;
	private int tofUs4 = -1;
	
	/**
	 * Also -1 until set, so a malformed ss tuple leaves these four at -1.
	 */
	private int ssUs1 = -1;
	private int ssUs2 = -1;
	private int ssUs3 = -1;
	private int ssUs4 = -1;
	
	/**
	 * Stays false unless set; any validity text other than "true" also parses to false.
	 */
	private boolean validUs1 = false;
	private boolean validUs2 = false;
	private boolean validUs3 = false;
	private boolean validUs4 = false;
	
	
	/**
	 * @return Returns the timeOfFlightUSensor1.
	 */
	public int getTofUs1() {
		return tofUs1;
	}
	/**
	 * @param tofUs1 The timeOfFlightUSensor1 to set.
	 */
	public void setTofUs1(int tofUs1) {
		this.tofUs1 = tofUs1;
	}
	/**
	 * @return Returns the timeOfFlightUSensor2.
	 */
	public int getTofUs2() {
		return tofUs2;
	}
	/**
	 * @param tofUs2 The timeOfFlightUSensor2 to set.
	 */
	public void setTofUs2(int tofUs2) {
		this.tofUs2 = tofUs2;
	}
	/**
	 * @return Returns the timeOfFlightUSensor3.
	 */
	public int getTofUs3() {
		return tofUs3;
	}
	/**
	 * @param tofUs3 The timeOfFlightUSensor3 to set.
	 */
	public void setTofUs3(int tofUs3) {
		this.tofUs3 = tofUs3;
	}
	/**
	 * @return Returns the timeOfFlightUSensor4.
	 */
	public int getTofUs4() {
		return tofUs4;
	}
	/**
	 * @param tofUs4 The timeOfFlightUSensor4 to set.
	 */
	public void setTofUs4(int tofUs4) {
		this.tofUs4 = tofUs4;
	}
	
	
	/**
	 * @return Returns the soundSeedUSensor1.
	 */
	public int getSsUs1() {
		return ssUs1;
	}
	/**
	 * @param ssUs1 The soundSeedUSensor1 to set.
	 */
	public void setSsUs1(int ssUs1) {
		this.ssUs1 = ssUs1;
	}
	/**
	 * @return Returns the soundSeedUSensor2.
	 */
	public int getSsUs2() {
		return ssUs2;
	}
	/**
	 * @param ssUs2 The soundSeedUSensor2 to set.
	 */
	public void setSsUs2(int ssUs2) {
		this.ssUs2 = ssUs2;
	}
	/**
	 * @return Returns the soundSeedUSensor3.
	 */
	public int getSsUs3() {
		return ssUs3;
	}
	/**
	 * @param ssUs3 The soundSeedUSensor3 to set.
	 */
	public void setSsUs3(int ssUs3) {
		this.ssUs3 = ssUs3;
	}
	/**
	 * @return Returns the soundSeedUSensor4.
	 */
	public int getSsUs4() {
		return ssUs4;
	}
	/**
	 * @param ssUs4 The soundSeedUSensor4 to set.
	 */
	public void setSsUs4(int ssUs4) {
		this.ssUs4 = ssUs4;
	}
	
	
	/**
	 * @return Returns the validUSensor1.
	 */
	public boolean getValidUs1() {
		return validUs1;
	}
	/**
	 * @param validUs1 The validUSensor1 to set.
	 */
	public void setValidUs1(boolean validUs1) {
		this.validUs1 = validUs1;
	}
	/**
	 * @return Returns the validUSensor2.
	 */
	public boolean getValidUs2() {
		return validUs2;
	}
	/**
	 * @param validUs2 The validUSensor2 to set.
	 */
	public void setValidUs2(boolean validUs2) {
		this.validUs2 = validUs2;
	}
	/**
	 * @return Returns the validUSensor3.
	 */
	public boolean getValidUs3() {
		return validUs3;
	}
	/**
	 * @param validUs3 The validUSensor3 to set.
	 */
	public void setValidUs3(boolean validUs3) {
		this.validUs3 = validUs3;
	}
	/**
	 * @return Returns the validUSensor4.
	 */
	public boolean getValidUs4() {
		return validUs4;
	}
	/**
	 * @param validUs4 The validUSensor4 to set.
	 */
	public void setValidUs4(boolean validUs4) {
		this.validUs4 = validUs4;
	}
	
	
	/**
	 * Method clone()
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {

		// The copy is built through the setters, field by field, instead of super.clone; every
		// field is primitive, so the copy shares no state with this reading.
		SensorReading clone = new SensorReading();
		clone.setSsUs1(this.ssUs1);
		clone.setSsUs2(this.ssUs2);
		clone.setSsUs3(this.ssUs3);
		clone.setSsUs4(this.ssUs4);

		clone.setTofUs1(this.tofUs1);
		clone.setTofUs2(this.tofUs2);
		clone.setTofUs3(this.tofUs3);
		clone.setTofUs4(this.tofUs4);

		clone.setValidUs1(this.validUs1);
		clone.setValidUs2(this.validUs2);
		clone.setValidUs3(this.validUs3);
		clone.setValidUs4(this.validUs4);
		
		return clone;

	}


	/**
	 * Returns true only when all twelve fields match; a null argument throws NullPointerException
	 * at the first getter call.
	 */
	public boolean equals(SensorReading sensorReading) {

		boolean result = false;
		if (sensorReading.getSsUs1() == this.ssUs1 &&
			sensorReading.getSsUs2() == this.ssUs2 &&
			sensorReading.getSsUs3() == this.ssUs3 &&
			sensorReading.getSsUs4() == this.ssUs4 &&
			sensorReading.getValidUs1() == this.validUs1 &&
			sensorReading.getValidUs2() == this.validUs2 &&
			sensorReading.getValidUs3() == this.validUs3 &&
			sensorReading.getValidUs4() == this.validUs4 &&
			sensorReading.getTofUs1() == this.tofUs1 &&
			sensorReading.getTofUs2() == this.tofUs2 &&
			sensorReading.getTofUs3() == this.tofUs3 &&
			sensorReading.getTofUs4() == this.tofUs4
			
			) {
			result = true;
		}
		return result;

	}

	public String toString() {

		// The capacity of 100 is only a starting size; the buffer grows if the text is longer.
		StringBuffer result = new StringBuffer(100);

		result.append("[sensorReading:");
		// Example: " tof=(12,15,-1,20)". Each group contains no spaces, so fromString reads it
		// back as a single whitespace token.
		result.append(" tof=(" + this.tofUs1 + "," + this.tofUs2 + "," + this.tofUs3 + "," + this.tofUs4 + ")");
		result.append(" ss=(" + this.ssUs1 + "," + this.ssUs2 + "," + this.ssUs3 + "," + this.ssUs4 + ")");
		result.append(" v=(" + this.validUs1 + "," + this.validUs2 + "," + this.validUs3 + "," + this.validUs4 + ")");
		result.append(" ]");

		return result.toString();

	} // end of toString()


	/**
	 * Example: "[sensorReading: tof=(1,2,3,4) ss=(5,6,7,8) v=(true,false,true,true) ]" splits into
	 * five tokens, and tokens 1 to 3 are the three groups. A null argument returns a reading with
	 * all defaults.
	 */
	public static SensorReading fromString(String sensorReading) {

		SensorReading result = new SensorReading();

		if (sensorReading == null) {

			return result;

		}

		// parse the string to extract the sensor info
		StringTokenizer tokenizer = new StringTokenizer(sensorReading);

		// countTokens is read before any token is consumed, so the array size equals the number of
		// tokens the loop stores.
		String[] tokens = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			tokens[i] = tokenizer.nextToken();
			logger.debug(tokens[i]);
			i++;
		}

		if (tokens.length > 0) {
			// With fewer than four tokens no parser runs, and every field keeps its default.
			if (tokens.length >= SENSORS_NUMBER) {
				logger.debug("valid number of tokens");
				// Groups are taken by position, not by their tof/ss/v prefix, so a reordered
				// string fills the wrong fields.
				setTofTupel(result, tokens[1]);
				setSSTupel(result, tokens[2]);
				setValidTupel(result, tokens[3]);
			}
		}
		
		return result;

	} // end of fromString()


	/**
	 * Trace for "tof=(1,2,3,4)": the part after '=' is "(1,2,3,4)", the comma pieces are "(1",
	 * "2", "3", "4)", and they parse to 1, 2, 3, 4. Non-numeric text throws NumberFormatException,
	 * which leaves fromString.
	 */
	private static void setTofTupel(SensorReading result, String token) {

		if (token != null) {
			StringTokenizer st = new StringTokenizer(token, "=");

			// Only the last '=' piece is kept; a token without '=' is used whole.
			String tupel = "";
			while (st.hasMoreTokens())
				tupel = st.nextToken();

			st = new StringTokenizer(tupel, ",");

			int numbers[] = new int[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				String next = st.nextToken();
				int openKlammer = next.indexOf("(");
				int closeKlammer = next.indexOf(")");
				if (openKlammer >= 0) {
					numbers[i] = Integer.parseInt(next.substring(openKlammer + 1));
				} else if (closeKlammer >= 0) {
					numbers[i] = Integer.parseInt(next.substring(0, closeKlammer));
				} else if (openKlammer == -1 && closeKlammer == -1)
					numbers[i] = Integer.parseInt(next);

				i++;
			}

			// Three or five numbers leave all four tof values at -1, because a partial tuple is
			// never applied.
			if (numbers.length > 0 && numbers.length == SENSORS_NUMBER) {
				result.setTofUs1(numbers[0]);
				result.setTofUs2(numbers[1]);
				result.setTofUs3(numbers[2]);
				result.setTofUs4(numbers[3]);
			}
		}
	}


	/**
	 * Parses the ss group exactly as setTofTupel parses tof, and it raises the same
	 * NumberFormatException on non-numeric pieces.
	 */
	private static void setSSTupel(SensorReading result, String token) {

		logger.debug("setSS");
		if (token != null) {
			StringTokenizer st = new StringTokenizer(token, "=");

			String tupel = "";
			while (st.hasMoreTokens())
				tupel = st.nextToken();
			logger.debug(tupel);
			st = new StringTokenizer(tupel, ",");

			int numbers[] = new int[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				String next = st.nextToken();
				int openKlammer = next.indexOf("(");
				int closeKlammer = next.indexOf(")");
				if (openKlammer >= 0) {
					numbers[i] = Integer.parseInt(next.substring(openKlammer + 1));
				} else if (closeKlammer >= 0) {
					numbers[i] = Integer.parseInt(next.substring(0, closeKlammer));
				} else if (openKlammer == -1 && closeKlammer == -1)
					numbers[i] = Integer.parseInt(next);

				i++;
			}

			if (numbers.length > 0 && numbers.length == SENSORS_NUMBER) {
				result.setSsUs1(numbers[0]);
				result.setSsUs2(numbers[1]);
				result.setSsUs3(numbers[2]);
				result.setSsUs4(numbers[3]);
			}
		}
	}

	/**
	 * Never throws on bad text. Each piece is compared to "true" ignoring case, so
	 * "v=(true,FALSE,True,x)" gives true, false, true, false.
	 */
	private static void setValidTupel(SensorReading result, String token) {

		if (token != null) {
			StringTokenizer st = new StringTokenizer(token, "=");

			String tupel = "";
			while (st.hasMoreTokens())
				tupel = st.nextToken();

			st = new StringTokenizer(tupel, ",");

			// Both arrays are sized from countTokens before the loop consumes any token, so the
			// index i stays within bounds.
			boolean value[] = new boolean[st.countTokens()];
			String stValue[] = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				String next = st.nextToken();
				logger.debug(next);
				int openKlammer = next.indexOf("(");
				int closeKlammer = next.indexOf(")");
				if (openKlammer >= 0) {
					stValue[i] = next.substring(openKlammer + 1);
				} else if (closeKlammer >= 0) {
					stValue[i] = next.substring(0, closeKlammer);
				} else if (openKlammer == -1 && closeKlammer == -1)
					stValue[i] = next;
				i++;
			}

			// This step turns the stripped pieces into booleans. A piece that is neither "true"
			// nor "false" (for example "1" or "yes") becomes false.
			if (stValue.length > 0) {
				for (int index = 0; index < stValue.length; index++) {
					if ((stValue[index].compareToIgnoreCase("true")) == 0)
						value[index] = true;
					else
						value[index] = false;
					
					logger.debug("value[" + index + "] : " + value[index]);

				}
			}

			// The flags are written only when exactly four were found; otherwise all four stay
			// false.
			if (value.length > 0 && value.length == SENSORS_NUMBER) {
				result.setValidUs1(value[0]);
				result.setValidUs2(value[1]);
				result.setValidUs3(value[2]);
				result.setValidUs4(value[3]);
			}
		}
	}

} // end of class SensorReading
