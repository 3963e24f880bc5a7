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
import org.eclipse.swt.layout.RowLayout;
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

/**
 * This class draws a window which shows a graphical representation of the 
 * measured data. The history period ( default 30 sec) will be shown and can be changed.
 */

public class MeasurementStatDialog {

    private static Logger logger = Logger.getLogger(MeasurementStatDialog.class);

    /** master shell */
    private Shell shell;
    private Display display;
    private MeasurementQueue queue;
    private MeasurementQueue filtered;
    /** composite as scrolled for canvas */
    private ScrolledComposite scrolledCompCoordinates;
    /** Canvas for drawing the graphic information */
    private Canvas canvas;
    private GraphicHelper graphicConfig;

    // graphical parameter

    /** y coordinate value , how many pixel for one (1) mm ,default : 2*/
    private int yCoordScale = 2;
    /** x coordinate value , how many pixel for a measurement , default : 2*/ 
    private int xCoordScale = 2;
    /** yCoordMax last value covered by the y axis, computed while drawing the y axis */
    private int yCoordMax = 0;
    /** intial height of the canvas*/
    private int height = 350;
    /** intial width of the canvas*/
    private int width = 400;
    /** lower bound (y coord) of the y-axes*/
    private int Y_AXIS_BEGIN = 300;
    /** offset(from y-axes ) of the y-axes*/
    private int Y_TOP_OFFSET = 30;
    /** lower bound (x coord) of the x-axes*/
    private int X_OFFSET_HOR = 40;
    /** bound of the y-axes, default 0 [mm]*/
    private int Y_AXIS_START_VALUE = 0;

    /** flag for enabling the filter diagram */
    boolean isFilterSet = false;
    private FilterList filterList;
    /** maximum composite bound (32k)*/
    private static int comp_max_size = 0x00007FF8;
    /** list with changed filter points in time */
    private List filterTimeChanged;

    /** this is the border line to the composite , eg scrollbar*/
    private int compositeOffset = 20;
    /** configuration unit for the x-scale , how many pixel for a second*/
    private int timeScale = 10;
    /** this value can be changed by the scale widget , history time of measurements*/
    private int DEFAULT_SEC_HISTORY = 30;
    /** this value can be changed by the scale widget , number of measurements in history*/
    private int DEFAULT_MES_HISTORY = 150;
    /**
     * unit is the divisor from mm to the shown unit, and inverseUnit is 10 / unit; both are
     * changed together by the unit radio buttons.
     */
    private int unit = 1;
    private String unitText = "[mm]";
    private int inverseUnit = 10;
    //distanz configuration
    private Composite configurationItems;
    private String FilterHistoryLabelText = "History configuration";

    private String YSliderText = "Y start point : ";
    private String SecHistoryLabelText = " Sec. history    ";
    private String ItemHistoryLabelText = " Items in history   ";
    private String UNIT_MM = "[mm]";
    private String UNIT_CM = "[cm]";
    /** timer task for redrawing the GUI */
    private RedrawGUIT redraw;
    private Timer timer;

    private Label labelYStart;
    private Scale yStartPoint;

    /** last measurement x, y coord for redraw */
    private int lastX;
    private int lastY;
    /** now time for redraw , relative time to now*/
    private long now;
    /** x coordinate where the plotted data begins */
    private int X_AXIS_BEGIN = 30;
    /** difference between filtered data and raw data, used by graphical displacement*/
    private int filterOffset = 0;

    /**
     * default Constructor
     * @param shell shell this is the master shell for the graphical display
     * @param queue this is the reference for the history
     * @param filtered history of the filtered measurements
     * @param filterList filterList
     */
    public MeasurementStatDialog(Shell shell, MeasurementQueue queue, MeasurementQueue filtered, FilterList filterList) {
        this.shell = shell;
        this.queue = queue;
        this.filtered = filtered;
        this.filterList = filterList;
        this.display = this.shell.getDisplay();
        this.graphicConfig = GraphicHelper.getGraphicHelper();
        // controlResize uses scrolledCompCoordinates and configurationItems, which are created
        // further down in this constructor.
        shell.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                controlResize(e);
            }
        });

        setCanvas(shell);
        this.configurationItems = new Composite(shell, SWT.BORDER);
        configurationItems.setLocation(0, 400);

        //two columns
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        this.configurationItems.setLayout(layout);

        // This is set here without any condition, so the history sliders always update the
        // filtered queue as well.
        isFilterSet = true;

        filterTimeChanged = new LinkedList();
        Composite scaling = new Composite(this.configurationItems, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        scaling.setLayoutData(gd);

        setYSlider(scaling);
        setXSlider(scaling);
        setUnitConf(scaling);
        setStopButton(scaling);
        // draw here
        FilterCompositeDistance filters =
            new FilterCompositeDistance(this.configurationItems, SWT.NONE, filterList, filterTimeChanged);

        GridData top = new GridData();
        top.verticalAlignment = SWT.TOP;
        setConfigCanvas(this.configurationItems, top);
        filters.pack();
        this.configurationItems.pack();
        shell.pack();
        redraw = new RedrawGUIT(this);

        // redraw the canvas every 200 ms
        timer = new Timer();
        // The first run is immediate, and then it repeats every 200 ms on the timer's own thread.
        timer.schedule(redraw, 0, 200);
    }
    /**
     * this method will show a canvas with all configuration items concerning the history 
     * of the measured items
     * @param parent parent composit
     * @param data grid
     */
    private void setConfigCanvas(Composite parent, GridData data) {
        Group configCanvas = new Group(parent, SWT.NONE);
        configCanvas.setLayoutData(data);
        configCanvas.setText(this.FilterHistoryLabelText);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        configCanvas.setLayout(gridLayout);
        setYStartSlider(configCanvas);
        setSecondSlider(configCanvas);
        setNoMeasSlider(configCanvas);
        setFilterOffset(configCanvas);
    }
    /**
     * set the canvas for drawing with a scrolled Composite
     * @param c parent Composite
     */
    private void setCanvas(Composite c) {
        this.scrolledCompCoordinates = new ScrolledComposite(c, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledCompCoordinates.setSize(shell.getBounds().width, height + compositeOffset);
        //order can be important
        scrolledCompCoordinates.setMinHeight(100);
        scrolledCompCoordinates.setMinWidth(500);
        // With NO_REDRAW_RESIZE a resize does not repaint the whole canvas; repainting relies on
        // the timer and the explicit redraw calls.
        this.canvas = new Canvas(scrolledCompCoordinates, SWT.NO_REDRAW_RESIZE);
        canvas.setSize(width, height);
        //this is the scaolled composite drawing mechanism
        scrolledCompCoordinates.setContent(canvas);

        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                MeasurementStatDialog.this.paintControl(e);
            }
        });
    }
    /**
     * this method changes the canvas size on resize
     * @param e ControlEvent
     */
    final void controlResize(ControlEvent e) {
        Rectangle bounds = shell.getBounds();
        scrolledCompCoordinates.setSize(bounds.width, this.height);
        this.configurationItems.setSize(bounds.width, bounds.height / 2);
        setCanvasSize();
        canvas.update();
    }
    /**
     * this sets the average canvas size regarding history time and configuration 
     * items
     */
    private void setCanvasSize() {
        width = shell.getBounds().width;
        // The canvas is widened only when the shell is narrower than the history needs. With the
        // defaults, 2 * 30 * 10 = 600 px, so a narrower shell gets 600 + 40 * 2 = 680.
        if (width < (xCoordScale * DEFAULT_SEC_HISTORY * timeScale)) {
            width = xCoordScale * DEFAULT_SEC_HISTORY * timeScale + X_OFFSET_HOR * xCoordScale;
        }
        // The width is capped at 0x7FF8 (32760 px); the largest settings, 20 * 300 * 10 = 60000,
        // would go past it.
        if (width > comp_max_size) {
            width = comp_max_size;
            logger.debug(" canvas width: " + width);
        }
        canvas.setSize(width, height);
        scrolledCompCoordinates.setSize(shell.getBounds().width, height + compositeOffset);
    }
    /**
     * sets the y configuration slider
     * @param c parent Composite
     */
    private void setYSlider(Composite c) {
        final Scale scaleY = new Scale(c, SWT.VERTICAL);
        scaleY.setFont(graphicConfig.SMALL);
        scaleY.setBounds(0, 0, 20, 50);
        scaleY.setMaximum(20);
        scaleY.setMinimum(2);
        scaleY.setSelection(2); //default is 2
        scaleY.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                yCoordScale = scaleY.getSelection();
                canvas.redraw();
            }
        });
    }
    /**
     * sets the x configuration slider
     * @param c parent Composite
     */
    private void setXSlider(Composite c) {
        final Scale scaleX = new Scale(c, SWT.HORIZONTAL);
        scaleX.setFont(graphicConfig.SMALL);
        scaleX.setBounds(30, 35, 50, 20);
        scaleX.setMaximum(20);
        scaleX.setMinimum(2);
        scaleX.setSelection(2);
        scaleX.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                xCoordScale = scaleX.getSelection();
                setCanvasSize();
                canvas.redraw();
            }
        });
    }
    /**
     * sets the y start point slider and label
     * @param group parent group
     */
    private void setYStartSlider(Group group) {
        labelYStart = new Label(group, SWT.NO_BACKGROUND);
        labelYStart.setText(this.YSliderText + Y_AXIS_START_VALUE + "   \t\t\t\t");
        labelYStart.setFont(graphicConfig.SMALL);
        yStartPoint = new Scale(group, SWT.HORIZONTAL | SWT.BORDER);
        yStartPoint.setFont(graphicConfig.SMALL);
        yStartPoint.setMaximum(4000);
        yStartPoint.setMinimum(0);
        yStartPoint.setSelection(0);
        yStartPoint.setIncrement(5);
        yStartPoint.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                setYStartValue();
            }
        });
    }
    /**
     * set the start value of the y coordinates according to the slider and the unit
     */
    private void setYStartValue() {
        // With cm selected (unit 10) the slider value is divided by 10, e.g. a selection of 250
        // gives a start of 25.
        Y_AXIS_START_VALUE = yStartPoint.getSelection() / unit;
        labelYStart.setFont(graphicConfig.SMALL);
        labelYStart.setText(this.YSliderText + Y_AXIS_START_VALUE + "   \t\t\t\t");
        canvas.redraw();
    }
    /**
     * show the time slider and label
     */
    private void setSecondSlider(Group group) {
        final Label lseconds = new Label(group, SWT.NO_BACKGROUND);
        lseconds.setText(DEFAULT_SEC_HISTORY + SecHistoryLabelText);
        lseconds.setFont(graphicConfig.SMALL);
        final Scale seconds = new Scale(group, SWT.HORIZONTAL);
        seconds.setFont(graphicConfig.SMALL);
        seconds.setMaximum(300);
        seconds.setMinimum(1);
        seconds.setSelection(DEFAULT_SEC_HISTORY);
        seconds.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                DEFAULT_SEC_HISTORY = seconds.getSelection();
                // The history time is passed to both queues so that raw and filtered data cover
                // the same period; the canvas is resized because the needed width depends on the
                // seconds.
                queue.setHistoryTime(DEFAULT_SEC_HISTORY);
                if (isFilterSet) {
                    filtered.setHistoryTime(DEFAULT_SEC_HISTORY);
                }
                lseconds.setFont(graphicConfig.SMALL);
                lseconds.setText(DEFAULT_SEC_HISTORY + SecHistoryLabelText);
                setCanvasSize();
                canvas.redraw();
            }
        });

    }
    /**
     * show the slider and label for the number of measurements in history
     */
    private void setNoMeasSlider(Group group) {
        final Label lmeas = new Label(group, SWT.NO_BACKGROUND);
        lmeas.setText(DEFAULT_MES_HISTORY + ItemHistoryLabelText);
        lmeas.setBounds(250, 530, 100, 20);
        lmeas.setFont(graphicConfig.SMALL);
        final Scale smeas = new Scale(group, SWT.HORIZONTAL);
        smeas.setFont(graphicConfig.SMALL);
        smeas.setBounds(30, 530, 200, 20);
        smeas.setMaximum(1200);
        smeas.setMinimum(2);
        smeas.setSelection(DEFAULT_MES_HISTORY);
        smeas.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                DEFAULT_MES_HISTORY = smeas.getSelection();
                // The item limit is applied to both queues, just like the time limit.
                queue.setHistoryItemNo(DEFAULT_MES_HISTORY);
                if (isFilterSet) {
                    filtered.setHistoryItemNo(DEFAULT_MES_HISTORY);
                }
                lmeas.setFont(graphicConfig.SMALL);
                lmeas.setText(DEFAULT_MES_HISTORY + ItemHistoryLabelText);

                canvas.redraw();
            }
        });

    }
    /**
     * show the filter offset slider and label
     */
    private void setFilterOffset(Group group) {
        final Label lfilter = new Label(group, SWT.NO_BACKGROUND);
        lfilter.setText(filterOffset + " filter Offset    ");
        lfilter.setFont(graphicConfig.SMALL);
        final Scale sOffset = new Scale(group, SWT.HORIZONTAL);
        sOffset.setFont(graphicConfig.SMALL);
        sOffset.setMaximum(100);
        sOffset.setMinimum(0);
        sOffset.setSelection(filterOffset);
        sOffset.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                filterOffset = sOffset.getSelection();
                lfilter.setText(filterOffset + " filter Offset    ");
                setCanvasSize();
                canvas.redraw();
            }
        });

    }

    /**
     * paints the coordinates, the measurements and the statistic values
     * @param e paint event
     */
    private void paintControl(PaintEvent e) {
        // Order matters here: the statistics must be reset before drawDistance adds to them, and
        // drawCoordinates runs before drawDistance because drawYAxis computes yCoordMax, which
        // drawDistanceCross uses as its upper bound.
        resetStatisticData();
        drawCoordinates(e.gc);
        drawDistance(e.gc);
        // This must run after drawDistance, which sets "now"; the filter change lines are placed
        // relative to that same instant as the measurements.
        drawFilterChangedLine(e.gc);
        drawStatistic(e.gc);
    }
    
    /**
     * draws the static statistic values
     * @param gc graphics context
     */
    private void drawStatistic(GC gc) {
        Font old = gc.getFont();
        gc.setFont(graphicConfig.SMALL);
        // min, max and mean are divided by unit, so in cm min and max are truncated to whole cm.
        gc.drawString("min: " + (min / unit) + this.unitText, Y_TOP_OFFSET + 100, Y_AXIS_BEGIN + 80);
        gc.drawString("max: " + (max / unit) + this.unitText, Y_TOP_OFFSET + 100, Y_AXIS_BEGIN + 60);
        gc.drawString("mean: " + (mean / unit) + this.unitText, Y_AXIS_BEGIN, Y_AXIS_BEGIN + 80);
        // lastM is printed with a fixed "mm" label and is not divided by unit; it shows -1 when
        // there are no measurements.
        gc.drawString("last: " + lastM + " mm", Y_AXIS_BEGIN, Y_AXIS_BEGIN + 60);
        gc.setFont(old);
    }

    /**
     * this is for drawing the basic configuration 
     * @param gc graphic context
     */
    private void drawCoordinates(GC gc) {
        Color old = gc.getForeground();
        Color oldB = gc.getBackground();
        Font oldFont = gc.getFont();
        gc.setForeground(graphicConfig.GREY);
        gc.setFont(graphicConfig.SMALL);
        drawYAxis(gc);
        drawXAxis(gc);
        gc.setBackground(graphicConfig.GREY);
        drawArrowOfAxis(gc);
        gc.setFont(oldFont);
        gc.setBackground(oldB);
        gc.setForeground(old);
    }

    /** draws the arrows of the x and y axes
     * 	@param gc  graphic context
     */
    private void drawArrowOfAxis(GC gc) {
        gc.drawLine(30, Y_AXIS_BEGIN + 20, 30, Y_TOP_OFFSET - 30);
        gc.fillPolygon(new int[] { 30, Y_TOP_OFFSET - 30, 25, Y_TOP_OFFSET - 20, 35, Y_TOP_OFFSET - 20 });
        gc.drawLine(25, Y_AXIS_BEGIN, this.width, Y_AXIS_BEGIN);
        gc.fillPolygon(
            new int[] { width, Y_AXIS_BEGIN, width - 10, Y_AXIS_BEGIN - 5, width - 10, Y_AXIS_BEGIN + 5 });

    }

    /** draw the horizontal line of the axis
     *  @param gc  graphic context
    */
    private void drawXAxis(GC gc) {
        int counter = 0;
        gc.drawString(unitText + " / [sec] ", 30, Y_AXIS_BEGIN + 20);
        // Each tick is one tenth of a second, xCoordScale pixels apart; every tenth tick gets a
        // dotted grid line and the label counter / 10 in seconds.
        for (int i = Y_TOP_OFFSET; i < width - X_OFFSET_HOR; i += xCoordScale) {
            if ((counter % 10) == 0) {
                gc.drawLine(i, Y_AXIS_BEGIN, i, Y_AXIS_BEGIN + 10);
                gc.drawString((counter / 10) + " ", i, Y_AXIS_BEGIN + 10);
                gc.setLineStyle(SWT.LINE_DOT);
                gc.drawLine(i, Y_AXIS_BEGIN, i, Y_TOP_OFFSET);
                gc.setLineStyle(SWT.LINE_SOLID);
            } else {
                gc.drawLine(i, Y_AXIS_BEGIN, i, Y_AXIS_BEGIN + 5);
            }
            counter++;
        }
    }

    /** draw the vertical line of the axis
     * 	@param gc  graphic context
    */
    private void drawYAxis(GC gc) {
        int counter = 0;
        counter += Y_AXIS_START_VALUE;
        // Each tick is one unit from the start value upwards, yCoordScale pixels apart; there is a
        // dotted grid line every 5 units and a label every 10.
        for (int i = Y_AXIS_BEGIN; i > Y_TOP_OFFSET; i -= yCoordScale) {
            if ((counter % 5) == 0) {
                gc.setLineStyle(SWT.LINE_DOT);
                gc.drawLine(Y_TOP_OFFSET, i, width - X_OFFSET_HOR, i);
                gc.setLineStyle(SWT.LINE_SOLID);
                if ((counter % 10) == 0) {
                    gc.drawString(counter + "", 5, i - 5);
                    gc.drawLine(25, i, Y_TOP_OFFSET, i);
                }
            } else {
                gc.drawLine(25, i, Y_TOP_OFFSET, i);
            }
            counter++;
        }
        // yCoordMax is the start value plus the number of ticks that fit. With Y_AXIS_BEGIN 300,
        // Y_TOP_OFFSET 30 and yCoordScale 2, i runs 300, 298 ... 32, which is 135 ticks, so a
        // start of 0 gives yCoordMax 135.
        yCoordMax = counter;
    }
    /**
    *
    * each vertical line represents the time at which a filter is changed
     * @param gc graphic context
    */
    private void drawFilterChangedLine(GC gc) {
        Color forGround = gc.getForeground();
        ListIterator iter = filterTimeChanged.listIterator();
        gc.setForeground(graphicConfig.FILTER_LINE);
        while (iter.hasNext()) {
            Long xTime = (Long) iter.next();
            long time = now - xTime.longValue();
            // tenths of a second
            time = time / 100;
            // Entries older than the history window (DEFAULT_SEC_HISTORY * 10 tenths) are removed
            // from the shared list, so it only holds changes that can still be drawn.
            if (time < DEFAULT_SEC_HISTORY * 10) {
                int xCoord = (int) time * xCoordScale + X_OFFSET_HOR;

                gc.drawLine(xCoord, Y_AXIS_BEGIN, xCoord, Y_TOP_OFFSET);
            } else {
                iter.remove();
            }
        }
        gc.setForeground(forGround);
    }
    /**
     * this sets the unit values 
     * @param parent parentComposite
     */
    private void setUnitConf(Composite parent) {
        Group g = new Group(parent, SWT.BORDER);

        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        g.setLayout(rowLayout);

        Button mm = new Button(g, SWT.RADIO);
        mm.setFont(graphicConfig.SMALL);
        mm.setText(UNIT_MM);
        mm.setSelection(true);
        mm.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // The radio that loses the selection fires too; only the selected one sets the unit.
                if (!((Button) e.widget).getSelection()) {
                    return;
                }
                // mm and cm always set unit and inverseUnit so that their product is 10;
                // setYStartValue is called to rescale the start value and redraw.
                unit = 1;
                unitText = UNIT_MM;
                inverseUnit = 10;
                setYStartValue();

            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        Button cm = new Button(g, SWT.RADIO);
        cm.setFont(graphicConfig.SMALL);
        cm.setText(UNIT_CM);

        cm.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                if (!((Button) e.widget).getSelection()) {
                    return;
                }
                // Same rule as for mm: unit 10 and inverseUnit 1. The label and the y start are
                // recomputed for the new unit.
                unit = 10;
                inverseUnit = 1;
                unitText = UNIT_CM;
                setYStartValue();
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        g.setBounds(100, 25, 140, 30);
        g.update();
    }
    /**
     * create the stop button 
     * @param parent emcompassing composite
     */
    private void setStopButton(Composite parent) {
        final Button stop = new Button(parent, SWT.PUSH);
        stop.setText("Stop");
        stop.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Only the flag is toggled; the timer keeps running and resumes posting redraws
                // when the flag is set again.
                if (redraw.aktiv) {
                    stop.setText("Start");
                    redraw.aktiv = false;
                } else {
                    stop.setText("Stop");
                    redraw.aktiv = true;
                }
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                //nothing to do
            }
        });
        Point p = stop.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        stop.setBounds(250, 25, p.x, p.y);
    }
    /**
     * each value represent a record
     * @param gc gc graphical context
     */
    private void drawDistance(GC gc) {
        Color oldForeGround = gc.getForeground();
        /** draw here the key for colors */
        gc.setForeground(graphicConfig.RAW_DATA);
        gc.drawString(" --- raw  data ", 100, Y_AXIS_BEGIN + 20);
        gc.setForeground(graphicConfig.FILTERED_DATA);
        gc.drawString(" --- filtered data ", 200, Y_AXIS_BEGIN + 20);
        gc.setForeground(graphicConfig.INVALID);
        gc.drawString(" --- invalid data ", 300, Y_AXIS_BEGIN + 20);
        /** now absolute time*/
        now = System.currentTimeMillis();
        Measurement m;
        long timeX;
        Object[] list = queue.toArray();
        // toArray may return null; the loop then draws nothing, and the statistics keep their
        // reset values.
        for (int i = 0; list != null && i < list.length; i++) {
            m = (Measurement) list[i];
            timeX = now - m.getTimeStamp();
            drawDistanceCross(gc, (int) timeX, m, false);
            setStatisticData(m);
            // The first element of the queue array is the one shown as "last".
            if (i == 0) {
                lastM = m.getDistance();
            }
        }
        //reset positions
        this.lastX = X_AXIS_BEGIN;
        this.lastY = Y_AXIS_BEGIN;

        if (isFilterSet && filtered != null) {
            list = filtered.toArray();
            for (int i = 0; list != null && i < list.length; i++) {
                m = (Measurement) list[i];
                timeX = now - m.getTimeStamp();
                drawDistanceCross(gc, (int) timeX, m, true);
            }
            this.lastX = X_AXIS_BEGIN;
            this.lastY = Y_AXIS_BEGIN;
        }
        gc.setForeground(oldForeGround);

    }
    /** draw each cross 
     * @param gc graphic context
     * @param timeX relative time
     * @param m Measurement is the measured item
     * @param filtered flag which indicates if the measurements is a result of filtering
    */
    private void drawDistanceCross(GC gc, int timeX, Measurement m, boolean filtered) {

        // Invalid filtered measurements are skipped completely, so the filtered line joins the
        // neighbouring valid points; invalid raw measurements are still drawn, in the INVALID
        // colour.
        if ((filtered) && (!m.isValid() || (m.getInvalidFlag()))) {
            //if it was filtered, only valid measurements are drawn 
            return;
        }
        // tenths of a second
        timeX = timeX / 100;
        timeX *= xCoordScale;
        timeX += X_AXIS_BEGIN;

        int newY = m.getDistance();
        if (m.getDistance() != Measurement.UNDEFINED_DISTANCE) {
            newY /= unit;
        }
        boolean inRange = true;
        // Values above the axis are pinned at y = 15, and values below the start value just under
        // the axis at Y_AXIS_BEGIN + 10; both are drawn grey.
        if (newY > yCoordMax) {
            newY = 15; //above maximum
            inRange = false;
        } else if (newY < Y_AXIS_START_VALUE) {
            newY = this.Y_AXIS_BEGIN + 10; //below minimum
            inRange = false;
        }
        if (inRange) {
            // Worked example in mm (unit 1, inverseUnit 10), yCoordScale 2 and start 0: a distance
            // of 100 is 200 px above the axis, so y = 300 - 200 = 100.
            newY = newY * yCoordScale - (Y_AXIS_START_VALUE * yCoordScale);
            if (filtered) {
                // The filtered series is shifted up by filterOffset pixels so that it can be told
                // apart from the raw series.
                newY += this.filterOffset;
            }
            newY = Y_AXIS_BEGIN - newY;
            gc.setForeground(filtered ? graphicConfig.FILTERED_DATA : graphicConfig.RAW_DATA);
        } else {
            gc.setForeground(graphicConfig.GREY);
        }
        if (!filtered && (!m.isValid() || (m.getInvalidFlag()))) {
            gc.setForeground(graphicConfig.INVALID);
        }
        // Each point is joined to the previous one through lastX/lastY before the cross is drawn
        // at the new position.
        gc.drawLine(lastX, lastY, timeX, newY);
        lastX = timeX;
        lastY = newY;

        gc.drawLine(timeX - 2, newY, timeX + 2, newY);
        gc.drawLine(timeX, newY - 2, timeX, newY + 2);
        gc.drawPoint(timeX, newY);
    }
    /** some values for statistic data */
    int min = 9999;
    int max = -1;
    double mean = 0;
    int distanceSum = 0;
    int distanceSumQuare = 0;
    double distanceMiddleTerm = 0;
    int index = 0;
    double stVariation = 0;
    int lastM = -1;
    private void setStatisticData(Measurement m) {
        int distance = m.getDistance();
        if (distance < min) {
            min = distance;
        }
        if (distance > max) {
            max = distance;
        }
        distanceSum += distance;
        distanceSumQuare += (distance * distance);
        index++;
        // The division is done in double, so the mean keeps its fraction, e.g. a sum of 7 over 2
        // items gives 3.5.
        mean = (double) distanceSum / index;
        distanceMiddleTerm += (distance * mean);
        double varianz = (distanceSumQuare / index) - 2 * (distanceMiddleTerm) + mean * mean;
        stVariation = Math.sqrt(varianz);
    }
    private void resetStatisticData() {
        /** some values for statistic data */
        min = 9999;
        max = -1;
        mean = 0;

        distanceSum = 0;
        distanceSumQuare = 0;
        distanceMiddleTerm = 0;
        index = 0;
        stVariation = 0;
        lastM = -1;
    }
    /**
    * run method which calls the redraw method of 
    * the canvas
    */
    private class Redraw implements Runnable {
        /**
         * Method declared on Runnable.
         */
        public void run() {
            // asyncExec runs later, so the canvas can be disposed between posting and running; the
            // check stops a redraw on a disposed widget.
            if (!canvas.isDisposed()) {
                canvas.redraw();
            }
        }
    }

    /** Timer helper class 
     * this class is used for auto-redraw of the canvas
    */
    private static class RedrawGUIT extends TimerTask {
        /** redraw job run on the display thread */
        private Runnable runnable;
        /** activ flag */
        private boolean aktiv;
        /** reference to the outside */
        private final MeasurementStatDialog owner;
        private RedrawGUIT(MeasurementStatDialog d) {
            owner = d;
            // Redraw is an inner class, so it needs the owner instance; RedrawGUIT is static and
            // keeps that reference explicitly.
            runnable = owner.new Redraw();
            aktiv = true;
        }
        /** Method declared on TimerTask.
        */
        public void run() {
            // While stopped the task keeps firing every 200 ms but posts nothing; it cancels
            // the timer, and so ends its thread, only once the canvas is disposed.
            if (!owner.canvas.isDisposed() && aktiv) {
                // The timer runs on its own thread, so the redraw is posted to the display thread
                // with asyncExec instead of touching the canvas here.
                owner.display.asyncExec(runnable); //redraw canvas 
                return; //goto finished
            }
            if (owner.canvas.isDisposed()) {
                owner.timer.cancel();
            }
        }
    }
}
