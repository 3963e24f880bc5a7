/*
 * Builds an SWT panel whose check boxes switch filters in a shared FilterList on and off and whose
 * sliders and text fields tune them. The constructor fills a three-column group by calling the add
 * methods in turn, so creation order fixes the grid cells. addSmothing must run before addOutLaier
 * and addTransducerFilter, which read smothing and fsmothing. Each add method adopts a matching
 * filter already in the list or keeps a fresh one. Toggles go through filterChanged, which stamps
 * timeChanged and refreshes the order label; slider and text edits change the filter objects in
 * place and record no stamp.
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

import uk.ac.obtero.relate.filter.FilterDistanceSmothing;
import uk.ac.obtero.relate.filter.FilterInvalid;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.filter.FilterOutlierDistance;
import uk.ac.obtero.relate.filter.FilterTransducerNo;
import uk.ac.obtero.relate.filter.KalmanFilter;

public class FilterCompositeDistance extends Composite
{
	private static Logger logger = Logger
	.getLogger(FilterCompositeDistance.class);

	/**
	 * Shared with the caller: the check boxes add filter objects to it and remove them, and its
	 * getFilterOrder text is shown in filterOrder.
	 */
	private FilterList filterList;
	private Group group;
	/**
	 * Owned by the caller and receives one Long millisecond timestamp per check box toggle,
	 * appended in filterChanged.
	 */
	private List timeChanged;
	/**
	 * Created with a null device when the panel is built and disposed in widgetDisposed, so it
	 * must not be used once this composite is disposed.
	 */
	private Font small = new Font(null, "Arial", 9, SWT.NORMAL);
	
	//FilterOrder
	private Label filterOrder;

	//invalid
	private Button bInvalid;
	/**
	 * Starts as a fresh FilterInvalid and is replaced by the list's own instance when one is
	 * found, so the check box adds and removes the same object.
	 */
	private FilterInvalid finvalid;
	
	
	//smothing
	private FilterDistanceSmothing fsmothing;
	/**
	 * Shows the smoothing alpha in whole percent: slider positions 1 to 99 map to alpha 0.01 to
	 * 0.99.
	 */
	private Scale scale;
	private Button smothing;
	
	//outlier
	private Button outlier;
	/**
	 * The outlier filter that the percentile and window sliders edit; taken from filterList when
	 * the list already holds one.
	 */
	private FilterOutlierDistance outlier2;
	private Label windowSize;

	//transducer
	private Scale tscale;
	private Button transducerNo;
	private FilterTransducerNo transducer;
	
	private Label no;
	private Label lpercentil;
	private Label lalpha;
	
	
	private String TITLE = "Filter Choice";
	private String MIN_TRANS_TEXT = "Min trans size: ";
	private String OUTLIER_TEXT = " Outlier";
	private String OUTLAYER_PERCENTILE = "Percentil: ";
	private String OUTLAIER_WINDOW_SIZE = "Window size: ";
	private String ALPHA = "Alpha: " ;
	private String FILTER_CHOICE = "Filter Order: ";	
	
	private Button bKalman;

	private KalmanFilter fKalman;
	private String kalmanLabel = "Kalman Filter";
	private Text tNoise;
	private Text tAcceleration;
	private Text tFriction;
		 

	
	/**
	 * Reads the filters once, here; later changes made to the list elsewhere do not update the
	 * check boxes.
	 */
	public FilterCompositeDistance(Composite parent, int style,
			FilterList filters, List timeChanged)
	{
		super(parent, style | SWT.NO_REDRAW_RESIZE);
		this.filterList = filters;

		this.timeChanged = timeChanged;

		this.setFont(this.small);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 1;
		this.setLayout(layout2);

		// The caller's style is reused for the inner group, with a border added.
		group = new Group(this, style | SWT.BORDER);
		GridLayout layout = new GridLayout();
		// Three columns: a check box or empty filler in the first, a value label in the second and
		// its slider or text field in the third; addFilterOrder and addInvalidFilter use spans to
		// fill whole rows.
		layout.numColumns = 3;
		group.setLayout(layout);
		group.setText(TITLE);

		  
		// The order of these calls sets the rows from top to bottom, and addSmothing must stay
		// ahead of the outlier and transducer rows, which dereference the smoothing fields.
		addFilterOrder(group);
		addInvalidFilter(group);
		addSmothing(group);
		
		addOutLaier(group);
		addTransducerFilter(group);
		
		//Kalman
		addKalmanFilter(group);
		
		// Releases the small font when the panel goes away, since this class created it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e)
			{
				FilterCompositeDistance.this.widgetDisposed(e);
			}
		});
	}

		
	/**
	 * Fills one row: a caption in the first column and, spanning the other two, the current filter
	 * order, which filterChanged rewrites after each toggle.
	 */
	private void addFilterOrder(Composite comp)
	{
		Label filterOrderLable = new Label(comp, SWT.NONE);
		filterOrderLable.setText(this.FILTER_CHOICE);
		filterOrderLable.setFont(small);
		filterOrder  = new Label(comp, SWT.NONE);
		filterOrder.setText(this.filterList.getFilterOrder());
		filterOrder.setFont(small);
		GridData data = new GridData();
		data.horizontalSpan=2;
		filterOrder.setLayoutData(data);
	}

	
	private void addTransducerFilter(Composite comp)
	{
		this.transducerNo = new Button(comp, SWT.CHECK);
		this.transducerNo.setText(" Transducer");
		this.transducerNo.setFont(small);
		this.transducer = new FilterTransducerNo(); 
		// A negative index means the list holds no transducer filter yet, so the fresh one with
		// its default minimum is kept and the box starts unticked.
		int index = this.filterList.indexOf(this.transducer);
		if(index>=0){
			this.transducer = (FilterTransducerNo) this.filterList.get(index);
			this.transducerNo.setSelection(true);
		}
		this.transducerNo.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = ((Button)e.widget).getSelection();
				if(selected){
					// Adds or removes the same object the slider edits, so a setting changed while
					// the box is unticked carries over when it is ticked again.
					filterList.addFilter(transducer);
				}else{
					filterList.remove(transducer);
				}
				filterChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
		
			}			
		});
		
		
		
		this.no = new Label(comp,SWT.NONE);
		no.setFont(this.small);
		no.setText(fsmothing.toString());
		no.setText(this.MIN_TRANS_TEXT + transducer.getMinNoOfTransducer() + "    ");
		this.tscale = new Scale(comp, SWT.NONE);
		this.tscale.setMinimum(1);
		// The slider limits the minimum transducer count to 1 through 3.
		this.tscale.setMaximum(3);
		this.tscale.setSelection(transducer.getMinNoOfTransducer());
		this.tscale.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				Scale scale = (Scale) e.widget;
				int size = scale.getSelection();
				// Writes straight into the filter without calling filterChanged, so moving the
				// slider records no timestamp.
				transducer.setMinNoOfTransducer(size);
				no.setText(MIN_TRANS_TEXT + transducer.getMinNoOfTransducer() + "    ");
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{

			}			
		});
	}

	private void addOutLaier(Composite comp)
	{
		this.outlier = new Button(comp, SWT.CHECK);
		this.outlier2 = new FilterOutlierDistance();
		int index = this.filterList.indexOf(this.outlier2);
		if(index>=0){
			this.outlier2 = (FilterOutlierDistance) this.filterList.get(index);
			this.outlier.setSelection(true);
		}
		this.outlier.setText(this.OUTLIER_TEXT);
		this.outlier.setFont(small);
		
		this.outlier.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = ((Button)e.widget).getSelection();
				if(selected){
					filterList.addFilter(outlier2);
				}else{
					filterList.remove(outlier2);
				}
				filterChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
		
			}			
		});
		
		this.lpercentil = new Label(comp,SWT.NONE);
		lpercentil.setFont(this.small);
		smothing.setText(fsmothing.toString());
		lpercentil.setText(this.OUTLAYER_PERCENTILE + outlier2.getPercentile() + " %   ");
		Scale pscale = new Scale(comp, SWT.NONE);
		pscale.setMinimum(1);
		// Percent range is 1 to 99; the int cast on the starting value drops any fraction, so a
		// stored 12.7 puts the slider at 12 while the label reads 12.7.
		pscale.setMaximum(99);
		pscale.setSelection((int)outlier2.getPercentile());
		pscale.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				Scale scale = (Scale) e.widget;
				int percentil = scale.getSelection();
				outlier2.setPercentile(percentil);
				// The label is rebuilt from getPercentile rather than from the slider value, so it
				// shows what the filter actually stored.
				lpercentil.setText(OUTLAYER_PERCENTILE + outlier2.getPercentile() + " %    ");
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
	
			}			
		});
		
		// An empty filler in the first column makes the window-size label and slider line up under
		// the percentile ones.
		new Label(comp, SWT.NONE);
		
		this.windowSize = new Label(comp,SWT.NONE);
		smothing.setText(fsmothing.toString());
		windowSize.setText(this.OUTLAIER_WINDOW_SIZE + outlier2.getWindowSize() + "    ");
		windowSize.setFont(this.small);
		Scale wscale = new Scale(comp, SWT.NONE);
		wscale.setMinimum(1);
		// The window size slider runs from 1 to 500.
		wscale.setMaximum(500);
		wscale.setSelection(outlier2.getWindowSize());
		wscale.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				Scale scale = (Scale) e.widget;
				int size = scale.getSelection();
				outlier2.setWindowSize(size);
				windowSize.setText(OUTLAIER_WINDOW_SIZE + outlier2.getWindowSize() + "    ");
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
	
			}			
		});
		
	}
	
	
	private void addSmothing(Composite comp)
	{
		smothing = new Button(comp, SWT.CHECK);
		smothing.setFont(this.small);
		this.fsmothing = new FilterDistanceSmothing();
		int index = this.filterList.indexOf(this.fsmothing);
		if(index>=0){
			this.fsmothing = (FilterDistanceSmothing) this.filterList.get(index);
			this.smothing.setSelection(true);
		}
		smothing.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = ((Button)e.widget).getSelection();
				if(selected){
					filterList.addFilter(fsmothing);
				}else{
					filterList.remove(fsmothing);
				}
				filterChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
		
			}			
		});
		
		
		
		this.lalpha = new Label(comp,SWT.NONE);
		lalpha.setFont(this.small);
		smothing.setText(fsmothing.toString());
		lalpha.setText(this.ALPHA + fsmothing.getAlpha() + "    ");
		this.scale = new Scale(comp, SWT.NONE);
		this.scale.setMinimum(1);
		this.scale.setMaximum(99);
		// An alpha of 0.5 gives slider position 50; the cast truncates, so an alpha with more than
		// two decimals lands on the step below it.
		this.scale.setSelection((int)(fsmothing.getAlpha()*100));
		this.scale.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				Scale scale = (Scale) e.widget;
				int selection = scale.getSelection();
				// Dividing by 100.0 keeps the result a double: position 35 gives alpha 0.35,
				// whereas integer division would give 0.
				double alpha = (selection/100.0);
				fsmothing.setAlpha(alpha);
				lalpha.setText(ALPHA + fsmothing.getAlpha() + "    ");
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{

			}			
		});
	}

	private void addInvalidFilter(Composite comp)
	{
		this.bInvalid = new Button(comp, SWT.CHECK);
		GridData gridData = new GridData();
		// Spans all three columns because this filter has no settings row.
		gridData.horizontalSpan = 3;
		this.bInvalid.setLayoutData(gridData);
		this.bInvalid.setText("Invalid");
		this.bInvalid.setFont(this.small);
		this.finvalid = new FilterInvalid();
		int index = this.filterList.indexOf(this.finvalid);
		if(index >= 0){
			this.finvalid = (FilterInvalid)this.filterList.get(index);
			this.bInvalid.setSelection(true);
		}
		
		this.bInvalid.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = ((Button)e.widget).getSelection();
				if(selected){
					filterList.addFilter(finvalid);
				}else{
					filterList.remove(finvalid);
				}
				filterChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
		
			}			
		});
	}
	
	/**
	 * Builds the Kalman rows: a check box, then label and text field pairs for measure noise,
	 * acceleration noise and friction, with a filler cell before each pair after the first.
	 */
	private void addKalmanFilter(Composite comp){
		this.bKalman = new Button(comp,SWT.CHECK);
		this.bKalman.setFont(small);
		this.bKalman.setText(this.kalmanLabel);
		this.fKalman = new KalmanFilter();
		int index = this.filterList.indexOf(this.fKalman);
		if(index >=0){
			this.fKalman = (KalmanFilter)this.filterList.get(index);
			this.bKalman.setSelection(true);
		}
		
		this.bKalman.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = ((Button)e.widget).getSelection();
				if(selected){
					filterList.addFilter(fKalman);
				}else{
					filterList.remove(fKalman);
				}
				filterChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}
		});
		
		final Label lNoise = new Label(comp,SWT.NONE);
		lNoise.setFont(small);
		// The labels start from the adopted filter, so they show the list's values when it already
		// held a Kalman filter.
		lNoise.setText("Noise: " + this.fKalman.getMeasureNoise()+"    ");
		this.tNoise = new Text(comp,SWT.BORDER);
		// Stretches the noise field across its column; the other two fields get layout data of
		// their own.
		GridData fill = new GridData(GridData.FILL_HORIZONTAL);
		this.tNoise.setLayoutData(fill);
		this.tNoise.setFont(small);
		this.tNoise.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e)
			{
				// Only Enter applies the value. Afterwards the field is cleared and the label
				// shows the value read back from the filter. Empty or non-numeric text is
				// ignored, and the filter and the field are left unchanged.
				if(SWT.CR==e.character){
					Text number = (Text)e.widget;
					double noise;
					try {
						noise = Double.parseDouble(number.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					fKalman.setMeasureNoise(noise);
					lNoise.setText("Noise: " +fKalman.getMeasureNoise()+"    " );
					number.setText("");
				}
			}

			public void keyReleased(KeyEvent e) {}
		});
		
		new Label(comp, SWT.NONE);
		
		final Label lAccerleration = new Label(comp,SWT.NONE);
		lAccerleration.setFont(small);
		lAccerleration.setText("Acceleration: " + this.fKalman.getAccelerationNoise()+"         " );
		this.tAcceleration = new Text(comp,SWT.BORDER);
		this.tAcceleration.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.tAcceleration.setFont(small);
		this.tAcceleration.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e)
			{
				// Same Enter-only parsing as the noise field; Double.parseDouble also accepts text
				// such as NaN or Infinity, which is passed to the filter as is.
				if(SWT.CR==e.character){
					Text number = (Text)e.widget;
					double acceleration;
					try {
						acceleration = Double.parseDouble(number.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					fKalman.setAccelerationNoise(acceleration);
					lAccerleration.setText("Acceleration: " +fKalman.getAccelerationNoise()+ "      " );
					number.setText("");
				}
			}

			public void keyReleased(KeyEvent e) {}
		});

		new Label(comp, SWT.NONE);
		
		final Label lFriction = new Label(comp,SWT.NONE);
		lFriction.setText("Friction: " +fKalman.getFriction()+ "      " );
		lFriction.setFont(small);
		this.tFriction = new Text(comp,SWT.BORDER);
		this.tFriction.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.tFriction.setFont(small);
		this.tFriction.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e)
			{
				if(SWT.CR==e.character){
					Text number = (Text)e.widget;
					double friciton;
					try {
						friciton = Double.parseDouble(number.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					fKalman.setFriction(friciton);
					lFriction.setText("Friction: " +fKalman.getFriction()+ "      " );
					number.setText("");
				}
			}

			public void keyReleased(KeyEvent e) {}
		});
	}
	/**
	 * Runs from the dispose listener and releases only the small font; the child widgets are
	 * disposed together with this composite.
	 */
	private void widgetDisposed(DisposeEvent e)
	{
		logger.debug("dispose created elemtents");
		small.dispose();
	}

	/**
	 * Called after every check box toggle: appends the current time in milliseconds to timeChanged
	 * and shows getFilterOrder again.
	 */
	private void filterChanged()
	{
		logger.debug("set the changed filters");
		this.timeChanged.add(new Long(System.currentTimeMillis()));
		this.filterOrder.setText(this.filterList.getFilterOrder());
	}

}
