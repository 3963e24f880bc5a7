/*
 * Draws a fixed 240 by 150 card for a Service: the logo, or a text mark, at the upper right, and
 * on the left the name, address and contact lines of the VCard that VCardManager holds for the
 * service's device id. The constructor creates two Verdana fonts and hooks the dispose and paint
 * listeners. Each paint looks the card up again, so changes in the manager show on the next
 * repaint. Both fonts are disposed together with the widget.
 */
package uk.ac.obtero.relate.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import uk.ac.obtero.relate.apps.helper.RelateImageLoader;
import uk.ac.obtero.relate.ip.Service;
import uk.ac.obtero.relate.ip.VCard;
import uk.ac.obtero.relate.ip.VCardManager;

/**
 * @purpose: this class displays the content of a service object. to display
 *           text it needs a organizer because the data is from VCards
 */

public class ServiceComposite extends Canvas {
	/**
	 * Used as the drawing area and as the size computeSize always reports, whatever hints are
	 * passed.
	 */
	private int WIDTH = 240;
	private int HEIGHT = 150;

	private Service service;
	private Image logo;
	private VCardManager vcardManager;
	private Font bold, normal;
	private Color gray;

	public ServiceComposite(Composite parent, int style, Service service) {
		super(parent, style);
		this.service = service;

		Display d = parent.getDisplay();
		Color white = d.getSystemColor(SWT.COLOR_WHITE);
		setBackground(white);

		// System colors belong to the display, so unlike the fonts they are not disposed here.
		gray = d.getSystemColor(SWT.COLOR_DARK_GRAY);

		logo = RelateImageLoader.RELATE_LOGO;
		setSize(new Point(WIDTH, HEIGHT));

		vcardManager = VCardManager.getInstance();

		int size = 10;
		// small hack for PocketPC
		if (System.getProperty("os.name").startsWith("Windows CE")) {
			// The font size becomes 7 on Windows CE and stays 10 elsewhere.
			size -= 3;
		}

		bold = new Font(d, "Verdana", size, SWT.BOLD);
		normal = new Font(d, "Verdana", size, SWT.NORMAL);

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				ServiceComposite.this.widgetDisposed(event);
			}
		});

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				ServiceComposite.this.paintControl(event);
			}
		});

	}

	private void widgetDisposed(DisposeEvent event) {
		bold.dispose();
		normal.dispose();
	}

	private void paintControl(PaintEvent event) {
		// local reference variables.
		Rectangle r = new Rectangle(0, 0, WIDTH, HEIGHT);
		GC gc = event.gc;

		// draw background
		gc.fillRectangle(r);

		// draw logo
		if (logo != null) {
			// scale down to a third
			Rectangle bounds = logo.getBounds();
			// Copies the whole image into a box a third of its size at (150, 10). With integer
			// division, a 300 by 150 logo is drawn 100 by 50.
			gc.drawImage(logo, 0, 0, bounds.width, bounds.height, 150, 10,
					bounds.width / 3, bounds.height / 3);
		}
		// use plain text instead
		else {
			gc.drawText(".: @relate :.", 150, 10);
		}

		if (vcardManager != null) {
			// Retrieve VCard from manager
			VCard card = vcardManager.getVCardFrom(service.getDeviceId());
			if (card == null) {
				// When the manager has no card for this device, a new empty VCard is drawn, so
				// every field still paints.
				card = new VCard();
			}

			// draw text
			// display name
			gc.setFont(bold);
			String line = card.getFirstName() + " " + card.getLastName();
			gc.drawText(line, 10, 10);
			gc.setFont(normal);

			// additional info
			gc.setForeground(gray);
			// Below the name the lines are 14 pixels apart, with wider gaps before the address
			// block and before the email line.
			line = card.getStreet();
			gc.drawText(line, 10, 35);
			line = card.getZip() + "   " + card.getCity();
			gc.drawText(line, 10, 49);
			line = card.getCountry();
			gc.drawText(line, 10, 63);

			line = "email: " + card.getEmail();
			gc.drawText(line, 10, 90);

			line = "mobil: " + card.getMobilePhone();
			gc.drawText(line, 10, 104);

			// getIP() may return null, and then only the label is drawn.
			if (card.getIP() != null) {
				line = "ip:       " + card.getIP().getHostAddress();
			}
			else {
				line = "ip:       ";
			}
			gc.drawText(line, 10, 118);
		}
	}

	public Point computeSize(int wHint, int hHint) {
		return new Point(WIDTH, HEIGHT);
	}

}
