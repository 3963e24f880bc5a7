package uk.ac.obtero.relate.apps.helper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads, once, the SWT images the programs show: the pictures of the
 * configuration dialog, the logo of the business card and a picture for each
 * device type of Configuration.TYPES. The images live in /img of the class
 * path and are loaded when the class is first used, on the display of the
 * calling thread (the UI thread); they are kept for the whole run, so they are
 * never disposed. A file that is missing or can't be read gives null, and the
 * widgets then draw without it.
 */
public class RelateImageLoader {

	private static Logger logger = Logger.getLogger(RelateImageLoader.class);

	private static RelateImageLoader reference = null;

	/** Small icon next to the device position slider of the configuration dialog. */
	public static Image DIALOG_ENTRY = loadImage("/img/dialog_entry.png");

	/** Picture at the head of the configuration dialog. */
	public static Image DIALOG_JAVA_CUP = loadImage("/img/dialog_java_cup.png");

	/** Logo drawn on the business card. */
	public static Image RELATE_LOGO = loadImage("/img/relate_logo.png");

	/**
	 * One picture per device type, in the order of Configuration.TYPES
	 * (Laptop, PDA, PC, Mobil, Projector, Printer, OQO).
	 */
	private static Image[] deviceImages = {
			loadImage("/img/laptop.png"),
			loadImage("/img/pda.png"),
			loadImage("/img/pc.png"),
			loadImage("/img/mobile.png"),
			loadImage("/img/projector.png"),
			loadImage("/img/printer.png"),
			loadImage("/img/oqo.png") };

	/** Picture for a type outside Configuration.TYPES, e.g. -1 for unknown. */
	private static Image unknownDevice = loadImage("/img/unknown.png");

	private RelateImageLoader() {
	}

	/**
	 * @param deviceType the kind of relate device attached
	 *            (Configuration.DEVICE_TYPE_DONGLE or DEVICE_TYPE_BRICK); both
	 *            kinds show the same images
	 * @return the one loader; the images are loaded by the time it returns
	 */
	public static RelateImageLoader getRelateImageLoader(int deviceType) {
		if (reference == null) {
			logger.debug("images loaded for device type " + deviceType);
			reference = new RelateImageLoader();
		}
		return reference;
	}

	/**
	 * @param type a device type, index into Configuration.TYPES
	 * @return the picture of that type, or the picture for an unknown device
	 *         when the type is outside Configuration.TYPES
	 */
	public static Image getDeviceImage(int type) {
		if (type >= 0 && type < deviceImages.length) {
			return deviceImages[type];
		}
		return unknownDevice;
	}

	/**
	 * A missing or unreadable file is logged and gives null.
	 */
	private static Image loadImage(String path) {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		InputStream in = RelateImageLoader.class.getResourceAsStream(path);
		if (in == null) {
			logger.warn(path + " image not found");
			return null;
		}
		try {
			return new Image(display, in);
		} catch (SWTException e) {
			logger.warn(path + " could not be loaded: " + e.getMessage());
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
