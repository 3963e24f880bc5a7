package uk.ac.obtero.relate.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.core.MeasurementQueue;
import uk.ac.obtero.relate.filter.FilterList;

/**
 * The distance and angle history dialogs, driven through their widgets. The X axis lies at y 300
 * and a value just measured is drawn at x 30, 2 px per unit above the Y start value.
 */
public class TestStatDialogs extends TestCase {

	private Shell shell;
	private MeasurementQueue queue;

	protected void setUp() throws Exception {
		super.setUp();
		shell = new Shell(Display.getDefault());
		queue = new MeasurementQueue();
	}

	protected void tearDown() throws Exception {
		shell.dispose();
		super.tearDown();
	}

	/**
	 * With the Y start raised, a value a little above it is drawn in the raw colour 2 px per unit
	 * above the axis, and painting leaves the caller's GC usable.
	 */
	public void testValueAboveRaisedStartIsPlotted() {
		queue.addMeasurement(new Measurement(1, 2, 110, 15));

		new MeasurementStatDialog(shell, queue, new MeasurementQueue(), new FilterList());
		setScale(4000, 100);
		assertRawPointAt(280);

		shell.dispose();
		shell = new Shell(Display.getDefault());
		new AngleStatDialog(shell, queue, new MeasurementQueue(), new FilterList());
		setScale(350, 10);
		assertRawPointAt(290);
	}

	/**
	 * Enter on an empty or non-numeric Kalman field leaves the field as it is.
	 */
	public void testEnterOnBadKalmanTextIsIgnored() {
		new MeasurementStatDialog(shell, queue, new MeasurementQueue(), new FilterList());
		new AngleStatDialog(shell, queue, new MeasurementQueue(), new FilterList());
		List texts = new ArrayList();
		find(shell, Text.class, texts);
		assertEquals(6, texts.size());
		for (int i = 0; i < texts.size(); i++) {
			Text text = (Text) texts.get(i);
			text.setText(i % 2 == 0 ? "abc" : "");
			Event enter = new Event();
			enter.character = SWT.CR;
			text.notifyListeners(SWT.KeyDown, enter);
			assertEquals(i % 2 == 0 ? "abc" : "", text.getText());
		}
	}

	/** Moves the scale with the given maximum to the value, as the user would. */
	private void setScale(int maximum, int value) {
		List scales = new ArrayList();
		find(shell, Scale.class, scales);
		for (int i = 0; i < scales.size(); i++) {
			Scale scale = (Scale) scales.get(i);
			if (scale.getMaximum() == maximum) {
				scale.setSelection(value);
				scale.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/**
	 * Paints the dialog's canvas into an image. The raw point's cross, 5 px high, is drawn a few px
	 * right of x 30 (the value's age), and the line to it comes from above, so the raw colour must
	 * reach row y and stop there.
	 */
	private void assertRawPointAt(int y) {
		List scrolled = new ArrayList();
		find(shell, ScrolledComposite.class, scrolled);
		Control canvas = ((ScrolledComposite) scrolled.get(0)).getContent();
		Image image = new Image(Display.getDefault(), 700, 400);
		GC gc = new GC(image);
		Event paint = new Event();
		paint.gc = gc;
		paint.width = 700;
		paint.height = 400;
		canvas.notifyListeners(SWT.Paint, paint);
		assertFalse("the paint listener disposed the caller's GC", gc.isDisposed());
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		assertTrue("no raw point at row " + y, hasRawColour(data, y));
		assertFalse("raw point below row " + y, hasRawColour(data, y + 3));
	}

	private static boolean hasRawColour(ImageData data, int y) {
		RGB raw = GraphicHelper.getGraphicHelper().RAW_DATA.getRGB();
		for (int x = 26; x < 100; x++) {
			if (raw.equals(data.palette.getRGB(data.getPixel(x, y)))) {
				return true;
			}
		}
		return false;
	}

	private static void find(Control control, Class type, List found) {
		if (type.isInstance(control)) {
			found.add(control);
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				find(children[i], type, found);
			}
		}
	}
}
