package uk.ac.obtero.relate.gui.widgets;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;

public class PositionHelper
{
	private static Logger logger = Logger
			.getLogger(PositionHelper.class);

	/**
	 * Maps a 0 to 90 angle from calculateAngle onto 0 to 359 by the signs of x and y, with zero
	 * counting as non-negative. With 30, x<0 and y<0 give 150, and x>=0 and y>=0 give 330. In that
	 * last case 0 gives 0, not 360, because of %360.
	 */
	public static int adjustAngle(int angle, int x, int y)
	{
		if (x >= 0 && y < 0)
			return angle;
		else if (x < 0 && y < 0) {
			return 180 - angle;
		} else if (x < 0 && y >= 0) {
			return 180 + angle;
		} else if (x >= 0 && y >= 0) {
			return (360 - angle) % 360;
		} else {
			return angle;
		}
	}

	/**
	 * Angle of position around zero in whole degrees. acos(|x|/hypotenuse) gives the angle to the
	 * horizontal, from 0 to 90. For an offset of (10, -10): hypotenuse 14.14, cosine 0.707, result
	 * 45. When the two points coincide, 0/0 is NaN, (int) NaN is 0, and the result is 0.
	 */
	public static int calculateAngle(Point position, Point zero)
	{
		int x = position.x - zero.x;
		int y = position.y - zero.y;

		// The squares are summed in int arithmetic. The sum overflows before widening when it
		// passes Integer.MAX_VALUE, for example when x = y = 32768.
		double hypotenuse = (x * x + y * y);
		hypotenuse = Math.sqrt(hypotenuse);
		double gegenkatete = Math.abs(x);

		double cosAngle = gegenkatete / hypotenuse;

		double angle = Math.acos(cosAngle);

		double angleDegree = Math.toDegrees(angle);
		return adjustAngle((int) angleDegree, x, y);
	}

	/**
	 * Moves a position by the offset, in the direction given by the quadrant
	 * of the working widget.
	 * 
	 * @param position
	 *            Position to adjust
	 * @param posX
	 *            position of the working widget
	 * @param posY
	 *            position of the working widget
	 * @param offset
	 *            distance form zero point
	 * @return the adjusted position
	 */
	public static Point adjustPositon(Point position, int posX, int posY,
			Point offset)
	{
		// The four branches cover every sign pair, so this start value is always overwritten. With
		// posX >= 0 and posY >= 0, position (50, 50) and offset (5, 5) give (55, 45).
		Point pos = new Point(0, 0);

		if (posX >= 0 && posY >= 0) {
			pos.x = position.x + offset.x;
			pos.y = position.y - offset.y;
		} else if (posX >= 0 && posY < 0) {
			pos.x = position.x + offset.x;
			pos.y = position.y + offset.y;
		} else if (posX < 0 && posY < 0) {
			pos.x = position.x - offset.x;
			pos.y = position.y + offset.y;
		} else if (posX < 0 && posY >= 0) {
			pos.x = position.x - offset.x;
			pos.y = position.y - offset.y;
		}
		return pos;
	}

	/**
	 * Scales offset by the cosine and sine of the angle's reference angle to the x axis (0 to 90),
	 * so 100 and 290 use 80 and 70. For angle 45 and offset (10, 10), both parts become 7.07,
	 * truncated to 7, giving (pos.x + 7, pos.y - 7). Angles outside 0 to 360 return pos unchanged.
	 */
	public static Point correctDistance(Point pos, Point offset, int angle)
	{
		Point result = new Point(pos.x, pos.y);

		int tmpAngle = 90;
		if (angle == 90 || angle == 270) {
			tmpAngle = 90;
		} else {
			tmpAngle = (angle / 90) % 2 == 1 ? 90 - angle % 90 : angle % 90;
		}
		double radiant = Math.toRadians(tmpAngle);
		double offsetX = offset.x;
		double offsetY = offset.y;

		offsetX = Math.cos(radiant) * offsetX;
		offsetY = Math.sin(radiant) * offsetY;

		if (angle >= 0 && angle <= 90) {
			result.x = pos.x + (int) offsetX;
			result.y = pos.y - (int) offsetY;
		} else if (angle > 90 && angle <= 180) {
			result.x = pos.x - (int) offsetX;
			result.y = pos.y - (int) offsetY;
		} else if (angle > 180 && angle <= 270) {
			result.x = pos.x - (int) offsetX;
			result.y = pos.y + (int) offsetY;
		} else if (angle > 270 && angle <= 360) {
			result.x = pos.x + (int) offsetX;
			result.y = pos.y + (int) offsetY;
		}

		return result;
	}

}
