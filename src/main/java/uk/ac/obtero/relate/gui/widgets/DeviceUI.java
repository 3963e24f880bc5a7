package uk.ac.obtero.relate.gui.widgets;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import uk.ac.obtero.relate.apps.helper.RelateImageLoader;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.ip.FileTransferEvent;
import uk.ac.obtero.relate.ip.FileTransferListener;

/**
 * One device on the grid: the picture of its type with a mark on the side its
 * dongle is plugged into, below it "(id) name" and the distance to the local
 * device. A right click opens the pop up menu, a file dropped on it goes to the
 * file transfer listeners.
 */
public class DeviceUI extends Canvas {

	private static Logger logger = Logger.getLogger(DeviceUI.class);

	/**
	 * Zoom value at which the picture has the size of its image file. The
	 * picture grows and shrinks in proportion to the zoom, like the grid.
	 */
	private static final int DEFAULT_SCALE = 3;

	/** Edge of the picture in pixels at DEFAULT_SCALE when there is no image. */
	private static final int DEFAULT_SIZE = 64;

	/** Edge of the square that marks the dongle, in pixels. */
	private static final int DONGLE_SIZE = 6;

	private int id;
	private String name = "";
	private String distance = "";
	private int side = -1;
	private int scale = DEFAULT_SCALE;

	private Image picture;
	private Point pictureSize = new Point(0, 0);

	private Menu popUp;
	private LinkedList fileTransferListeners = new LinkedList();

	/** last position given to setPosition, null before the first call */
	private Point position;
	private Point zero;

	private GraphicHelper graphics;

	/**
	 * @param parent the canvas of the grid
	 * @param style SWT style of the canvas
	 * @param id relate id of the device
	 * @param type device type, index into Configuration.TYPES, -1 if unknown
	 */
	public DeviceUI(Composite parent, int style, int id, int type) {
		super(parent, style);
		this.id = id;
		this.picture = RelateImageLoader.getDeviceImage(type);
		this.graphics = GraphicHelper.getGraphicHelper();
		setBackground(parent.getBackground());

		popUp = new Menu(this);
		setMenu(popUp);

		DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			public void drop(DropTargetEvent event) {
				DeviceUI.this.drop(event);
			}
		});

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				DeviceUI.this.paintControl(event);
			}
		});
		// The menu belongs to the shell, so it goes when this device goes.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				popUp.dispose();
			}
		});
		resize();
	}

	/**
	 * @return the right click menu, filled by the caller
	 */
	public Menu getPopUp() {
		return popUp;
	}

	public int getID() {
		return id;
	}

	public void setName(String name) {
		this.name = (name == null) ? "" : name;
		refresh();
	}

	/**
	 * Sets the distance text from the coordinates in mm relative to the
	 * local device, e.g. (300, -400) gives "50 cm".
	 */
	public void setCoordinates(int x, int y) {
		long d = Math.round(Math.sqrt((double) x * x + (double) y * y) / 10);
		String text = d + " cm";
		if (!text.equals(distance)) {
			distance = text;
			refresh();
		}
	}

	/**
	 * @param side the side the dongle is plugged into, Configuration.BACK,
	 *            RIGHT, FRONT or LEFT; other values show no mark
	 */
	public void setSide(int side) {
		this.side = side;
		redraw();
	}

	/**
	 * @param scale the zoom of the grid, pixels per cm
	 */
	public void setScale(int scale) {
		if (scale != this.scale) {
			this.scale = scale;
			refresh();
		}
	}

	/**
	 * Puts the device at position on the parent canvas. A device at zero is
	 * centred on it. Any other device is moved away from zero by half its
	 * picture, along the angle from zero to position, so that the edge of the
	 * picture that faces the local device lies at position and the two
	 * pictures do not cover each other.
	 * 
	 * @param position point on the canvas, in pixels
	 * @param zero the centre of the grid, where the local device is
	 */
	public void setPosition(Point position, Point zero) {
		this.position = new Point(position.x, position.y);
		this.zero = new Point(zero.x, zero.y);
		place();
	}

	public void addFileTransferListener(FileTransferListener listener) {
		fileTransferListeners.add(listener);
	}

	/**
	 * Each listener gets its own event, because a listener may change its
	 * source.
	 */
	private void drop(DropTargetEvent event) {
		if (!(event.data instanceof String[])) {
			return;
		}
		String[] files = (String[]) event.data;
		for (int i = 0; i < files.length; i++) {
			logger.debug("file dropped on device " + id + ": " + files[i]);
			Iterator iter = fileTransferListeners.iterator();
			while (iter.hasNext()) {
				FileTransferListener listener = (FileTransferListener) iter.next();
				listener.receivedFile(new FileTransferEvent(id + "", new File(files[i])));
			}
		}
	}

	private String getLabel() {
		String label = "(" + id + ")";
		if (name.length() > 0) {
			label = label + " " + name;
		}
		return label;
	}

	/**
	 * Picture size follows the zoom; the widget is as wide as the picture or
	 * the longer text line and holds the picture with two text lines below it.
	 */
	private void resize() {
		int width = DEFAULT_SIZE;
		int height = DEFAULT_SIZE;
		if (picture != null) {
			width = picture.getBounds().width;
			height = picture.getBounds().height;
		}
		pictureSize = new Point(Math.max(1, width * scale / DEFAULT_SCALE),
				Math.max(1, height * scale / DEFAULT_SCALE));

		GC gc = new GC(this);
		gc.setFont(graphics.SMALL);
		Point label = gc.textExtent(getLabel());
		Point dist = gc.textExtent(distance);
		gc.dispose();

		int w = Math.max(pictureSize.x, Math.max(label.x, dist.x)) + 2;
		int h = pictureSize.y + label.y + dist.y + 2;
		setSize(w, h);
	}

	private void refresh() {
		resize();
		place();
		redraw();
	}

	private void place() {
		if (position == null) {
			return;
		}
		Point centre = position;
		if (!position.equals(zero)) {
			int angle = PositionHelper.calculateAngle(position, zero);
			Point offset = new Point(pictureSize.x / 2, pictureSize.y / 2);
			centre = PositionHelper.correctDistance(position, offset, angle);
		}
		// the picture's centre, one pixel below the top of the widget
		setLocation(centre.x - getSize().x / 2, centre.y - pictureSize.y / 2 - 1);
	}

	private void paintControl(PaintEvent event) {
		GC gc = event.gc;
		Point size = getSize();
		int x = (size.x - pictureSize.x) / 2;
		int y = 1;

		if (picture != null) {
			Rectangle b = picture.getBounds();
			gc.drawImage(picture, 0, 0, b.width, b.height, x, y, pictureSize.x, pictureSize.y);
		}
		gc.setForeground(graphics.GREY);
		gc.drawRectangle(x, y, pictureSize.x - 1, pictureSize.y - 1);

		// the dongle: a small square in the middle of its side
		int dx = -1;
		int dy = -1;
		int d = Math.min(DONGLE_SIZE, Math.min(pictureSize.x, pictureSize.y));
		switch (side) {
		case Configuration.BACK:
			dx = x + (pictureSize.x - d) / 2;
			dy = y;
			break;
		case Configuration.RIGHT:
			dx = x + pictureSize.x - d;
			dy = y + (pictureSize.y - d) / 2;
			break;
		case Configuration.FRONT:
			dx = x + (pictureSize.x - d) / 2;
			dy = y + pictureSize.y - d;
			break;
		case Configuration.LEFT:
			dx = x;
			dy = y + (pictureSize.y - d) / 2;
			break;
		default:
			break;
		}
		if (dx >= 0) {
			gc.setBackground(graphics.BLACK);
			gc.fillRectangle(dx, dy, d, d);
			gc.setBackground(getBackground());
		}

		gc.setFont(graphics.SMALL);
		gc.setForeground(graphics.BLACK);
		String label = getLabel();
		int ty = y + pictureSize.y;
		Point extent = gc.textExtent(label);
		gc.drawString(label, (size.x - extent.x) / 2, ty, true);
		ty += extent.y;
		extent = gc.textExtent(distance);
		gc.drawString(distance, (size.x - extent.x) / 2, ty, true);
	}
}
