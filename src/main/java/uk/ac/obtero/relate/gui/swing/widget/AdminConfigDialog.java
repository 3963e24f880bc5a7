package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

import org.apache.log4j.Logger;

/**
 * This widget asks for the name and lifetime of a certificate for a Relate
 * node.
 * 
 */

public class AdminConfigDialog extends JPanel {

	/**
	 * Logging object
	 */
	protected static Logger logger = Logger.getLogger(AdminConfigDialog.class);
	/**
	 * Default generated serial UID.
	 */
	private static final long serialVersionUID = 1L;
	/** The name of the action to generate the certificate */
	public static String GENERATE = "generate";
	/** The name of the action to cancel the action */
	public static String CANCEL = "cancel";
	/** The message, why the generate button isn't active */
	public static String GENEARATE_TXT = " This Button gets active, after a succesful authentication.";
	
	/**
	 * These status texts are shown in the activity label; AUTH_TXT is the initial one.
	 */
	static String AUTH_TXT = " Authentication is in progresss..  ";
	static String CERT_TXT = " Certificate creation in progress..  ";
	static String AUT_SUC_TXT = " Authentication was successful  ";
	/** info label of the status of the dialog */
	private JLabel activity;
	
	/** button to generate the certificate */
	private JButton generate;
	/** button to cancel */
	private JButton cancel;
	/** Name of the certificate */
	private JTextField name;
	/** lifetime of the certificate */
	private JFormattedTextField lifetime;
	/** The ID of the currently configured Relate node */
	private int relateId;
	
	/**
	 * Constructor for the <code>AdminConfigDialog</code>
	 * @param id The ID of the currently configured Relate node
	 */
	public AdminConfigDialog(int id){
		super(new BorderLayout());
		this.relateId=id;
		
		JPanel input  = new JPanel();
		addInputFields(input);		
		add(input, BorderLayout.CENTER);

		JLabel label = new JLabel(" IPSec Authentication ");
		label.setIcon(ImageLoader.LOCK_DIALOG);
		add(label, BorderLayout.NORTH);
		add(new JLabel("    "), BorderLayout.WEST);
		add(new JLabel("    "), BorderLayout.EAST);
		
		JPanel bottom = new JPanel();
		createButton(bottom);
		add(bottom, BorderLayout.SOUTH);
	}
	
	/**
	 * Creates the buttons in the dialog
	 * @param bottom where to include the buttons to
	 */
	private void createButton(JPanel bottom) {
	
		 activity = new JLabel(AUTH_TXT);
		 bottom.add(activity);
		
		 cancel = new JButton("Cancel");
		 cancel.setActionCommand(CANCEL);
		 bottom.add(cancel);

		 generate = new JButton(" Generate "); 
		 // The button stays disabled until enableButton() is called after a successful
		 // authentication.
		 generate.setEnabled(false);
		 generate.setToolTipText(GENEARATE_TXT);
		 generate.setActionCommand(GENERATE);
		 bottom.add(generate);
	}

	/**
	 * Adds the input fields for the certificate data. 
	 * @param input The panel to include the input fields to
	 */
	private void addInputFields(JPanel input) {
		input.setLayout(new GridLayout(2,2));
		input.add(new JLabel("Lifetime of Certificate (days): "));
		
		NumberFormat  numberFormat = NumberFormat.getIntegerInstance();
		NumberFormatter formatter = new NumberFormatter(numberFormat);
		// Typed values outside 1 to Integer.MAX_VALUE are rejected by the formatter, so the
		// committed lifetime is never zero or negative.
		formatter.setMinimum(new Integer(1));
		formatter.setMaximum(new Integer(Integer.MAX_VALUE));

		lifetime = new JFormattedTextField(formatter);
		// Seeding the field with an Integer makes the formatter turn typed text into Integer as
		// well, which the cast in getDays() relies on.
		lifetime.setValue(new Integer(30));
		input.add(lifetime);
		 
		input.add(new JLabel("Name of Certificate: "));
		
		name = new JTextField();
		name.setText("cert-name");
		input.add(name);
	}
	

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		JFrame frame = new JFrame("Admin Config Pane");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final AdminConfigDialog pane = new AdminConfigDialog(2);
		
		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(pane, BorderLayout.CENTER);
		
		
		ActionListener l = new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if(e.getActionCommand().equals("sec_con_suc")){
					logger.debug(" Authentication was succesful. Enable Button to start Generation" );
									pane.enableButton();
								}else if(e.getActionCommand().equals(GENERATE)){
									pane.generateCertificate();
								}else if(e.getActionCommand().equals(CANCEL)){
									logger.debug("User would like to cancel action");
									frame.setVisible(false);
									// Cancel exits the whole JVM, not just this window.
									System.exit(0);
								}					
			}
		};
		
		// Both buttons share one listener, which tells them apart by action command.
		pane.setCancelButtonListener(l);
		pane.setGenerateButtonListener(l);
		
		// Display the window.
		frame.setVisible(true);
		frame.pack();
	}

	/**
	 * Can be used to test the layout
	 * @param args The command line args
	 */	
	public static void main(String []args){
		 SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                createAndShowGUI();
	            }
	        });
	}	
	
	/**
	 * Register the action listener to the cancel button.
	 * @param l The action listener
	 */
	public void setCancelButtonListener(ActionListener l){
		cancel.addActionListener(l);
	}
	
	/**
	 * Register the action listener to the generate button.
	 * @param l The action listener
	 */
	public void setGenerateButtonListener(ActionListener l){
		generate.addActionListener(l);
	}

	/**
	 * Enables the generate button
	 */
	public void enableButton() {
		generate.setEnabled(true);
		
		// activity is set in the constructor, so this branch only logs if that has not happened.
		if(activity!=null){
			activity.setForeground(Color.orange);
			activity.setText(AUT_SUC_TXT);
			repaint();
		}else {
			logger.error("For some wirdo reason, the Info Label of the progress is null." );
		}	
	}

	/**
	 * Shows that the certificate creation is in progress and logs the data
	 * provided in the input fields
	 */
	public void generateCertificate() {
		if(activity!=null){
			logger.debug(" Authentication was succesful, generate Certificate" );
			activity.setForeground(Color.orange);
			activity.setText(CERT_TXT);
		
			repaint();
			
			// This only shows progress and logs the inputs; nothing else happens here.
			logger.debug("Name: " +name.getText()+ "   Days: " +lifetime.getValue());
			
		}else {
			logger.error("For some wirdo reason, the Info Label of the progress is null." );
		}	
	}

	/**
	 * Getter Method to get the lifetime of the certificate
	 * @return the lifetime of the certificate
	 */
	public int getDays(){
		// getValue() returns the last committed value, not text still being edited.
		Integer i =(Integer)lifetime.getValue();
		return i.intValue();
	}
	
	/**
	 * Getter Method to get the name of the certificate
	 * @return The name of the certificate
	 */
	public String getCertName(){
		return name.getText();
	}
	
	/**
	 * Getter Method for the currently configured Relate Node
	 * @return The currently configured Relate Node
	 */
	public int getRelateId(){
		return relateId;
	}
	
}
