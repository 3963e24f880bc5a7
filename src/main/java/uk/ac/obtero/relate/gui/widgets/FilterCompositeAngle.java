/*
 * Builds an SWT panel that lets the user switch angle-data filters on and off in a shared
 * FilterList and tune each filter's parameters. The constructor lays out a three-column group and
 * calls the add methods in a fixed order. Each add method creates a default filter, adopts the
 * list's own instance if the list already holds a matching one, and ticks that filter's checkbox.
 * Toggling a checkbox adds or removes that same instance, then calls filterChanged, which stamps
 * the shared timeChanged list and refreshes the order label. Scales and text fields write straight
 * into the held filter instances.
 */
package uk.ac.obtero.relate.gui.widgets;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

import uk.ac.obtero.relate.filter.FilterAngleSmothing;
import uk.ac.obtero.relate.filter.FilterInvalid;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.filter.FilterOutlierAngle;
import uk.ac.obtero.relate.filter.FilterTransducerNo;
import uk.ac.obtero.relate.filter.KalmanFilter;

public class FilterCompositeAngle extends Composite {
    
    private static Logger       logger          = Logger
	.getLogger(FilterCompositeAngle.class);
    /**
     * Shared with the caller: filters are added to it and removed from it directly, so its
     * contents are what this panel produces.
     */
    private FilterList          filterList;
    private Group               group;

    /**
     * Raw list supplied by the caller; filterChanged appends a Long holding the current time in
     * milliseconds each time a checkbox is toggled.
     */
    private List                timeChanged;
    /**
     * Made for each panel with no device and disposed in widgetDisposed; the group's labels,
     * buttons and text fields are set to it.
     */
    private Font                small           = new Font(null, "Arial", 9,
	    SWT.NORMAL);

    private Label               filterOrder;
    private Button              bInvalid;
    private FilterInvalid       finvalid;
    private FilterAngleSmothing fsmothing;
    private Scale               scale;
    private Button              smothing;
    private Button              outlier;
    private FilterOutlierAngle  outlier2;
    private Label               windowSize;
    private Scale               tscale;
    private Button              transducerNo;
    private FilterTransducerNo  transducer;
    private Label               no;
    private Label               lpercentil;
    private Label               lalpha;
    private String              TITLE           = "Filter Choice";
    private String              MIN_TRANS_TEXT  = "Min trans size: ";
    private String              OUTLIER_TEXT    = " Outlier";
    private String              OUTLAYER_PERCENTILE     = "Percentil: ";
    private String              OUTLAIER_WINDOW_SIZE    = "Window size: ";
    private String              ALPHA           = "Alpha: ";
    private String              FILTER_CHOICE   = "Filter Order: ";
    private Button              bKalman;
    private KalmanFilter        fKalman;
    private String              kalmanLabel      = "Kalman Filter";
    private Text                tNoise;
    private Text                tAcceleration;
    private Text                tFriction;
  
    public FilterCompositeAngle(Composite parent, int style, FilterList filters,
	    List timeChanged) {
	super(parent, style | SWT.NO_REDRAW_RESIZE);
	this.filterList = filters;
	this.timeChanged = timeChanged;
	setFont(small);

	GridLayout layout = new GridLayout();
	layout.numColumns = 1;
	setLayout(layout);

	// Every row of the group fills exactly three columns: a caption plus a two-column order label;
	// the full-width invalid box; checkbox-label-scale rows; and, for the window size and the last
	// two Kalman rows, a two-column label or an empty placeholder label in the first column.
	group = new Group(this, style | SWT.BORDER);
	GridLayout l2 = new GridLayout();
	l2.numColumns = 3;
	group.setLayout(l2);
	group.setText(TITLE);
	// Order matters: addSmothing must run before addOutLaier and addTransducerFilter, because both
	// read fsmothing and addOutLaier also writes to the smothing button; if they ran earlier they
	// would throw a NullPointerException.
	addFilterOrder(group);
	addInvalidFilter(group);
	addSmothing(group);
	addOutLaier(group);
	addTransducerFilter(group);
	addKalmanFilter(group);
	// Ties disposal of the panel's font to this composite's lifetime.
	addDisposeListener(new DisposeListener() {
	    public void widgetDisposed(DisposeEvent e) {
		FilterCompositeAngle.this.widgetDisposed(e);
	    }
	});

    }

    private void addFilterOrder(Composite comp) {
	Label filterOrderLabel = new Label(comp, SWT.NONE);
	filterOrderLabel.setText(FILTER_CHOICE);
	filterOrderLabel.setFont(small);
	// Shows the list's own text for its current order; filterChanged rewrites it after each
	// toggle.
	filterOrder = new Label(comp, SWT.NONE);
	filterOrder.setText(filterList.getFilterOrder());
	filterOrder.setFont(small);
	GridData data = new GridData();
	data.horizontalSpan = 2;
	filterOrder.setLayoutData(data);
    }

    private void addTransducerFilter(Composite comp) {
	transducerNo = new Button(comp, SWT.CHECK);
	transducerNo.setText(" Transducer");
	transducerNo.setFont(small);
	// The new instance serves only as a probe for indexOf. When the list already holds a match,
	// the list's object replaces it, so the scale below edits the filter that is actually in use.
	transducer = new FilterTransducerNo();
	int index = filterList.indexOf(transducer);
	if (index >= 0) {
	    transducer = (FilterTransducerNo) filterList.get(index);
	    transducerNo.setSelection(true);
	}
	// Adding and removing the one held instance keeps the checkbox and the list in step. The scale
	// listener below does not call filterChanged, so parameter edits leave timeChanged untouched.
	transducerNo.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Button btn = (Button) event.widget;
		if (btn.getSelection()) {
		    filterList.addFilter(transducer);
		} else {
		    filterList.remove(transducer);
		}
		filterChanged();
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {

	    }
	});
	no = new Label(comp, SWT.NONE);
	no.setFont(small);
	no.setText(fsmothing.toString());
	no.setText(MIN_TRANS_TEXT + transducer.getMinNoOfTransducer() + "    ");
	tscale = new Scale(comp, SWT.NONE);
	// The minimum transducer count is limited to 1 through 3. The label is refreshed through the
	// filter's getter, so it shows whatever the setter stored.
	tscale.setMinimum(1);
	tscale.setMaximum(3);
	tscale.setSelection(transducer.getMinNoOfTransducer());
	tscale.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Scale scale = (Scale) event.widget;
		int size = scale.getSelection();
		transducer.setMinNoOfTransducer(size);
		no.setText(MIN_TRANS_TEXT + transducer.getMinNoOfTransducer()
			+ "    ");
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {

	    }
	});
    }

    private void addOutLaier(Composite comp) {

	outlier = new Button(comp, SWT.CHECK);
	outlier2 = new FilterOutlierAngle();
	// Same probe-and-adopt step as for the other filters, so a filter already in the list keeps
	// its percentile and window size.
	int index = filterList.indexOf(outlier2);
	if (index >= 0) {
	    outlier2 = (FilterOutlierAngle) filterList.get(index);
	    outlier.setSelection(true);
	}
	outlier.setText(OUTLIER_TEXT);
	outlier.setFont(small);
	outlier.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Button btn = (Button) event.widget;
		if (btn.getSelection()) {
		    filterList.addFilter(outlier2);
		} else {
		    filterList.remove(outlier2);
		}
		filterChanged();
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});

	lpercentil = new Label(comp, SWT.NONE);
	lpercentil.setFont(small);
	smothing.setText(fsmothing.toString());
	lpercentil.setText(OUTLAYER_PERCENTILE + outlier2.getPercentile() + " %   ");

	// The percentile runs from 1 to 99 and goes to the filter as an int; for example, dragging to
	// 90 sets 90 and the label reads "Percentil: 90 %".
	Scale pscale = new Scale(comp, SWT.NONE);
	pscale.setMinimum(1);
	pscale.setMaximum(99);
	pscale.setSelection(outlier2.getPercentile());
	pscale.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Scale scale = (Scale) event.widget;
		int percentil = scale.getSelection();
		outlier2.setPercentile(percentil);
		lpercentil.setText(OUTLAYER_PERCENTILE + outlier2.getPercentile()
			+ " %    ");
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});

	windowSize = new Label(comp, SWT.NONE);
	smothing.setText(fsmothing.toString());
	windowSize.setText(OUTLAIER_WINDOW_SIZE + outlier2.getWindowSize() + "    ");
	windowSize.setFont(small);
	// The label spans two columns and is right-aligned, so the window-size scale lands in the
	// third column beneath the percentile scale.
	GridData data = new GridData();
	data.horizontalSpan = 2;
	data.horizontalAlignment = SWT.RIGHT;
	windowSize.setLayoutData(data);

	Scale wscale = new Scale(comp, SWT.NONE);
	wscale.setMinimum(1);
	// The window size can be set from 1 to 500; the initial selection comes from the adopted or
	// default filter.
	wscale.setMaximum(500);
	wscale.setSelection(outlier2.getWindowSize());
	wscale.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Scale scale = (Scale) event.widget;
		int size = scale.getSelection();
		outlier2.setWindowSize(size);
		windowSize.setText(OUTLAIER_WINDOW_SIZE + outlier2.getWindowSize()
			+ "    ");
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});
    }

    /**
         * add a filter element for the angle smothing
         */
    private void addSmothing(Composite comp) {
	smothing = new Button(comp, SWT.CHECK);
	smothing.setFont(small);
	// Probe instance: replaced by the list's own object when indexOf finds a match, so that alpha
	// edits reach the filter in use.
	fsmothing = new FilterAngleSmothing();
	int index = filterList.indexOf(fsmothing);
	if (index >= 0) {
	    fsmothing = (FilterAngleSmothing) filterList.get(index);
	    smothing.setSelection(true);
	}
	smothing.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Button btn = (Button) event.widget;
		if (btn.getSelection()) {
		    filterList.addFilter(fsmothing);
		} else {
		    filterList.remove(fsmothing);
		}
		filterChanged();
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});
	lalpha = new Label(comp, SWT.NONE);
	lalpha.setFont(small);
	// The checkbox text comes from the filter's toString, so it reflects the adopted instance
	// rather than a fixed string.
	smothing.setText(fsmothing.toString());
	lalpha.setText(ALPHA + fsmothing.getAlpha() + "    ");
	scale = new Scale(comp, SWT.NONE);
	scale.setMinimum(1);
	scale.setMaximum(99);
	// Alpha is stored as a fraction but shown on a 1 to 99 scale; the cast truncates, so an alpha
	// of 0.5 starts at 50 and 0.257 starts at 25.
	scale.setSelection((int) (fsmothing.getAlpha() * 100));
	scale.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Scale scale = (Scale) event.widget;
		int selection = scale.getSelection();
		// Maps the scale back to a fraction: a selection of 35 gives 0.35, so an alpha edited here
		// stays between 0.01 and 0.99.
		double alpha = ((double) selection) / 100;
		fsmothing.setAlpha(alpha);
		lalpha.setText(ALPHA + fsmothing.getAlpha() + "    ");
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {

	    }
	});
    }

    /**
         * add a filter element for removing invalid points
         */
    private void addInvalidFilter(Composite comp) {
	bInvalid = new Button(comp, SWT.CHECK);
	GridData gridData = new GridData();
	// The invalid filter has no parameters, so its checkbox spans all three columns as a row of
	// its own.
	gridData.horizontalSpan = 3;
	bInvalid.setLayoutData(gridData);
	bInvalid.setText("invalid");
	bInvalid.setFont(small);

	bInvalid.setFont(small);
	finvalid = new FilterInvalid();

	// Probe-and-adopt: if the list holds a matching filter, its instance is kept and the box
	// starts ticked.
	int index = filterList.indexOf(finvalid);
	if (index >= 0) {
	    this.finvalid = (FilterInvalid) filterList.get(index);
	    this.bInvalid.setSelection(true);
	}

	bInvalid.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Button btn = (Button) event.widget;
		if (btn.getSelection()) {
		    filterList.addFilter(finvalid);
		} else {
		    filterList.remove(finvalid);
		}
		filterChanged();
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});
    }
    
    /**
     * Adds a checkbox for the Kalman filter and three text fields, applied on Enter, for its
     * measurement noise, acceleration noise and friction. Unlike the scales, the fields start
     * empty, and the current value appears only in the label beside each field.
     */
    private void addKalmanFilter(Composite comp) {
	// add a kalman filter
	bKalman = new Button(comp, SWT.CHECK);
	bKalman.setFont(small);
	bKalman.setText(kalmanLabel);

	// instantiate the filter and check whether it is already available
	fKalman = new KalmanFilter();
	int index = filterList.indexOf(fKalman);
	if (index >= 0) {
	    // update the current filter and update the button
	    // according to the filter content
	    this.fKalman = (KalmanFilter) filterList.get(index);
	    this.bKalman.setSelection(true);
	}
	// add the functionality to the button
	bKalman.addSelectionListener(new SelectionListener() {
	    public void widgetSelected(SelectionEvent event) {
		Button btn = (Button) event.widget;
		if (btn.getSelection()) {
		    filterList.addFilter(fKalman);
		} else {
		    filterList.remove(fKalman);
		}
		filterChanged();
	    }

	    public void widgetDefaultSelected(SelectionEvent event) {
		// do nothing
	    }
	});

	// add the first txt field
	final Label lNoise = new Label(comp, SWT.NONE);
	lNoise.setFont(small);
	lNoise.setText("Noise: " + fKalman.getMeasureNoise() + "    ");
	tNoise = new Text(comp, SWT.BORDER);
	// FILL_HORIZONTAL lets the text field stretch across the third column.
	GridData fill = new GridData(GridData.FILL_HORIZONTAL);
	tNoise.setLayoutData(fill);
	tNoise.setFont(small);

	tNoise.addKeyListener(new KeyListener() {
	    public void keyPressed(KeyEvent e) {
		// Values are applied only when Enter is pressed. An empty or non-numeric entry is
		// ignored, and then neither the filter nor the field changes.
		if ('\r' == e.character) {
		    Text number = (Text) e.widget;

		    // read the prameter and store in the filter.
		    double noise;
		    try {
			noise = Double.parseDouble(number.getText());
		    } catch (NumberFormatException ex) {
			return;
		    }
		    fKalman.setMeasureNoise(noise);

		    // print the current value and clear the text area
		    lNoise.setText("Noise: " + fKalman.getMeasureNoise()
			    + "    ");
		    // Clearing the field after a successful parse signals that the value was taken; for
		    // example, typing 0.2 and pressing Enter sets the noise to 0.2, the label reads
		    // "Noise: 0.2", and the field empties.
		    number.setText("");
		}
	    }

	    public void keyReleased(KeyEvent e) {
	    }
	});
	
	// adding the acceleration parameter 
	new Label(comp, SWT.NONE);
	// The empty label created just before this one fills the first column, which keeps this label
	// and its field in the second and third columns under the noise row.
	final Label lAccerleration = new Label(comp, SWT.NONE);
	lAccerleration.setFont(small);	
	lAccerleration.setText("Acceleration: " + fKalman.getAccelerationNoise()
		+ "         ");
	tAcceleration = new Text(comp, SWT.BORDER);
	tAcceleration.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	tAcceleration.setFont(small);
	tAcceleration.addKeyListener(new KeyListener() {
	    public void keyPressed(KeyEvent e) {
		// Same Enter-only rule as the noise field: text that Double.parseDouble rejects returns
		// early and leaves the filter, the label and the field as they were.
		if ('\r' == e.character) {
		    Text number = (Text) e.widget;
		    double acceleration;
		    try {
			acceleration = Double.parseDouble(number.getText());
		    } catch (NumberFormatException ex) {
			return;
		    }
		    fKalman.setAccelerationNoise(acceleration);
		    lAccerleration.setText("Acceleration: "
			    + fKalman.getAccelerationNoise() + "      ");
		    number.setText("");
		}
	    }

	    public void keyReleased(KeyEvent e) {
	    }
	});

	// the friction parameter
	new Label(comp, SWT.NONE);
	final Label lFriction = new Label(comp, SWT.NONE);
	lFriction.setText("Friction: " + fKalman.getFriction() + "      ");
	lFriction.setFont(small);
	tFriction = new Text(comp, SWT.BORDER);
	tFriction.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	tFriction.setFont(small);
	tFriction.addKeyListener(new KeyListener() {
	    public void keyPressed(KeyEvent e) {
		if ('\r' == e.character) {
		    Text number = (Text) e.widget;
		    double friction;
		    try {
			// Double.parseDouble also accepts forms such as "1e-3", "NaN" or "Infinity", and these
			// are passed to setFriction unchanged.
			friction = Double.parseDouble(number.getText());
		    } catch (NumberFormatException ex) {
			return;
		    }
		    fKalman.setFriction(friction);
		    lFriction.setText("Friction: " + fKalman.getFriction()
			    + "      ");
		    number.setText("");
		}
	    }

	    public void keyReleased(KeyEvent e) {
	    }
	});
    }

    private void widgetDisposed(DisposeEvent e) {
	logger.debug("dispose created elemtents");
	// Releases the font created for this panel; the labels and buttons are children of the
	// composite, and SWT disposes them with it.
	small.dispose();
    }

    /**
     * Called only from the checkbox listeners, after the list has changed, so the order label
     * follows the list's contents after every toggle.
     */
    private void filterChanged() {
	logger.debug("set the changed filters");
	// Each toggle appends one entry, so ticking and then unticking a box gives two entries even
	// though the list ends up as it was.
	this.timeChanged.add(new Long(System.currentTimeMillis()));
	this.filterOrder.setText(this.filterList.getFilterOrder());
    }

}
