/*
 * Unit tests for PositionHelper's two static methods, with the screen's y axis growing downward.
 * calculateAngle(test, zero) must give the direction from zero to test in whole degrees,
 * counter-clockwise from the positive x axis, so a point above zero gives 90 and one below gives
 * 270. correctDistance(pos, offset, angle) must move pos about 50 pixels in that direction, with
 * the same orientation, for an offset of (50, 50). The cases for each method cover all four
 * quadrants and the axis angles.
 */
package uk.ac.obtero.relate.gui.widgets;

import junit.framework.TestCase;

import org.eclipse.swt.graphics.Point;

public class PositionHelperTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testgetAngleForZeroTo90() {
		Point zero = new Point(100, 100);
		Point test = new Point(200, 100);
		int angle = PositionHelper.calculateAngle(test, zero);
		// (200, 100) lies straight right of zero, giving 0; (150, 50) is 50 right and 50 up,
		// giving 45.
		assertEquals(angle, 0);

		test = new Point(150, 50);
		angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(angle, 45);

		test = new Point(100, 50);
		angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(angle, 90);
	}

	public void testgetAngleFor90To180() {
		Point zero = new Point(100, 100);
		Point test = new Point(50, 50);
		int angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(135, angle);

		// (10, 100) is on zero's row and to its left, so the angle is 180 although dx is -90
		// rather than -50.
		test = new Point(10, 100);
		angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(angle, 180);
	}

	public void testGetAngleFor180To270() {
		Point zero = new Point(100, 100);
		// (100, 200) is below zero on screen, so the angle is 270, not 90.
		Point test = new Point(100, 200);
		int angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(270, angle);

		test = new Point(50, 150);
		angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(angle, 225);
	}

	public void testGetAngleFor270To360() {
		Point zero = new Point(100, 100);
		// (150, 150) is 50 right and 50 down; the expected value is the positive 315, not -45.
		Point test = new Point(150, 150);
		int angle = PositionHelper.calculateAngle(test, zero);
		assertEquals(315, angle);
	}

	public void testcorrectDistanceForAngleZero() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(150, 100);
		// At 0 only x changes: 100 + 50 = 150.
		Point result = PositionHelper.correctDistance(pos, offset, 0);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle45() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		// 50 * cos 45 is about 35.36, so x grows by 35 and y shrinks by 35, since moving up means
		// a smaller y.
		Point exResult = new Point(135, 65);
		Point result = PositionHelper.correctDistance(pos, offset, 45);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle90() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(100, 50);
		Point result = PositionHelper.correctDistance(pos, offset, 90);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle135() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(65, 65);
		Point result = PositionHelper.correctDistance(pos, offset, 135);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	/**
	 * In the second and fourth quadrants the reference angle is 180 - angle and 360 - angle: at
	 * 100 the point lies mostly above pos, at 290 mostly below it. 50 * cos 80 is about 8.68 and
	 * 50 * sin 80 about 49.24; 50 * cos 70 is about 17.10 and 50 * sin 70 about 46.98.
	 */
	public void testcorrectDistanceForAngle100And290() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point result = PositionHelper.correctDistance(pos, offset, 100);
		// The expected values keep only the whole part of each offset: 100 - 8 = 92 and 100 - 49 =
		// 51, whereas rounding would give 91 for x.
		assertEquals(new Point(92, 51), result);
		result = PositionHelper.correctDistance(pos, offset, 290);
		// At 290 x moves right and y moves down: 100 + 17 = 117 and 100 + 46 = 146.
		assertEquals(new Point(117, 146), result);
	}

	public void testcorrectDistanceForAngle180() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		// At 180 the point moves left, 100 - 50 = 50, and y is unchanged.
		Point exResult = new Point(50, 100);
		Point result = PositionHelper.correctDistance(pos, offset, 180);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle225() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(65, 135);
		Point result = PositionHelper.correctDistance(pos, offset, 225);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle270() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		// 270 points down on screen, so y grows to 150.
		Point exResult = new Point(100, 150);
		Point result = PositionHelper.correctDistance(pos, offset, 270);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle315() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(135, 135);
		Point result = PositionHelper.correctDistance(pos, offset, 315);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}

	public void testcorrectDistanceForAngle360() {
		Point pos = new Point(100, 100);
		Point offset = new Point(50, 50);
		Point exResult = new Point(150, 100);
		// 360 must give the same point as 0, so a full turn comes back to the start.
		Point result = PositionHelper.correctDistance(pos, offset, 360);
		boolean r = (result.x == exResult.x) && result.y == exResult.y;
		assertTrue(r);
	}
}
