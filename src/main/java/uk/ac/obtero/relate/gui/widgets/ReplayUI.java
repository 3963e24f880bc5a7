/*
 * Builds an SWT panel that records live serial events to a file or replays a file in their place,
 * by moving event queues between the serial connector, a Recorder and a Player. A text field,
 * filled by hand or through Browse, names the file that Record and Play hand to the recorder or
 * player on each press. Record keeps the dispatcher on the serial input and adds the recorder's
 * queue to the connector. Play takes the dispatcher's queue off the connector and registers it
 * with the player, so the application receives replayed events instead of live ones. Stop ends
 * both and puts the dispatcher back on the serial input.
 */
package uk.ac.obtero.relate.gui.widgets;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.obtero.relate.apps.SetupHelper;
import uk.ac.obtero.relate.apps.SimpleShowDemo;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.core.MessageQueue;
import uk.ac.obtero.relate.core.SerialConnector;
import uk.ac.obtero.relate.replay.Player;
import uk.ac.obtero.relate.replay.Recorder;

public class ReplayUI extends Composite {
	/**
	 * Parent for the file dialog and the error boxes.
	 */
	private Shell shell;
	/**
	 * Player and recorder are created once in the constructor and reused by every Record, Play and
	 * Stop press.
	 */
	private Player player;
	private Recorder recorder;
	private SerialConnector connector;
	private EventDispatcher dispatcher;
	private Button bBrowse;
	private Text tFileName;
	/**
	 * Record and Play are disabled together while either runs. They are enabled again by Stop or
	 * after a failed start, and Stop itself is never disabled.
	 */
	private Button bRecord;
	private Button bPlay;
	private Button bStop;

	public ReplayUI(Shell shell, SerialConnector connector,
			EventDispatcher dispatcher) {
		super(shell, SWT.NONE);
		this.shell = shell;
		this.connector = connector;
		this.dispatcher = dispatcher;

		GridLayout gridLayout = new GridLayout();
		setLayout(gridLayout);
		player = new Player();
		recorder = new Recorder();
		setFileSelector();
		setButtons();
		pack();
	}

	private void setFileSelector() {
		Group fileSelector = new Group(this, SWT.NONE);
		fileSelector.setText("Data file");
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		fileSelector.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout(2, false);
		fileSelector.setLayout(gridLayout);
		tFileName = new Text(fileSelector, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 300;
		tFileName.setLayoutData(gridData);

		bBrowse = new Button(fileSelector, SWT.NONE);
		bBrowse.setText("Browse");
		gridData = new GridData();
		bBrowse.setLayoutData(gridData);
		bBrowse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// SWT.MULTI allows several files to be picked, but open() returns only the first
				// selected path, and that is all that gets kept.
				FileDialog dialog = new FileDialog(shell, SWT.MULTI);
				dialog.setFilterNames(new String[] { "Data Files",
						"All Files (*.*)" });
				dialog.setFilterExtensions(new String[] { "*.dat", "*.*" });
				// The dialog opens with whatever name is already typed, so reopening it starts at
				// the current file.
				String path = tFileName.getText();
				if (path != null) {
					dialog.setFileName(path);
				}
				// open() returns null on cancel, which leaves the field unchanged.
				path = dialog.open();
				if (path != null) {
					tFileName.setText(path);
				}
			}
		});
	}

	private void setButtons() {
		Group buttons = new Group(this, SWT.NONE);
		buttons.setText("Controls");
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.verticalAlignment = SWT.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		buttons.setLayoutData(gridData);

		GridLayout gridLayout = new GridLayout(3, false);
		buttons.setLayout(gridLayout);

		bRecord = new Button(buttons, SWT.NONE);
		bRecord.setText("Record");
		gridData = new GridData();
		bRecord.setLayoutData(gridData);
		bRecord.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The name is read when the button is pressed, so edits to the field take effect
				// on the next Record.
				recorder.setFile(tFileName.getText());
				try {
					bRecord.setEnabled(false);
					bPlay.setEnabled(false);
					// Both queues are registered before start(), so the recorder's queue is
					// attached when recording begins and the dispatcher keeps getting live input.
					setInputToSerial();
					recorder.start();
				} catch (IOException e) {
					// On failure the recorder's queue is detached from the connector again before
					// the recorder is stopped; the dispatcher's queue stays on the live input.
					connector.unregisterEventQueue(recorder.getEventQueue());
					connector
							.registerEventQueue(dispatcher.getEventQueue());
					recorder.stop();
					MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					error.setText("IO Error");
					error.setMessage(e.getMessage());
					error.open();
					bRecord.setEnabled(true);
					bPlay.setEnabled(true);
				}
			}
		});

		bPlay = new Button(buttons, SWT.NONE);
		bPlay.setText("Play");
		gridData = new GridData();
		bPlay.setLayoutData(gridData);
		bPlay.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				player.setFile(tFileName.getText());
				try {
					bRecord.setEnabled(false);
					bPlay.setEnabled(false);
					// The connector stops delivering to the dispatcher's queue before the player
					// starts feeding it; the recorder's queue stays attached to the connector.
					setInputToPlayer();
					player.start();
				} catch (IOException e) {
					player.stop();
					MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					error.setText("IO Error");
					error
							.setMessage(e.getMessage() != null ? e.getMessage()
									: "(no error message)");
					error.open();
					// Puts the dispatcher's queue back on the connector before the buttons come
					// back, so a failed replay returns to live input.
					setInputToSerial();
					bRecord.setEnabled(true);
					bPlay.setEnabled(true);
				} catch (ClassNotFoundException e) {
					player.stop();
					MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					error.setText("Class Not Found Error");
					error
							.setMessage("A class from the file was not found on "
									+ "your system, maybe the data file is for another version of Relate software.\n"
									+ " Error was: " + e.getMessage());
					error.open();
					setInputToSerial();
					bRecord.setEnabled(true);
					bPlay.setEnabled(true);
				}
			}
		});

		bStop = new Button(buttons, SWT.NONE);
		bStop.setText("Stop");
		gridData = new GridData();
		bStop.setLayoutData(gridData);
		bStop.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Both are stopped whatever is running, so one Stop press ends either mode.
				player.stop();
				recorder.stop();
				bPlay.setEnabled(true);
				bRecord.setEnabled(true);
				// On every Stop, setInputToSerial registers both queues with the connector again.
				setInputToSerial();
			}
		});

	}

	/**
	 * Queues registered here receive the events the player replays, as the dispatcher's queue does
	 * during playback.
	 */
	public void registerEventQueue(MessageQueue eventQueue) {
		player.registerEventQueue(eventQueue);
	}

	public boolean unregisterEventQueue(MessageQueue eventQueue) {
		return player.unregisterEventQueue(eventQueue);
	}

	/**
	 * Exposes the recorder's queue so other sources can feed it; while recording it is also
	 * registered with the connector.
	 */
	public MessageQueue getEventQueue() {
		return recorder.getEventQueue();
	}

	private void setInputToSerial() {
		connector.registerEventQueue(recorder.getEventQueue());
		connector.registerEventQueue(dispatcher.getEventQueue());
	}

	private void setInputToPlayer() {
		connector.unregisterEventQueue(dispatcher.getEventQueue());
		player.registerEventQueue(dispatcher.getEventQueue());
	}

	public static void main(String[] args) {
		// Wires the panel to the connector and dispatcher built by SetupHelper, then opens a
		// SimpleShowDemo in a second shell on the same display.
		Configuration config = new Configuration();
		SetupHelper helper = new SetupHelper(config);
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Relate Replay");
		new ReplayUI(shell, helper.getSerialConnector(), helper
				.getEventDispatcher());
		shell.pack();
		shell.open();

//		Add simple show demo to mimic application
		Shell shell2 = new Shell(display);
		SimpleShowDemo ssd = new SimpleShowDemo(shell2, config, helper
				.getMeasurementManager(), helper.getModel(), true, false);
		ssd.open();
		
		// The loop runs while either shell is still open, so closing one window leaves the other
		// working. helper.stop() runs only after both are closed and the display is disposed.
		while (!shell.isDisposed() || !shell2.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
		helper.stop();
	}
}
