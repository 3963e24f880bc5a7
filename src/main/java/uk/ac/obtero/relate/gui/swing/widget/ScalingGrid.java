/*
 * Puts a GridPane in the centre and a SliderPane below it. Each slider event the pane forwards
 * sets the grid width, then reaches the listeners registered here. The coordinate queries go
 * straight to the grid. With oqo set, painting is turned by 180 degrees. main shows the panel
 * alone in a frame.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScalingGrid extends JPanel {

	private static final long serialVersionUID = 1L;
	private GridPane grid = new GridPane();
	/**
	 * Raw list of ChangeListeners, notified in the order they were added.
	 */
	private LinkedList listeners;
	private boolean oqo;

	/** The application's GUI */
	public ScalingGrid() {
		this(false);
	}
	
	public ScalingGrid(boolean oqo) {
		super(new BorderLayout());
		this.oqo = oqo;
		listeners = new LinkedList();
		add(grid, BorderLayout.CENTER);
		
		SliderPane slider = new SliderPane();
		slider.setBackground(Color.black);
		slider.setForeground(Color.white);
		// SliderPane forwards only settled slider values, so the grid is updated when a drag ends,
		// not during it.
		slider.addChangeListener(new handleSlider());
		add(slider, BorderLayout.SOUTH);
	}

	private class handleSlider implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			JSlider source = (JSlider)e.getSource();
			int gridWidth = source.getValue();
			// The grid width is set before listeners run, so they see the new width.
			ScalingGrid.this.grid.setGridWidth(gridWidth);
			informListeners(e);
		}
	}
	
	public void addDevicesToGrid(Component c) {
		this.grid.add(c);
	}

	protected void paintComponent(Graphics g) {
		// Translates to the far corner and rotates by pi, so drawing with g afterwards appears
		// upside down. The transform stays on g.
		if(this.oqo){
			Graphics2D g2d = (Graphics2D) g;
			Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
			g2d.translate(r.width, r.height);
			g2d.rotate(Math.PI);
		}
	}

	
	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event dispatch thread.
	 */
	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame frame = new JFrame("IPSecClient");
		// Standalone demo: closing the frame exits the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ScalingGrid pane = new ScalingGrid();

		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(pane, BorderLayout.CENTER);

		frame.setSize(550, 500);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}


	public Point getLocationForRelCoord(Point pos) {
		return this.grid.getPerspectivePositionFor(pos);
	}


	public Point getZeroPoint() {
		return this.grid.getZeroPosition();
	}


	public int getGridtWithdFor(Point rel) {
		return this.grid.getGridWidthFor(rel);
	}
	
	public void addChangeListener(ChangeListener l){
		listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l){
		listeners.remove(l);
	}
	
	private void informListeners(ChangeEvent e){
		// Iterates the live list, so a listener that adds or removes listeners during notification
		// causes a ConcurrentModificationException.
		Iterator iter = listeners.iterator();
		while(iter.hasNext()){
			ChangeListener l = (ChangeListener) iter.next();
			l.stateChanged(e);
		}
	}

}
