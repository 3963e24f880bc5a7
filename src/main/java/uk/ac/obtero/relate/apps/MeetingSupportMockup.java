/*
 * Builds a static SWT chat-layout window: a blank canvas on the left, a scrolling message history
 * on the right, and an input box below it, both prefilled with sample text. main builds the shell
 * through createSShell, opens it, and pumps events until the window is closed.
 */
package uk.ac.obtero.relate.apps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MeetingSupportMockup {
	
	private Shell sShell = null;

	private Canvas canvas = null;

	/**
	 * This method initializes canvas	
	 *
	 */
	private void createCanvas() {
		canvas = new Canvas(sShell, SWT.NONE);
		// The canvas spans x 4 to 387, leaving the strip from x 394 for the two text fields.
		canvas.setBounds(new Rectangle(4, 5, 383, 358));
	}
	
	private Text messageHistory = null;

	private Text messageInput = null;

	public static void main(String[] args) {
		Display display = Display.getDefault();
		MeetingSupportMockup thisClass = new MeetingSupportMockup();
		thisClass.createSShell();
		thisClass.sShell.open();
		while (!thisClass.sShell.isDisposed()) {
			// readAndDispatch returns false when no event is queued, so sleep blocks the thread
			// until the next one arrives instead of spinning.
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	private void createSShell() {
		sShell = new Shell();
		sShell.setText("Shell");
		// This must follow the Shell creation, because createCanvas uses sShell as the canvas's
		// parent.
		createCanvas();
		sShell.setSize(new Point(596, 394));
		messageHistory = new Text(sShell, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		messageHistory.setBounds(new Rectangle(395, 4, 191, 283));
		messageHistory.setText("Alex: could you please send me the file UltraSoundMeasurement.pdf");
		messageInput = new Text(sShell, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		// The history box ends at y 287, so the input starts at 292 just below it.
		messageInput.setBounds(new Rectangle(394, 292, 192, 70));
		messageInput.setText("sure, wait a minute...");
	}

}
