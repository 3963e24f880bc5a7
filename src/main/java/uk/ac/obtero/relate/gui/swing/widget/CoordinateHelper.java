package uk.ac.obtero.relate.gui.swing.widget;

import org.apache.log4j.Logger;

/**
 * This helper class maps a coordinate to a section of the relation circle.
 * The logic is simple and mapped out in nested if statements. This is done
 * in a static functionality, not to introduce complex functionality to a
 * simple change of <code>Point</code> positions.<br>
 * 
 */

public class CoordinateHelper {

	/**
	 * Logging object
	 */
	protected static Logger logger = Logger.getLogger(CoordinateHelper.class);

	/**
	 * Returns the section of the relation <code>circle</code> to which the
	 * given coordinate relates. Returns different areas as <code> int: </code>
	 * <br>
	 * <ul>
	 * <li>if x and y are 0 the result is -1 -- this means not defined</li>
	 * <li>right side and back-right corner give 1</li>
	 * <li>front side and front-left corner give 2</li>
	 * <li>back side and back-back corner give 0</li>
	 * <li>left side and back-left corner give 3</li>
	 * </ul>
	 * 
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @return sigma int used for the relative relationship for the x and y
	 *         coordinates.
	 */

	public static int getRelationFromCoordinates(int x, int y) {
		int sigma = 0;
		// The origin has no direction, so -1 is returned and callers must treat it as undefined.
		if (x == 0 && y == 0) {
			logger.info("this is strange, as it is directly in the ground");
			sigma = -1; // we really don't know how to answer this
			return sigma;
		}

		// The diagonals y = x and y = -x split the plane into four sectors. For example, (60, -40)
		// gives 1, (-10, 50) gives 2 and (-50, 50) gives 3. Points exactly on a diagonal go to 1,
		// 0, 3 or 0, in the order +/+, +/-, -/+, -/-.
		if (x >= 0) {
			if (y >= 0) {
				/* both positive */
				if (y <= x) {
					/* fits right side */
					sigma = 1;
					logger.debug("1: right side calculated");
				} else {
					/* else fits in front side */
					sigma = 2;
					logger.debug("2: in front side calculated");
				}
			} else {
				/* x positive, y negative, e.g. 60, -40 */
				if (y <= -x) {
					/* fits into back side */
					sigma = 0;
					logger.debug("3: in back side calculated");
				} else {
					/* else back-right corner */
					sigma = 1;
					logger.debug("4: back right calculated");
				}
			}
		} else {
			/* x negative */
			if (y >= 0) {
				/* x negative, y positive, e.g. -10, 50, or in the extreme -50, 50 */
				if (y <= -x) {
					/* fits into left side */
					sigma = 3;
					logger.debug("5: back left calculated");
				} else {
					/* else front-left corner */
					sigma = 2;
					logger.debug("6: back front calculated");
				}
			} else {
				/* both negative, e.g. -10, -30 */
				if (y <= x) {
					/* back-back corner */
					sigma = 0;
					logger.debug("7: back back calculated");
				} else {
					/* else back-left corner */
					sigma = 3;
					logger.debug("8: back left calculated");
				}
			}
		}

		return sigma;
	}
}
