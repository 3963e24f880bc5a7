/*
 * Plots measured angles from a raw and a filtered MeasurementQueue against elapsed time on a
 * scrollable SWT canvas, with sliders for axis scale, Y start value, history length, item count
 * and filter offset, plus a stop/start button. The constructor builds the widgets, then schedules
 * a TimerTask every 200 ms that posts a canvas redraw to the display thread while active, and
 * cancels the timer once the canvas is disposed. Each paint resets the statistics, draws the grid
 * (which sets yCoordMax), plots both series, draws the filter-change lines and prints the
 * statistics. That order matters: point clipping reads yCoordMax, and the filter-change lines read
 * the `now` stamp that plotting sets.
 */
package uk.ac.obtero.relate.gui.widgets;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.core.MeasurementQueue;
import uk.ac.obtero.relate.filter.FilterList;

public class AngleStatDialog {
	
	private static Logger logger = Logger.getLogger(AngleStatDialog.class);
	
	private Shell shell;
	private Display display;
	private MeasurementQueue queue;
	private MeasurementQueue filtered;
	private ScrolledComposite scrolledCompCoordinates;
	private Canvas canvas;
	private GraphicHelper graphicConfig;
	/**
	 * Pixels per angle unit on the Y axis, set by the vertical slider within 2..20.
	 */
	private int yCoordScale = 2; // y Coordinate
	/**
	 * Pixels per 100 ms time step on the X axis, set by the horizontal slider within 2..20.
	 */
	private int xCoordScale = 2;// x Coordinate
	/**
	 * One past the highest angle the Y grid reached on the last paint; written by drawYAxis and
	 * read by drawAnglePoint to clip points.
	 */
	private int yCoordMax = 0;
    private int height = 350;
    private int width = 400;
    /**
     * Pixel row of the X axis; angle values are drawn upward from this row.
     */
    private int Y_AXIS_BEGIN = 300;
    private int Y_TOP_OFFSET = 30;
    private int X_OFFSET_HOR = 40; 
    /**
     * Angle value shown at the X axis row, set by the Y start slider within 0..350.
     */
    private int Y_AXIS_START_VALUE = 0;
    /**
     * Set to true in the constructor; gates both the history updates of the filtered queue and the
     * drawing of the filtered series.
     */
    boolean isFilterSet = false;
    private FilterList filterList;
    /**
     * Upper bound for the canvas width in pixels.
     */
    private static int comp_max_size = 32760;
    /**
     * Timestamps in milliseconds (Long) shared with FilterCompositeAngle; drawFilterChangedLine
     * draws a line for each one and removes those older than the history.
     */
    private List filterTimeChanged;
    private int compositeOffset = 20;
    
    /**
     * Time steps per second; each step is 100 ms, matching the division by 100 in the plotting
     * code.
     */
    private int timeScale = 10;

    /**
     * Current history length in seconds; the seconds slider changes it and pushes it into both
     * queues.
     */
    private int DEFAULT_SEC_HISTORY = 30;
    
    private int DEFAULT_MES_HISTORY = 150;
    
    /**
     * Divisor for the displayed min, max and mean; min and max use integer division.
     */
    private int unit = 1;
    
    private Composite configurationItems;
    
    private String FilterHistoryLabelText = "History configuration";
    private String YSliderText = "Y start point : ";
    private String SecHistoryLabelText = " sec. history    ";
    private String ItemHistoryLabelText = "items in history   ";
    private String UNIT_GRAD = "[ \ufffd ]";
    
    private RedrawGUIT redraw;
    private Timer timer;
    
    /**
     * Previous plotted point, so each new point is joined to the one before; reset to the axis
     * origin between the raw and filtered series.
     */
    private int lastX;
    private int lastY;
    /**
     * Wall-clock time taken at the start of plotting in the current paint; shared by all points
     * and by the filter-change lines.
     */
    private long now;			

    private int X_AXIS_BEGIN = 30;
    
    /**
     * Pixel shift added upward to filtered points only, so they can be separated from the raw
     * curve.
     */
    private int filterOffset = 0;
    
    /** statitics data */
    int min=9999;
	/**
	 * Statistics fields rebuilt on every paint: resetStatisticData sets them and setStatisticData
	 * accumulates them for each raw measurement.
	 */
	int max=-1;
	double mean = 0;
	int angleSum = 0;
	int angleSumQuare = 0;
	double angleMiddleTerm = 0;
	int index = 0;
	double stVariation = 0;
	int lastM = -1;
    
    public AngleStatDialog(Shell parent, MeasurementQueue queue, MeasurementQueue filtered, FilterList list){
        this.shell = parent;
        this.queue = queue;
        this.filtered = filtered;
        this.filterList = list;
        
    	// Display is kept so the timer task can post redraws onto the UI thread.
    	display = shell.getDisplay();
        graphicConfig = GraphicHelper.getGraphicHelper();
    
    	// On each shell resize controlResize resizes the scrolled area, the configuration area and
    	// the canvas.
    	shell.addControlListener(
                new ControlAdapter() {
                    public void controlResized(ControlEvent event) {
                        controlResize(event);
                    }
                });
    	// The plot area is created before the configuration area, so it is the first child of the
    	// shell.
    	setCanvas(shell);

    	// configuration area
        configurationItems = new Composite(shell, SWT.BORDER);
    	// Places the configuration area below the 350 pixel high plot area.
    	configurationItems.setLocation(0, 400);
    	GridLayout layout = new GridLayout();
    	layout.numColumns = 2;
    	configurationItems.setLayout(layout);
    	this.isFilterSet = true;
    	// Created empty here and handed to the filter composite, which is expected to add change
    	// timestamps to it.
    	filterTimeChanged = new LinkedList();

        Composite scaling = new Composite(configurationItems, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        scaling.setLayoutData(gd);
        setYSlider(scaling);
        setXSlider(scaling);
        setStopButton(scaling);
        
        Composite filters = new FilterCompositeAngle(configurationItems, SWT.NONE,
        	 filterList, filterTimeChanged);
        GridData top = new GridData();
        top.verticalAlignment = SWT.TOP;
        
        // Builds the history group; its sliders write straight into the fields read during
        // painting.
        setConfigCanvas(configurationItems, top);
        
    	filters.pack();
    	configurationItems.pack();
    	// Packing must finish before the timer starts, so the first redraws see laid-out widgets.
    	shell.pack();
        redraw = new RedrawGUIT(this);
        // First run is immediate, then every 200 ms; the timer thread keeps running until the task
        // finds the canvas disposed and cancels it.
        timer = new Timer();
        timer.schedule(redraw, 0, 200);
    }

    /**
     * setup the configuration canvas
     * @param parent    the parent composite
     * @param data the grid data
     */
    private void setConfigCanvas(Composite parent, GridData data){
        Group configCanvas = new Group(parent, SWT.NONE);
        configCanvas.setLayoutData(data);
        configCanvas.setText(FilterHistoryLabelText);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        configCanvas.setLayout(gridLayout);
        setYStartSlider(configCanvas);
        setSecondSlider(configCanvas);
        setNoMeasSlider(configCanvas);
        setFilterOffset(configCanvas);
    }
    
    /**
     * setup the main canvas
     * @param c the parent composite 
     */
    private void setCanvas(Composite c){
        scrolledCompCoordinates = new ScrolledComposite(c, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledCompCoordinates.setSize
        	(shell.getBounds().width, height+compositeOffset);
        scrolledCompCoordinates.setMinHeight (100);
        scrolledCompCoordinates.setMinWidth (500);
        canvas = new Canvas(scrolledCompCoordinates, SWT.NO_REDRAW_RESIZE);
        canvas.setSize(width, height);
        scrolledCompCoordinates.setContent(canvas);
        canvas.addPaintListener(
                new PaintListener() {
                    public void paintControl(PaintEvent event) {
                        AngleStatDialog.this.paintControl(event);
                    }
                });
    }
    
    
    /** Listener for resizing the layout and the canvas. This function is called
     * 	when the shell is resized.
     * 
     * @param event the control event
     */
    final void controlResize(ControlEvent event) {
    	Rectangle bounds = shell.getBounds();
        scrolledCompCoordinates.setSize
        	(bounds.width, height);
        
        configurationItems.setSize(bounds.width, bounds.height/2);
        setCanvasSize();
       
        canvas.update();
    }

    /**
     * Calculate the canvas size and set it. The canvas must be big
     * enought to display the configured history time
     * plus {@link AngleStatDialog#X_OFFSET_HOR}.
     * 
     */
    private void setCanvasSize()
    {
    	// defines the minimal canvas width 
    	width = shell.getBounds().width;
    	
    	// Example: xCoordScale 2, 30 s history, 10 steps per second needs 600 px; a 500 px wide
    	// shell then gives width 600 + 40*2 = 680.
    	if(width<(xCoordScale*(DEFAULT_SEC_HISTORY*timeScale) )){
    		width = xCoordScale*DEFAULT_SEC_HISTORY*timeScale + 
    			X_OFFSET_HOR*xCoordScale;
    	}

    	// Widths past the cap are clamped, so very long histories at large scales are cut off at
    	// the right edge.
    	if(width>comp_max_size){
    		width = comp_max_size;
    		logger.debug(" canvas width: "+width);
    	}
    	// The canvas gets the computed width while the scrolled area keeps the shell width, so
    	// scroll bars appear when the plot is wider.
    	canvas.setSize(width, height);
    	scrolledCompCoordinates.setSize
    		(shell.getBounds().width, height+compositeOffset);
    }
    
    
    /**
     * Slide to scale the displayed valued on Y
     * 
     * @param composite the composite where the widget is placed
     */
    private void setYSlider(Composite composite) {
        final Scale scaleY = new Scale(composite,SWT.VERTICAL);
        scaleY.setFont(graphicConfig.SMALL);
        scaleY.setBounds(0,0,20,50);
        scaleY.setMaximum(20);
        scaleY.setMinimum(2);
        scaleY.setSelection(2);
        scaleY.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // Only the pixel spacing changes, not the canvas size, so a redraw is enough.
                yCoordScale = scaleY.getSelection();
                canvas.redraw();
            }
        });
    }
    
    /**
     * Slide to scale the displayed valued on X
     * 
     * @param composite the composite where the widget is placed
     */
    private void setXSlider(Composite composite) {
        final Scale scaleX = new Scale(composite,SWT.HORIZONTAL);
        scaleX.setFont(graphicConfig.SMALL);
        scaleX.setBounds(30,35,50,20);
        scaleX.setMaximum(20);
        scaleX.setMinimum(2);
        scaleX.setSelection(2);
        scaleX.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // The X scale enters the width calculation, so the canvas is resized before the
                // redraw.
                xCoordScale = scaleX.getSelection();
                setCanvasSize();
                canvas.redraw();
            }
        });
    }
    
    /**
     * Slide to change the start value for Y
     *
     * @param group the group where the widget is placed
     */
    private void setYStartSlider(Group group) {
    	final Label labelYStart = new Label(group, SWT.NO_BACKGROUND);
        labelYStart.setText(YSliderText+Y_AXIS_START_VALUE+"   \t\t");
        labelYStart.setFont(graphicConfig.SMALL);
        
        final Scale scaleX = new Scale(group,SWT.HORIZONTAL | SWT.BORDER);
        scaleX.setFont(graphicConfig.SMALL);
        scaleX.setMaximum(350);
        scaleX.setMinimum(0);
        scaleX.setSelection(0);
        scaleX.setIncrement(0);
        scaleX.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // The label is rebuilt because it shows the start value next to the slider.
                Y_AXIS_START_VALUE = scaleX.getSelection();
                labelYStart.setFont(graphicConfig.SMALL);
                labelYStart.setText(YSliderText+Y_AXIS_START_VALUE+"   \t\t");
                canvas.redraw();
            }
        });

    }
    
    /**
     * Button for start stop the update th GUI
     * @param parent
     */
    private void setStopButton(Composite parent)
    {
        final Button stop = new Button(parent, SWT.PUSH); 
        stop.setText("Stop");
        stop.addSelectionListener(new SelectionListener(){
             public void widgetSelected(SelectionEvent arg0)
            {
                // Toggling aktiv only stops the timer from posting redraws; the timer keeps firing
                // and the canvas still repaints on its own paint events.
                if(redraw.aktiv){
                    stop.setText("Start");
                    redraw.aktiv = false;
                }
                else{
                    stop.setText("Stop");
                    redraw.aktiv = true;
                }
            }
            public void widgetDefaultSelected(SelectionEvent arg0)
            {                
            }
        });
        Point p = stop.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        stop.setBounds(150, 25, p.x, p.y);
    }
    
    
    /**
     * setup the slide to set the histories
     * @param group
     */
    private void setSecondSlider(Group group){
        final Label lseconds = new Label(group, SWT.NO_BACKGROUND);
        lseconds.setText(DEFAULT_SEC_HISTORY+SecHistoryLabelText);
        lseconds.setFont(graphicConfig.SMALL);
        final Scale seconds = new Scale(group, SWT.HORIZONTAL);
        seconds.setFont(graphicConfig.SMALL);
        seconds.setMaximum(300);
        seconds.setMinimum(1);
        seconds.setSelection(DEFAULT_SEC_HISTORY);
        seconds.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // Both queues get the same history time so raw and filtered series cover the same
                // span.
                DEFAULT_SEC_HISTORY = seconds.getSelection();
                queue.setHistoryTime(DEFAULT_SEC_HISTORY);
                if(isFilterSet){
                    filtered.setHistoryTime(DEFAULT_SEC_HISTORY);
                }
                lseconds.setFont(graphicConfig.SMALL);
                lseconds.setText(DEFAULT_SEC_HISTORY+SecHistoryLabelText);
                // History seconds enter the width calculation, so the canvas is resized here.
                setCanvasSize();
                canvas.redraw();
            }
        });
    }
    
    
    private void setNoMeasSlider(Group group){
        final Label lmeas = new Label(group, SWT.NO_BACKGROUND);
        lmeas.setText(DEFAULT_MES_HISTORY+ItemHistoryLabelText);
        lmeas.setBounds(250, 530, 100, 20);
        lmeas.setFont(graphicConfig.SMALL);
        final Scale smeas = new Scale(group, SWT.HORIZONTAL);
        smeas.setFont(graphicConfig.SMALL);
        smeas.setBounds(30, 530, 200, 20);
        smeas.setMaximum(1200);
        smeas.setMinimum(2);
        smeas.setSelection(DEFAULT_MES_HISTORY);
        smeas.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // The item limit does not enter the width calculation, so only the queues, the
                // label and a redraw are updated.
                DEFAULT_MES_HISTORY = smeas.getSelection();
                queue.setHistoryItemNo(DEFAULT_MES_HISTORY);
                if(isFilterSet){
                    filtered.setHistoryItemNo(DEFAULT_MES_HISTORY);
                }
                lmeas.setFont(graphicConfig.SMALL);
                lmeas.setText(DEFAULT_MES_HISTORY+ItemHistoryLabelText);
                canvas.redraw();
            }
        });
    }
    
    
    /**
     * Slide to set the offset of the displayed filtered values
     * 
     * @param group the group where the widget is placed
     */
    private void setFilterOffset(Group group) {
        final Label lfilter = new Label(group, SWT.NO_BACKGROUND);
        lfilter.setText(filterOffset+" filter Offset    ");
        lfilter.setFont(graphicConfig.SMALL);
        final Scale sOffset = new Scale(group,SWT.HORIZONTAL);
        sOffset.setFont(graphicConfig.SMALL);
        sOffset.setMaximum(100);
        sOffset.setMinimum(0);
        sOffset.setSelection(filterOffset);
        sOffset.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event arg0)
            {
                // The new offset takes effect on the next paint, where drawAnglePoint adds it to
                // filtered points.
                filterOffset = sOffset.getSelection();
                lfilter.setText(filterOffset+" filter Offset    ");
                setCanvasSize();
                canvas.redraw();
            }
        });
    }
    
    /**
     * Main function to display the angle data on the canvas.
     * 
     * @param e the paint event
     */
    private void paintControl(PaintEvent e) {

    	// Statistics are reset first because drawAngle adds to them; the grid comes before the
    	// points because drawYAxis sets yCoordMax; the filter lines follow drawAngle because they
    	// use the `now` it sets.
    	resetStatisticData();
    	drawCoordinates(e.gc);
    	drawAngle(e.gc);
    	drawFilterChangedLine(e.gc);
    	drawStatistic(e.gc);
    }
    
    /**
     * draw the statistic data
     * @param gc	the gc
     */
    private void drawStatistic(GC gc)
    {
    	Font old = gc.getFont();
    	gc.setFont(graphicConfig.SMALL);
    	// With an empty queue min still shows 9999, max -1 and last -1, the reset values.
    	gc.drawString("min: "+min/unit+UNIT_GRAD, Y_TOP_OFFSET+100, Y_AXIS_BEGIN+80);
		gc.drawString("max: "+max/unit+UNIT_GRAD, Y_TOP_OFFSET+100, Y_AXIS_BEGIN+60);
		gc.drawString("mean: "+mean/unit+UNIT_GRAD, Y_AXIS_BEGIN, Y_AXIS_BEGIN+80);
		gc.drawString("last: "+lastM+UNIT_GRAD, Y_AXIS_BEGIN, Y_AXIS_BEGIN+60);
		gc.setFont(old);
    }
    
    /**
     * draw the coordinates of the graph
     * 
     * @param gc		GC for drawing
     */
    private void drawCoordinates(GC gc)
    {
    	// Colours and font are saved and restored so later drawing starts from the GC state the
    	// paint event supplied.
    	Color old = gc.getForeground();
    	Color oldB = gc.getBackground();
    	Font oldFont = gc.getFont();
    	gc.setForeground(graphicConfig.GREY);
    	gc.setFont(graphicConfig.SMALL);

    	drawYAxis(gc);
    	drawXAxis(gc);

    	// draw axis
		gc.setBackground(graphicConfig.GREY);
    	drawArrowOfAxis(gc);
    	
    	gc.setFont(oldFont);
    	gc.setBackground(oldB);
    	gc.setForeground(old);
    }
    
    private void drawArrowOfAxis(GC gc)
    {
    	// Y axis at x = 30, running from just below the X axis to the top, with a filled triangle
    	// as its arrowhead.
    	gc.drawLine(30,Y_AXIS_BEGIN+20,30,0);
		gc.fillPolygon
			(new int[]{30, 0, 25, 10, 35, 10});
		
		// X axis runs to the current canvas width, so its arrowhead follows the width set by
		// setCanvasSize.
		gc.drawLine(25,Y_AXIS_BEGIN,width,Y_AXIS_BEGIN);
		gc.fillPolygon
			(new int[]{width, Y_AXIS_BEGIN, 
					width-10, Y_AXIS_BEGIN-5,
					width-10, Y_AXIS_BEGIN+5});
    }
    
    /**
     * draw the grid and the axis numbers of the X-Axi
     * 
     * @param gc		GC for drawing
     */
    private void drawXAxis(GC gc)
    {
    	int counter = 0;
    	gc.drawString(UNIT_GRAD+" / [sec] ", 30, Y_AXIS_BEGIN+20);
    	// One tick per 100 ms step, xCoordScale pixels apart from x = 30; every tenth tick is a
    	// whole second, gets a label and a dotted grid line. Example: scale 2 puts "0" at x 30,
    	// "1" at x 50, "2" at x 70.
    	for(int i = Y_TOP_OFFSET; i < (width-X_OFFSET_HOR); i+=xCoordScale, counter++)
        {
            if(counter%10==0)
            {
                gc.drawLine(i, Y_AXIS_BEGIN, i, Y_AXIS_BEGIN+10);
                gc.drawString((counter/10)+" ", i, Y_AXIS_BEGIN+10);                
                gc.setLineStyle(SWT.LINE_DOT);
            	gc.drawLine(i, Y_AXIS_BEGIN, i, Y_TOP_OFFSET);
            	gc.setLineStyle(SWT.LINE_SOLID);
            }
            else
            {
                gc.drawLine(i, Y_AXIS_BEGIN, i, Y_AXIS_BEGIN+5);
            }
    	}
    }
    
    /**
     * draw the grid and the axis numbers of the Y-Axi
     * 
     * @param gc		GC for drawing
     */
    private void drawYAxis(GC gc)
    {
    	// Walks up from the axis row one angle unit per yCoordScale pixels until the top offset or
    	// angle 360. Example: scale 2, start 0 visits rows 300, 298 … 32 for angles 0..134 and
    	// ends with counter 135.
    	int counter = 0 + Y_AXIS_START_VALUE;
    	for(int i = Y_AXIS_BEGIN; i > Y_TOP_OFFSET && counter<=360; counter++, i-=yCoordScale)
        {
            // Every fifth angle gets a dotted grid line and every tenth also a label and a tick;
            // the rest get only a short tick.
            if(counter%5==0)
            {
            	gc.setLineStyle(SWT.LINE_DOT);
            	gc.drawLine(Y_TOP_OFFSET, i, width-X_OFFSET_HOR, i);
            	gc.setLineStyle(SWT.LINE_SOLID);

            	if(counter%10 == 0) {
            		gc.drawString(counter+"", 5, i-5);
                   	gc.drawLine(25, i, Y_TOP_OFFSET, i);
            	}
            }
            else{
            	gc.drawLine(25, i, Y_TOP_OFFSET, i);
            }
    	}
    	// Stores the first angle that was not drawn; drawAnglePoint treats angles above it as off
    	// the grid.
    	yCoordMax = counter;
    }
    
    /**
     * Draw's lines at the point where the filter configuration
     * is changed.
     * 
     * @param gc		the GC
     */
    private void drawFilterChangedLine(GC gc)
    {
    	Color forGround = gc.getForeground();
        // The iterator is used so old entries can be removed while drawing.
        ListIterator iter = filterTimeChanged.listIterator();
        
        gc.setForeground(graphicConfig.FILTER_LINE);
        while(iter.hasNext())
        {
        	Long xTime = (Long)iter.next();
        	long time = now-xTime.longValue();
        	// Converts the age from milliseconds into 100 ms steps, the same unit as the history
        	// limit of seconds times 10.
        	time/=100;
        	if(time<(DEFAULT_SEC_HISTORY*10))
        	{
        		// Example: a change 5000 ms ago is 50 steps; at scale 2 this gives x = 50*2 + 40 =
        		// 140.
        		int xCoord = (int)time*xCoordScale+X_OFFSET_HOR;
        		gc.drawLine(xCoord, Y_AXIS_BEGIN, xCoord, Y_TOP_OFFSET);
        	}
        	else {
        		// Entries outside the history are dropped, so the list does not grow without
        		// bound.
        		iter.remove();
        	}
        }
        gc.setForeground(forGround);
    }
    
    /**
     * Draw the Angle at the given position data value 
     * on the angle axis. 
     * 
     * @param gc		GC for drawing
     */
    private void drawAngle(GC gc)
    {
        Color oldForeGround = gc.getForeground();

        gc.setForeground(graphicConfig.RAW_DATA);
		// Legend texts, each drawn in the colour of its series.
		gc.drawString(" --- raw  data ", 100, 320);
        gc.setForeground(graphicConfig.FILTERED_DATA);
		gc.drawString(" --- filtered data ", 200, 320);
        gc.setForeground(graphicConfig.INVALID);
		gc.drawString(" --- invalid data ", 300, 320);
        
		// One time stamp for the whole paint, so all points share the same reference and the
		// filter lines use it too.
		now = System.currentTimeMillis();
        // The queue is copied into an array and the plot works on that copy.
        final Object [] list = queue.toArray();
        for(int i=0; list!=null && i < list.length; i++)
        {
        	Measurement m = (Measurement)list[i];
        	long timeX = now - m.getTimeStamp();
        	drawAnglePoint(gc, (int)timeX, m, false);
        	setStatisticData(m);
        	// The first element of the array supplies the "last" value in the statistics.
        	if(i==0){ lastM = m.getAngle(); }
        }
        // Resetting to the axis origin stops the filtered series from being joined to the last raw
        // point.
        lastX = X_AXIS_BEGIN;
        lastY = Y_AXIS_BEGIN;
        // Statistics are taken from raw measurements only.
        if(isFilterSet && filtered != null){
            final Object [] flist = filtered.toArray();
            for(int i=0; flist!=null && i < flist.length; i++)
            {
            	Measurement m = (Measurement)flist[i];
            	long timeX = now - m.getTimeStamp();
            	drawAnglePoint(gc, (int)timeX, m, true);
            }
            lastX = X_AXIS_BEGIN;
            lastY = Y_AXIS_BEGIN;
        }
        gc.setForeground(oldForeGround);
    }
    
    
    /**
     * Draw a point at the position (timeX, angle)
     * @param gc		gc for drawing
     * @param timeX		time
     * @param m			the measurement
     * @param filtered	use filtered point
     */
    private void drawAnglePoint(GC gc, int timeX, Measurement m, boolean filtered)
    {
    	
    	// Invalid filtered points are skipped entirely, so the line joins their valid neighbours
    	// directly.
    	if(filtered && (!m.isValid() || m.getInvalidFlag()) )
    	{
    		return;
    	}
    	
    	// transfer to x-coordinate
    	timeX/=100;
    	timeX *= xCoordScale;
		timeX+=X_AXIS_BEGIN;
		
		int newY = m.getAngle(); 
		
		boolean inRange = true;
		// Angles above the grid are pinned to row 15 above the grid, angles below the start value
		// 10 px under the axis; both are drawn in grey.
		if (newY > yCoordMax){
			newY =	15;
			inRange = false;
		} 
		else if(newY < Y_AXIS_START_VALUE){
			newY =	Y_AXIS_BEGIN + 10;
			inRange = false;
		}
		
		if(inRange){

			// Example: angle 50, start 0, scale 2 gives 100 px, so row 300 - 100 = 200; a filtered
			// point with offset 10 would sit at row 190.
			newY = newY*yCoordScale-Y_AXIS_START_VALUE*yCoordScale;
			if(filtered ){
				newY+=filterOffset;
			}
			newY = Y_AXIS_BEGIN-newY;
			gc.setForeground(filtered ?
				graphicConfig.FILTERED_DATA : graphicConfig.RAW_DATA);
		}else {
			gc.setForeground(graphicConfig.GREY);
		}

		// Invalid raw points keep their position but are coloured as invalid, overriding the range
		// colour.
		if (!filtered && (!m.isValid() || m.getInvalidFlag()) ){
			gc.setForeground(graphicConfig.INVALID);
		}
		
		// The first point of each series is joined to the axis origin, because lastX and lastY
		// start there.
		gc.drawLine(lastX, lastY, timeX, newY);
		lastX = timeX;
		lastY = newY;
		
		// draw point
		gc.drawLine(timeX-2, newY, timeX+2, newY);
		gc.drawLine(timeX, newY-2, timeX, newY+2);
		gc.drawPoint(timeX, newY);
    }
    
    /** Set the statistical data, min, max, variation to know
     * the distributions of the values
     * 
     * @param m
     */
	private void setStatisticData(Measurement m)
	{
		int angle = m.getAngle();
		// Checked against the reset sentinels, so the first angle replaces both min and max.
		if(angle<min) {min=angle;}
		if(angle>max) {max=angle;}
		
		angleSum+=angle;
		angleSumQuare+=angle*angle;
		
		// index counts the measurements seen, so mean is the running average. Example: angles 10
		// then 20 give sums 10 and 30, means 10 and 15.
		index++;
		mean = (double) angleSum/index;
		angleMiddleTerm+=angle*mean;
		
		double varianz = (angleSumQuare/index) -
				2*angleMiddleTerm+(mean*mean);
		
		stVariation = Math.sqrt(varianz);
	}
	
	/**
	 * Reset the statistic data.
	 */
	private void resetStatisticData()
	{
		// Sentinels chosen so any angle between -1 and 9999 replaces them.
		min = 9999;
		max = -1;
		mean = 0;
		angleSum = 0;
		angleSumQuare = 0;
		angleMiddleTerm = 0;
		index = 0;
		stVariation = 0;
		lastM = -1;
	}

    
    /**
     * Runs on the display thread through asyncExec; the canvas is checked again because it may be
     * disposed after the task posted this runnable.
     */
    private class Redraw implements Runnable
    {
        public void run()
        {
            if (!canvas.isDisposed()) {
                canvas.redraw();
            }
        }
    }
    
    /**
     * Timer task kept static with an explicit owner; it creates the owner's Redraw runnable once
     * and reuses it on every tick.
     */
    private static class RedrawGUIT extends TimerTask
    {
        private Runnable runnable;
        /**
         * Toggled by the stop button; when false, ticks post nothing.
         */
        private boolean aktiv;
        private final AngleStatDialog owner;
        
        private RedrawGUIT(AngleStatDialog dialog){
            owner = dialog;
            runnable = dialog.new Redraw();
            aktiv = true;
        }

        public void run()
        {
            // The redraw is only posted while active and while the canvas exists; canvas drawing
            // itself is left to the display thread.
            if(!owner.canvas.isDisposed() && aktiv){
            	owner.display.asyncExec(runnable);
            }
            else if(owner.canvas.isDisposed()){
            	// Once the canvas is gone the timer is cancelled, whether or not updating was
            	// paused, which ends the timer thread.
            	owner.timer.cancel(); // cancel the timer
            }
        }
    }
}
