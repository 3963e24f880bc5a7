package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This panel represents a perspective grid pane. The <code>GridPane</code>
 * has two very important attributes:<br>
 * One is the <code>zero</code> position, which is used as an origin to measure
 * in mm. This starting point draws a nice perspective for the ground. <br>
 * <p>
 * Secondly, there is the width of the grids, which is used to convert from
 * <code>Points</code> positions to pixel positions in the perspective view.
 * 
 */

public class GridPane extends JPanel {

	/**
	 * Number of horizontal grid rows between the bottom edge and the zero
	 * position.
	 */
	private static final int Y_PART_OF_ZERO = 6;
	/**
	 * Default serial UID for <code>GridPane</code>.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Constant of the minimum grid distance in pixels.
	 */
	public static final int MIN_GRID_DIST = 20;
	/**
	 * Logging object.
	 */
	private static Logger logger = Logger.getLogger(GridPane.class);

	/**
	 * This defines which distances are used to shrink the view out of a
	 * perspective view.
	 */
	private int[] distances;

	/**
	 * Width in pixels of one grid cell at the bottom edge, representing 10 cm.
	 */
	private int gridWidth = 55;

	/**
	 * the zero position on the ground (or bottom)
	 */
	private int zeroXOnGround;

	/**
	 * x position of the start of the ruler at 0 cm
	 */
	private int startOfRuler;

	/**
	 * The origin of a perspective viewpoint, to create the view of the ground
	 * plane.
	 */
	private Point perspectivePoint;

	/**
	 * This represents the position of the zero Point in pixels. The
	 * position is in pixels like the view from the left corner.
	 * 
	 */
	private Point zero = new Point();

	/**
	 * Dashed stroke used for the grid lines.
	 */
	private BasicStroke stroke;

	/**
	 * The small font, in order to represent the legend
	 */
	Font small;

	/**
	 * Default constructor for the <code>GridPane</code>.
	 */
	public GridPane() {
		this(false);
	}

	/**
	 * Constructor for the <code>GridPane</code>
	 * 
	 * @param visible
	 *            currently unused
	 */
	public GridPane(final boolean visible) {

		/* creates a good stroke (or better line) */
		float[] dash = { 1.0f };
		// A dash array of {1} draws alternating 1-pixel marks and gaps.
		stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f);

		/* creates the needed font */
		int size = this.getFont().getSize() - 4;
		small = new Font("SansSerif", Font.PLAIN, size);

		// Null layout: children are placed by absolute coordinates, with no layout manager.
		setLayout(null);
		
		/* calculates the origin for the perspectice point */
		perspectivePoint = new Point(this.getWidth() / 2, -this.getHeight());
	}

	/**
	 * Paints the component to the screen and fills most of the area with a
	 * nifty grid.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// distances is rebuilt on every paint, with one slot per pixel row. Until the first paint
		// it is null, and zero and zeroXOnGround are not yet computed.
		distances = new int[this.getHeight()];

		Graphics2D g2d = (Graphics2D) g;

		/* calculates the origin for the perspectice point */
		perspectivePoint = new Point(this.getWidth() / 2, -this.getHeight());

		/* black background */
		g2d.setColor(Color.black);
		Rectangle r = new Rectangle(0, 0, this.getWidth(), this.getHeight());
		g2d.fill(r);

		// This must run before calculateZeroPoint(), because it fills distances and sets zero.x
		// and startOfRuler.
		paintPerspectiveGrid(g2d);
		
		/* calculate zero point */
		calculateZeroPoint();
		
		/* paint the distance measure */
		g2d.setColor(Color.white);
		// The ruler is one grid cell long at the bottom edge, which stands for 10 cm.
		g2d.drawLine(startOfRuler, this.getHeight() - 1, startOfRuler
				+ gridWidth, this.getHeight() - 1);
		g2d.setFont(small);
		g2d.drawString(" 10 cm", startOfRuler + 3, this.getHeight() - Y_PART_OF_ZERO);
	}

	/**
	 * calculates the zero point and the zero x position on the ground
	 */
	private void calculateZeroPoint() {
		// Going up from the bottom by the first Y_PART_OF_ZERO row spacings gives the zero's y.
		int y = this.getHeight();
		for (int index = 0; index < distances.length && index < Y_PART_OF_ZERO; index++) {
			y -= distances[index];
		}
		Point p1 = new Point(zero.x, this.getHeight());

		// perspectivePoint.y is -height, so only the x test can differ. Equal x means a vertical
		// line, whose slope would divide by zero.
		if (p1.x == perspectivePoint.x && p1.y == -perspectivePoint.y) {
			/* if it is perfectly vertical */
			zero = new Point(p1.x, y);
			zeroXOnGround = p1.x;
		} else {

			/*
			 * f(x) : y = a*x + b the perspective point must be on the line,
			 * therefore the analysis of the function a*x + b can be calculatet
			 * accordingly
			 * 
			 * in between we use double for precise calculations and do only
			 * return integer values, since our ground line can not have dots in
			 * between them.
			 */
			double t1 = perspectivePoint.y - p1.y;
			double t2 = perspectivePoint.x - p1.x;
			double a = t1 / t2;
			double b = perspectivePoint.y - a * perspectivePoint.x;
			// y = a*x + b; and y is now know, as well as a and b
			// therefore one can solve it for x = (y-b)/a;

			/* CALCULATE ZERO POINT */
			t1 = y - b;
			t2 = t1 / a;
			// The cast truncates toward zero; it does not round.
			int x = (int) t2;
			
			/* calculate zero point; y zero point is same value, just form offset distance */
			zero = new Point(x, y);

			/* calculate zero point on the ground */
			t1 = this.getHeight() - b;
			// This x lies on the same line at the bottom edge, so it matches p1.x up to
			// truncation.
			t2 = t1 / a;

			zeroXOnGround = (int) t2;
		}
	}

	/**
	 * draws the perspective grid onto the <code>Graphics2D</code> object
	 * 
	 * @param g2d
	 *            to draw the grid on
	 */
	private void paintPerspectiveGrid(Graphics2D g2d) {
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		g2d.setColor(Color.lightGray);
		Stroke old = g2d.getStroke();
		g2d.setStroke(stroke);
		// Lines start half a width left of the panel and end half a width past its right edge.
		// That way the converging fan still covers the view.
		int upperLimit = this.getWidth() + this.getWidth() / 2;
		boolean zeroFound = false;
		boolean rulerFound = false;
		// zero.x becomes the first line strictly right of width/2 - gridWidth. With width 400 and
		// gridWidth 55, lines fall at -200, -145, …, 130, 185; half is 145, so zero.x is 185 and
		// startOfRuler is 20.
		int half = this.getWidth() / 2 - gridWidth;
		for (int b = -this.getWidth() / 2; b < upperLimit; b += gridWidth) {
			x1 = b;
			y1 = this.getHeight();
			x2 = perspectivePoint.x;
			g2d.drawLine(x1, y1, x2, this.perspectivePoint.y);
			if (!zeroFound && b > half) {
				zero.x = b;
				zeroFound = true;
			}
			
			if (!rulerFound && b > 0) {
				startOfRuler = b;
				rulerFound = true;
			}
		}
		int hLine = gridWidth;
		int i = this.getHeight();
		int index = 0;
		// Rows are drawn from the bottom up. Every spacing is at least 1, because gridWidth/4 ≥ 5,
		// so the loop ends with index below distances.length.
		while (i > 0) {
			g2d.drawLine(0, i, this.getWidth(), i);
			/* calculate new position for line */
			hLine = getLineDis(i, gridWidth, index);
			i -= hLine;
			index++;
		}
		g2d.setStroke(old);
	}

	/**
	 * Retrieves depending upon the given point <code>Point</code> the
	 * corresponding <code>Point</code> position on the grid. Thus, the x
	 * position is set against the zero (hidden) in the middle of the grid.
	 * 
	 * @param p
	 *            the point in mm relative to the zero position
	 * @return the pixel position of the point in the perspective view
	 * 
	 */
	public Point getPerspectivePositionFor(Point p) {
		/* calculate y first, as it is needed to calculate the x part */

		Point result = new Point(0, this.getHeight());

		/*
		 * getting y
		 */
		if (p.y == 0) {
			/* both are zero */
			result.y = zero.y;
		} else {
			/* number of whole grid rows (10 cm each) */
			double y1 = p.y / 100.0;
			// p.y is in mm, and 100 mm is one row. The cast truncates toward zero, so 250 gives 2
			// and -150 gives -1.
			int index = (int) y1;

			/*
			 * +Y_PART_OF_ZERO, as it shows how many distances there are
			 * 'till the zero leading to the origin
			 */
			index += Y_PART_OF_ZERO;
			// For example, p.y = 250 subtracts the first 8 spacings (2 + 6), then adjustYinGrid
			// adds half of the next row.
			int i = 0;
			while (i >= 0 && i < index && distances != null
					&& i < distances.length) {
				result.y -= distances[i];
				i++;
			}
			// i is the next unwalked row, so the leftover centimetres are a fraction of that row's
			// spacing.
			result.y = adjustYinGrid(p.y, result.y, i);
		}

		/*
		 * getting x
		 */
		if (p.x == 0 && p.y == 0) {
			/* if x and y are zero the position is the zero point */
			result.x = zero.x;
		} else {

			// The x offset is in mm. Converted to cm and scaled by gridWidth/10 pixels per cm on
			// the ground, 200 mm at gridWidth 55 lands 110 px right of zeroXOnGround. It is then
			// projected along its perspective line to result.y.
			double x1 = p.x / 10.0;
			double scale = gridWidth / 10.0;
			x1 = zeroXOnGround + x1*scale;
			Point p1 = new Point((int) x1, this.getHeight());
			result.x = getXontheLine(p1, result.y);
		}
		return result;
	}

	/**
	 * Retrieves the x at height y on the line which starts at p1 (x,y) and
	 * runs to the perspective point.
	 * 
	 * @param p1
	 *            the start point of the line
	 * @param y
	 *            the height at which x is wanted
	 * @return the x position on the line at height y
	 */
	private int getXontheLine(Point p1, int y) {
		// A vertical line has no slope (a would divide by zero); its x is the same at every y.
		if (p1.x == perspectivePoint.x)
			return p1.x;
		/*
		 * f(x) : y = a*x + b the perspective point must be on the line, there
		 * fore the analysis of the function a*x + b can be calculatet
		 * accordingly
		 * 
		 * in between we use double for precise calculations and do only return
		 * integer values, since our ground line can not have dots in between
		 * them.
		 */
		double t1 = perspectivePoint.y - p1.y;
		double t2 = perspectivePoint.x - p1.x;
		// Example with width 400 and height 500: the perspective point is (200, -500). For p1 =
		// (255, 500), a ≈ 18.18 and b ≈ -4136.4, so at y = 400 x ≈ 249.5, which truncates to 249.
		double a = t1 / t2;
		double b = perspectivePoint.y - a * perspectivePoint.x;
		// y = a*x + b; and y is now know, as well as a and b
		// therefore one can solve it for x = (y-b)/a;
		t1 = y - b;
		t2 = t1 / a;

		return (int) t2;
	}

	/**
	 * Moves y within the grid row by a quarter, a half or three quarters of
	 * the row, depending on the remaining centimetres of relY.
	 */
	private int adjustYinGrid(int relY, int y, int index) {
		if (distances == null)
			return y;
		// cmInRow is the centimetre digit within the row: 250 mm gives 5, a half row. Java's % keeps
		// the dividend's sign, so negative positions take the branches that move y down. A digit
		// of 0 leaves y unchanged.
		int cmInRow = relY / 10;
		cmInRow %= 10;

		if (cmInRow >= 1 && cmInRow < 4) {
			y -= distances[index] / 4;
		} else if (cmInRow <= -1 && cmInRow > -4) {
			y += distances[index] / 4;
		} else if (cmInRow >= 4 && cmInRow < 7) {
			y -= distances[index] / 2;
		} else if (cmInRow <= -4 && cmInRow > -7) {
			y += distances[index] / 2;
		} else if (cmInRow >= 7 && cmInRow <= 9) {
			y -= 3 * distances[index] / 4;
		} else if (cmInRow <= -7 && cmInRow >= -9) {
			y += 3 * distances[index] / 4;
		}
		return y;
	}

	/**
	 * 
	 * @param height
	 *            the height of the line from bottom of the panel
	 * @param gridWidth
	 *            default grid width in pixels
	 * @param index
	 *            index of the distances
	 * @return the new distance.
	 */
	private int getLineDis(int height, int gridWidth, int index) {
		if (height <= 1)
			return 3;
		// gridWidth/4 is integer division before the multiply. For gridWidth 55 at height 500 this
		// gives 13 × 2.699 ≈ 35; at height 100 it gives 26, so rows shrink toward the top.
		double factor = gridWidth / 4 * Math.log10(height);
		distances[index] = (int) factor;
		return (int) factor;
	}

	/**
	 * Sets the new width; the value has to be greater than 20, since below
	 * this the grid angle is not good to view
	 * 
	 * @param value
	 *            of the grid width.
	 */
	public void setGridWidth(int value) {
		// Values of 20 or less are ignored, with no repaint.
		if (value > MIN_GRID_DIST) {
			gridWidth = value;
			repaint();
		}
	}

	/**
	 * Returns the zero <code>Point</code> position in pixels. It is calculated
	 * by the <code>paintComponent(Graphics g)</code> method.
	 * 
	 * @return the perspective reference point.
	 */
	public Point getZeroPosition() {
		// This is the internal Point object. paintPerspectiveGrid() writes its x in place, while
		// calculateZeroPoint() replaces it.
		return zero;
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		JFrame frame = new JFrame("Grid Panel");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final GridPane pane = new GridPane();
		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(pane, BorderLayout.CENTER);

		// Display the window.
		frame.setSize(400, 500);
		frame.setVisible(true);
	}

	public static void main(String[] s) {
		logger.debug("starting the main app");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Calculates the width in pixels of one grid cell at the height of the
	 * given <code>Point</code>, as it shrinks due to the perspective view.
	 * 
	 * @param rel
	 *            point of the position
	 * @return the estimated grid of the given position
	 */
	public int getGridWidthFor(Point rel) {
		if (rel.y == this.getHeight())
			return Math.abs(gridWidth);
		/* take two points one grid width apart and measure the difference */
		Point p1 = new Point(10, this.getHeight());
		Point p2 = new Point(10 + gridWidth, this.getHeight());

		int xOne = getXontheLine(p1, rel.y);
		int xTwo = getXontheLine(p2, rel.y);

		int result = xOne - xTwo;
		return Math.abs(result);
	}
}
