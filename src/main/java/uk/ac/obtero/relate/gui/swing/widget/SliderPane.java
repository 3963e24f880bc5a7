/*
 * Keeps a horizontal slider and an integer text field in step for a grid square size from 20 to
 * 100, starting at 55. While the slider is dragged, its value is echoed into the field as plain
 * text. When the drag ends, the field's value is set and this panel's change listeners get the
 * slider's event. Committing a number in the field moves the slider, which runs the slider handler
 * again. Colours set on the panel are passed on to the top row holding the label and field.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

public class SliderPane extends JPanel {
    
	private static final long serialVersionUID = 1L;
	private JSlider gridSlider;
    private JPanel top;
    private JFormattedTextField textField;
    private static final int GRID_MAX = 100;
	private static final int GRID_INIT = 55;
	private static final int GRID_MIN = 20;
	/**
	 * Raw list of ChangeListeners, told only of settled slider values.
	 */
	private LinkedList cListener = new LinkedList();
	private JLabel sliderLabel;
    
    public SliderPane() {
        super(new BorderLayout());
        this.top = new JPanel();
        this.sliderLabel = new JLabel("Grid Square size: ", SwingConstants.CENTER);
        this.sliderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        NumberFormatter formatter = new NumberFormatter(numberFormat);
        // The formatter refuses to commit values outside 20 to 100, so the slider never receives
        // an out-of-range value from the field.
        formatter.setMinimum(new Integer(GRID_MIN));
        formatter.setMaximum(new Integer(GRID_MAX));
        textField = new JFormattedTextField(formatter);
        textField.setValue(new Integer(GRID_INIT));
        textField.setColumns(5);        
        // Added after the initial setValue, so that value reaches no handler. The handler also
        // checks for null because gridSlider is created further down.
        textField.addPropertyChangeListener(new handleTextInput());
        top.add(this.sliderLabel);
        top.add(textField);
        add(this.top, BorderLayout.NORTH);

        // Tick labels use a font 4 points smaller than the panel's, for example 8 when the default
        // is 12.
        int size = this.getFont().getSize()-4;
		Font small = new Font("SansSerif", Font.PLAIN, size);
        gridSlider = new JSlider(JSlider.HORIZONTAL, GRID_MIN, GRID_MAX, GRID_INIT);
        gridSlider.setFont(small);
        gridSlider.addChangeListener(new handleSlider());
        gridSlider.setMajorTickSpacing(10);
        gridSlider.setMinorTickSpacing(1);
        gridSlider.setPaintTicks(true);
        gridSlider.setPaintLabels(true);
        //Create the label table
        Hashtable labelTable = new Hashtable();
        labelTable.put( new Integer( GRID_MIN ), new JLabel("Small"));
        labelTable.put( new Integer( 80 ), new JLabel("Large"));
        labelTable.put( new Integer( GRID_MAX ), new JLabel("Max"));
        gridSlider.setLabelTable( labelTable );

        
        add(gridSlider, BorderLayout.CENTER);
    }
    
	private class handleSlider implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			JSlider source = (JSlider)e.getSource();
			int gridWidth = source.getValue();
			
			// During a drag, setText changes the display without committing a value, so no "value"
			// event moves the slider back mid-drag.
			if (!source.getValueIsAdjusting()) {
				// Committing the value fires handleTextInput, which sets the slider to the value
				// it already has. JSlider's default model ignores that, which ends the cycle.
				textField.setValue(new Integer(gridWidth));
				informListeners(e);
			} else { 
				textField.setText(String.valueOf(gridWidth));
			}
		}
	}
    
	private class handleTextInput implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			if ("value".equals(e.getPropertyName())) {
				// Cast to Number because an integer formatter may yield Long as well as Integer.
				Number value = (Number)e.getNewValue();
				if (gridSlider != null && value != null) {
					gridSlider.setValue(value.intValue());
				}
			}
		}
	}
	
    public void addChangeListener(ChangeListener l){
    	cListener.add(l);
    }
    
    public void removeChangeListener(ChangeListener l){
    	cListener.remove(l);
    }
    
    
    /**
     * The slider's own event is passed on, so listeners such as ScalingGrid's handler can cast its
     * source to JSlider.
     */
    private void informListeners(ChangeEvent e) {
		Iterator iter = cListener.iterator();
		while(iter.hasNext()){
			ChangeListener l = (ChangeListener) iter.next();
			l.stateChanged(e);
		}
	}

	public void setBackground(Color c) {
		super.setBackground(c);
		// The JPanel constructor can set colours before top is assigned, hence the null check.
		if(this.top != null){
			this.top.setBackground(c);
		}
		
    }
	
	public void setForeground(Color c) {
		super.setForeground(c);
		if(this.top != null){
			this.top.setForeground(c);
		}
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
	private static void createAndShowGUI() {
	    //Create and set up the window.
	    JFrame frame = new JFrame("Slider Panel");
	    // Standalone demo: closing the frame exits the JVM.
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    
	    SliderPane pane = new SliderPane();
	
	    frame.setLayout(new BorderLayout());
	    frame.getContentPane().add(pane, BorderLayout.CENTER);
	    
	    frame.setSize(400, 500);
	    frame.setVisible(true);
	}
	
	public static void main(String[] args) {
	    //Schedule a job for the event dispatch thread:
	    //creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
    
    
}
