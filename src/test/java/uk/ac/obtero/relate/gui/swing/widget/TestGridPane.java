package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.Point;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class TestGridPane extends TestCase {

	public void testPointOnTheVerticalCentreLine() {
		GridPane pane = new GridPane();
		pane.setSize(550, 500);
		pane.paintComponent(new BufferedImage(550, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
		// At width 550 and grid width 55 the zero's ground line is the vertical line x = 275, and a
		// point 1 mm right of the zero lies on it.
		assertEquals(275, pane.getPerspectivePositionFor(new Point(1, 0)).x);
	}
}
