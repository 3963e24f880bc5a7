/*
 * Supplies one shared set of SWT colours and a 9-point Arial font to the widgets package through
 * getGraphicHelper. The first call builds the object and later calls return the same one.
 */
package uk.ac.obtero.relate.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * This is a helper class which provides commonly used graphic objects and
 * therefore prevents the chance of creating several Display and Font widgets
 * 
 */

public class GraphicHelper
{
	Color FILTER_LINE;

	/**
	 * Display.getDefault runs when the instance is built, so the colours belong to that display.
	 */
	private Display display = Display.getDefault();

	Color GREY;

	Color WHITE;

	Color RED;

	Color INVALID;

	Color VALID;

	Color DARK_GREEN;

	Font SMALL;

	Color BLACK;

	Color FILTERED_DATA;

	Color RAW_DATA;

	private static GraphicHelper instance = null;

	public static GraphicHelper getGraphicHelper()
	{
		// Creates the instance on the first call only; every later call returns the same object.
		if (instance == null) {
			instance = new GraphicHelper();
		}
		return instance;
	}

	private GraphicHelper()
	{
		this.init();
	}

	private void init()
	{
		GREY = this.display.getSystemColor(SWT.COLOR_DARK_GRAY);

		WHITE = this.display.getSystemColor(SWT.COLOR_WHITE);
		RED = this.display.getSystemColor(SWT.COLOR_DARK_RED);
		VALID = this.display.getSystemColor(SWT.COLOR_DARK_GREEN);
		INVALID = this.display.getSystemColor(SWT.COLOR_RED);

		FILTERED_DATA = this.display.getSystemColor(SWT.COLOR_BLUE);
		RAW_DATA = this.display.getSystemColor(SWT.COLOR_MAGENTA);

		DARK_GREEN = this.display.getSystemColor(SWT.COLOR_DARK_GREEN);

		BLACK = this.display.getSystemColor(SWT.COLOR_BLACK);

		FILTER_LINE = this.display.getSystemColor(SWT.COLOR_DARK_YELLOW);

		SMALL = new Font(this.display, "Arial", 9, SWT.NORMAL);
	}

	/**
	 * Disposes only SMALL, because the colours come from getSystemColor and belong to the display.
	 * After close, getGraphicHelper still returns this instance, whose font is then disposed.
	 */
	public void close()
	{
		SMALL.dispose();
	}

}
