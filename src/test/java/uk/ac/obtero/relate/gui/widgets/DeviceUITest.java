package uk.ac.obtero.relate.gui.widgets;

import junit.framework.TestCase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import uk.ac.obtero.relate.apps.helper.RelateImageLoader;
import uk.ac.obtero.relate.core.Configuration;

/**
 * Placement of a device on the grid. At zoom 3 the picture has the size of its image (w x h), at
 * zoom 6 twice that; the picture's centre sits one pixel below the top of the widget.
 */
public class DeviceUITest extends TestCase {

	private Shell shell;
	private Point zero = new Point(300, 300);
	private int w;
	private int h;

	protected void setUp() throws Exception {
		super.setUp();
		RelateImageLoader.getRelateImageLoader(Configuration.DEVICE_TYPE_DONGLE);
		shell = new Shell(Display.getDefault());
		shell.setSize(600, 600);
		Rectangle image = RelateImageLoader.getDeviceImage(Configuration.TYPE_LAPTOP).getBounds();
		w = image.width;
		h = image.height;
	}

	protected void tearDown() throws Exception {
		shell.dispose();
		super.tearDown();
	}

	public void testLocalDeviceIsCentredOnZero() {
		DeviceUI device = new DeviceUI(shell, SWT.NONE, 1, Configuration.TYPE_LAPTOP);
		device.setPosition(zero, zero);
		Rectangle b = device.getBounds();
		assertEquals(300, b.x + b.width / 2);
		assertEquals(300 - h / 2 - 1, b.y);
	}

	/**
	 * A device right of zero is pushed away from it by half its picture, so the picture's edge
	 * facing the local device lies on the point; at the double zoom the push doubles too.
	 */
	public void testRemoteDeviceIsPushedAwayFromZero() {
		DeviceUI device = new DeviceUI(shell, SWT.NONE, 2, Configuration.TYPE_LAPTOP);
		device.setPosition(new Point(400, 300), zero);
		Rectangle b = device.getBounds();
		assertEquals(400 + w / 2, b.x + b.width / 2);
		assertEquals(300 - h / 2 - 1, b.y);

		device.setScale(6);
		b = device.getBounds();
		assertEquals(400 + w, b.x + b.width / 2);
		assertEquals(300 - h - 1, b.y);

		// straight above zero the push goes upwards
		device.setPosition(new Point(300, 200), zero);
		b = device.getBounds();
		assertEquals(300, b.x + b.width / 2);
		assertEquals(200 - h - h - 1, b.y);
	}
}
