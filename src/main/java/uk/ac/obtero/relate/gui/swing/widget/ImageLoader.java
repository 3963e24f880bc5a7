/*
 * Loads three images from the classpath into shared static icons when the class is first
 * initialised; RelateIcon draws its tablet and lock from them.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader {

	private static ImageLoader reference = null;

	public static ImageIcon TABLET = loadImage("/img/tablet3.png");
	public static ImageIcon LOCK = loadImage("/img/lock.png");
	public static ImageIcon LOCK_DIALOG = loadImage("/img/lock2.png");

	private ImageLoader() {
	}

	public static ImageLoader getImageLoader() {
		if (reference == null) {
			reference = new ImageLoader();
		}
		return reference;
	}
	
	/**
	 * A leading slash resolves the path from the classpath root, and a missing image throws during
	 * static initialisation, so the class fails to load.
	 */
	private static ImageIcon loadImage(String path) {
		URL imageURL = ImageLoader.class.getResource(path);
		if (imageURL != null) {
			return new ImageIcon(imageURL);
		} else {
			throw new NullPointerException(path + "Image not found");
		}
	}
}
