/*
 * Pins down CoordinateHelper.getRelationFromCoordinates, which maps a relative (x, y) position to
 * a side code. The asserts expect -1 at the origin, 0 behind, 1 to the right, 2 in front and 3 to
 * the left. Each test method probes one side, including the diagonal boundaries between
 * neighbouring sides.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.Point;

import junit.framework.TestCase;

public class TestCoordinateHelper extends TestCase {

	public void testGetRelationFromCoordinatesForRight(){
		
		Point zero = new Point(0,0);
		int side = CoordinateHelper.getRelationFromCoordinates(zero.x, zero.y);
		// The origin belongs to no side and gives -1.
		int expected = -1; 
		assertEquals(side, expected);
		
		// The diagonal (2,2) in the positive quadrant counts as right, not front.
		Point onTheEdgeToFront = new Point(2,2);
		side = CoordinateHelper.getRelationFromCoordinates(onTheEdgeToFront.x, onTheEdgeToFront.y);
		assertEquals(1, side);

		Point positiveMiddle = new Point(2,1);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddle.x, positiveMiddle.y);
		assertEquals(1, side);
		
		Point positiveMiddleOnX = new Point(2,0);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddleOnX.x, positiveMiddleOnX.y);
		assertEquals(1, side);
		
		Point positiveMiddleOnNegativ = new Point(2,-1);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddleOnNegativ.x, positiveMiddleOnNegativ.y);
		// Right extends below the x axis, at least to (2,-1).
		assertEquals(1, side);
	}
	
	public void testGetRelationFromCoordinatesForBack(){
		
		// The diagonal (2,-2) falls to back, so the boundary between right and back lies past that
		// line.
		Point onTheEdgeToRight = new Point(2,-2);
		int side = CoordinateHelper.getRelationFromCoordinates(onTheEdgeToRight.x, onTheEdgeToRight.y);
		assertEquals(0, side);
		
		Point positiveMiddle = new Point(2,-9);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddle.x, positiveMiddle.y);
		assertEquals(0, side);
		
		Point negativMiddle = new Point(-2,-9);
		side = CoordinateHelper.getRelationFromCoordinates(negativMiddle.x, negativMiddle.y);
		assertEquals(0, side);
		
		Point onY = new Point(0,-2);
		side = CoordinateHelper.getRelationFromCoordinates(onY.x, onY.y);
		assertEquals(0, side);
		
		// The diagonal (-3,-3) is also back, not left.
		Point onTheEdgeToLeft1 = new Point(-3,-3);
		side = CoordinateHelper.getRelationFromCoordinates(onTheEdgeToLeft1.x, onTheEdgeToLeft1.y);
		assertEquals(0, side);
	}
	
	public void testGetRelationFromCoordinatesForLeft(){
		// (-4,2) is left, and (-3,3) below shows the upper-left diagonal itself still counts as
		// left.
		Point onTheEdgeToBack = new Point(-4,2);
		int side = CoordinateHelper.getRelationFromCoordinates(onTheEdgeToBack.x, onTheEdgeToBack.y);
		assertEquals(3, side);
		
		Point positiveMiddle = new Point(-3,3);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddle.x, positiveMiddle.y);
		assertEquals(3, side);
		
		Point negativMiddle = new Point(-7,-3);
		side = CoordinateHelper.getRelationFromCoordinates(negativMiddle.x, negativMiddle.y);
		assertEquals(3, side);
		
		Point onX = new Point(-10,0);
		side = CoordinateHelper.getRelationFromCoordinates(onX.x, onX.y);
		assertEquals(3, side);
		
		// Repeats the (-3,3) case from above, asserting the same boundary from the other side's
		// name.
		Point toTheEdgeOfFront = new Point(-3,3);
		side = CoordinateHelper.getRelationFromCoordinates(toTheEdgeOfFront.x, toTheEdgeOfFront.y);
		assertEquals(3, side);
	}
	
	public void testGetRelationFromCoordinatesForFront(){
		// (-40,41) lies just one step past the upper-left diagonal and already counts as front.
		Point onTheEdgeToLeft = new Point(-40,41);
		int side = CoordinateHelper.getRelationFromCoordinates(onTheEdgeToLeft.x, onTheEdgeToLeft.y);
		assertEquals(2, side);
		
		Point positiveMiddle = new Point(3,5);
		side = CoordinateHelper.getRelationFromCoordinates(positiveMiddle.x, positiveMiddle.y);
		assertEquals(2, side);
		
		Point negativeMiddle = new Point(-3,5);
		side = CoordinateHelper.getRelationFromCoordinates(negativeMiddle.x, negativeMiddle.y);
		assertEquals(2, side);
		
		Point onY = new Point(0,10);
		side = CoordinateHelper.getRelationFromCoordinates(onY.x, onY.y);
		assertEquals(2, side);
		
		// Although placed in the front test, (3,3) expects right (1), matching the (2,2) case in
		// the right test.
		Point toTheEdgeOfRight = new Point(3,3);
		side = CoordinateHelper.getRelationFromCoordinates(toTheEdgeOfRight.x, toTheEdgeOfRight.y);
		assertEquals(1, side);
	}
}
