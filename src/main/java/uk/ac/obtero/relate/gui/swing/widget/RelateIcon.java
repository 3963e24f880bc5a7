/*
 * Draws one device as a tablet image with a "(id) text" label above it, a lock icon, a progress
 * bar and a distance string, inside a component with no layout manager. Its size comes from
 * getPreferredSize: the scaled tablet plus the label height. setLocation treats the given point as
 * the bottom-centre anchor. setScale rescales the tablet and lock by the same factor and resizes
 * the bar. The progress and authentication setters switch state by moving the bar inside or below
 * the visible area.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

public class RelateIcon extends JComponent {

	/**
	 * Left inset of the progress bar, also subtracted from its width when it is resized.
	 */
	private static final int PROGRESSBAR_GAP = 12;
	private static final long serialVersionUID = 1L;
	
	private String text;
	private int id;
	private JLabel label;
	
	/**
	 * Kept unscaled so every rescale starts from the full-size image rather than from an earlier
	 * scaled copy.
	 */
	private ImageIcon origIcon;
	private ImageIcon scaledIcon;
	
	private ImageIcon lock;
	private ImageIcon scaledLock;
	
	private boolean secure;
	private boolean isProgressBarOn;
	
	/**
	 * Last width applied by setScale, starting at the tablet's own width, so a repeated call with
	 * the same width does nothing.
	 */
	private int currentImageWidth;
	private JProgressBar progressBar;
	private boolean isLocal;
	private static Logger logger = Logger.getLogger(RelateIcon.class);
	private String relCord = "";
	
	
	public RelateIcon(String text, int id) {
		logger.debug("create relate icon for id:" + id + " with text: " + text);
		// Without a layout manager, the label and progress bar keep exactly the bounds set by hand
		// in the init methods and the placement methods.
		setLayout(null);
		
		this.text = text;
		this.id = id;
		
		origIcon = ImageLoader.TABLET;
		scaledIcon = ImageLoader.TABLET;
		this.currentImageWidth = origIcon.getIconWidth();
		
		lock = ImageLoader.LOCK;
		scaledLock = ImageLoader.LOCK;
		
		int size = 9;
		Font small = new Font("SansSerif", Font.PLAIN, size);
		super.setFont(small);
		setBackground(null);
		setOpaque(false);
		this.isLocal = false;

		// getPreferredSize dereferences label, so it must exist before the component is sized or
		// placed.
		label = initLabel();
		progressBar = initProgressBar();
		logger.debug("RelateIcon constructed for "+this.id);
	}
	
	
	private JProgressBar initProgressBar() {
		JProgressBar progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		// The bar starts indeterminate at y 400, where it is clipped unless the component is
		// taller than that.
		progressBar.setIndeterminate(true);
		progressBar.setSize(20, 5);
		add(progressBar);
		progressBar.setLocation(0, 400);
		
		return progressBar;
	}


	private JLabel initLabel() {
		JLabel label = new JLabel();
		label.setForeground(Color.white);
		label.setBackground(Color.black);
		label.setOpaque(false);
		label.setText(getLabelText());
		// The label text never changes after this, so it is sized only once.
		label.setSize(label.getPreferredSize());
		label.setLocation(new Point(0,0));
		
		add(label);
		return label;
	}

	public void setProgressBar(boolean b) {
		this.isProgressBarOn = b;
		if(isProgressBarOn){
			// X is PROGRESSBAR_GAP from the left, as in placeProgressBar.
			Dimension dim = this.getPreferredSize();
			int x = PROGRESSBAR_GAP;
			// On: the bar sits at the height of the lock's top edge. Off: it moves to y =
			// preferred height, just past the bottom edge, where it is clipped.
			int y = dim.height-this.scaledLock.getIconHeight();
			this.progressBar.setLocation(x,y);
		}
		else{
			Dimension dim = this.getPreferredSize();
			int x = dim.width-12;
			int y = dim.height;
			this.progressBar.setLocation(x,y);
		}
		this.repaint();
	}
	

	/**
	 * For example, id 7 with text "tab" gives "(7) tab", and a null text gives "(7)".
	 */
	private String getLabelText() {
		String result = "(" + this.id + ")";
		if(text != null){
			result = result + " "+text;
		}
		logger.debug("text: " + text);
		return result;
	}

	protected void paintComponent(Graphics g) {
		
		Point p = new Point();
		Dimension dim = this.label.getPreferredSize();
		if(label != null){
			dim = this.label.getPreferredSize();
			p.y = dim.height;
		}
		
		// The tablet is drawn below the label, offset by the label's height.
		scaledIcon.paintIcon(this, g, p.x,p.y);

		dim = this.getPreferredSize();
		// The lock is inset 3 px from the left and bottom, and also shows while a transfer is in
		// progress.
		if(secure || isProgressBarOn){
			int x = 3;
			int y = dim.height-scaledLock.getIconHeight()-3;
			scaledLock.paintIcon(this, g, x, y);
		}
		
		
		dim = this.getPreferredSize();
		int x = (dim.width/5);
		int y = (dim.height/4);
		
		// For remote devices, the distance text is drawn at one fifth of the width and one quarter
		// of the height below the label.
		if(!this.isLocal){
			g.drawString(this.relCord, x, this.label.getPreferredSize().height+y);
		}
		
		super.paintComponent(g);
	}
	
	/**
	 * For example, a 100x80 image under a 12 px label gives 102x94.
	 */
	public Dimension getPreferredSize() {
		Dimension result = new Dimension();
		result.width = this.scaledIcon.getIconWidth()+2;
		result.height = this.scaledIcon.getIconHeight() + label.getPreferredSize().height + 2;
		return result;
	}

	public void setLocation(int x, int y) {
		Dimension dim = this.getPreferredSize();
		
		// Anchors at bottom centre: with a size of 102x94, the point (200,300) puts the top-left
		// at (149,206). The size is reapplied each time so the bounds follow a rescale.
		int x1 = x-dim.width/2;
		int y1 = y-dim.height;
		
		super.setLocation(x1, y1);
		
		this.setSize(this.getPreferredSize());
	}
	
	
	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}


	public void setRelativeCoordinates(int x, int y) {
		this.relCord = "[";
		// Integer division by 10 happens before squaring. For example, (35,-42) becomes 3 and -4,
		// giving 9+16=25, a distance of 5 and the text "5 cm".
		double d = (double)((x/10)*(x/10))+((y/10)*(y/10));
		int distance = (int) Math.sqrt(d);
		this.relCord = distance + " cm"; 
	}


	/**
	 * Shifts the given Point itself by one icon width (left if x is negative, right otherwise),
	 * then anchors at it.
	 */
	public void setLocation(Point rel, int x) {
		if(x < 0){
			rel.x = rel.x-this.scaledIcon.getIconWidth();
		}
		else{
			rel.x = rel.x+this.scaledIcon.getIconWidth();
		}
		setLocation(rel);
	}


	public void setScale(int relGridWidth) {
		if(this.currentImageWidth != relGridWidth){
			this.currentImageWidth = relGridWidth;
			scaleImage(relGridWidth);
			// The bar is the icon width minus the gap wide and one eighth of the icon height tall.
			this.progressBar.setSize(this.scaledIcon.getIconWidth()-PROGRESSBAR_GAP, this.scaledIcon.getIconHeight()/8);
			placeProgressBar();
			repaint();
		}
	}
	
	private void scaleImage(int width) {
		
		if(origIcon != null){

			Image scaleImage = origIcon.getImage();
		
			// For example, a 200x160 original at width 50 gives scale 0.25 and height 40. The lock
			// is scaled by the same factor.
			double scale = (double)width/(double)origIcon.getIconWidth();
			int sHeight = (int) (((double)origIcon.getIconHeight())*scale);
			
			// A width or height that rounds to 0 leaves both icons as they were.
			if(width != 0 && sHeight != 0){
			
				scaleImage = scaleImage.getScaledInstance(width,sHeight, java.awt.Image.SCALE_AREA_AVERAGING);
				scaledIcon = new ImageIcon(scaleImage);
				
				double w = (this.lock.getIconWidth()*scale);
				double h = (this.lock.getIconHeight()*scale);
				
				// A lock scaled below 1 px keeps the previous scaled lock.
				if((int)w != 0 && (int)h != 0){
					Image l = this.lock.getImage();
					l = l.getScaledInstance((int)w, (int)h, java.awt.Image.SCALE_AREA_AVERAGING);
					this.scaledLock = new ImageIcon(l);
				}
			}
		}
	}


	public int getRelateID() {
		return id;
	}


	public void setProgressBar(int cur, int max) {
		this.isProgressBarOn = true;
		// Clearing secure leaves the lock showing only because isProgressBarOn is true.
		this.secure = false;
		this.progressBar.setIndeterminate(false);
		this.progressBar.setMaximum(max);
		this.progressBar.setValue(cur);
		// Here the bar is 3 px narrower than in setScale.
		progressBar.setSize(this.scaledIcon.getIconWidth()-PROGRESSBAR_GAP-3, this.scaledIcon.getIconHeight()/8);
		placeProgressBar();
		this.progressBar.repaint();
	}


	private void placeProgressBar() {
		Dimension dim = this.getPreferredSize();
		if(isProgressBarOn){
			int x = PROGRESSBAR_GAP;
			int y = dim.height-this.scaledLock.getIconHeight();
			this.progressBar.setLocation(x,y);
		}
		else{
			int x = PROGRESSBAR_GAP;
			// Twice the preferred height is always below the component's bounds, so the bar is
			// hidden.
			int y = 2*dim.height;
			this.progressBar.setLocation(x,y);
		}
		
		
	}


	public void setIsAuthenticated(boolean b) {
		this.secure = b;
		this.isProgressBarOn = false;
		// Moves the bar to just below the bottom edge. With b true, the lock is drawn.
		this.progressBar.setLocation(0, this.getPreferredSize().height);
		this.repaint();
	}


	/**
	 * No repaint is triggered here; the distance text changes at the next paint.
	 */
	public void setIsLocal(boolean b) {
		this.isLocal = b;
	}
	

	
	
}
