/*
 * Builds a modal settings form on the given parent shell and turns the user's input into a
 * Configuration and a VCard. The form covers serial port, side, device type, machine size, device
 * offset and the owner's address details. open() lays out the header picture, device, machine,
 * address, position and button sections top to bottom, then runs the SWT event loop until the
 * shell is disposed. The builder methods create the widget fields, and only the OK handler reads
 * them; it writes the shared configuration and vcard fields before closing every shell. open()
 * returns that configuration, or null if the shell closed any other way, while cancel ends the
 * process.
 */
package uk.ac.obtero.relate.gui.widgets;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uk.ac.obtero.relate.apps.helper.RelateImageLoader;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.SerialConnector;
import uk.ac.obtero.relate.ip.VCard;

public class ConfigurationDialog extends Dialog {

  private static Logger logger = Logger.getLogger(ConfigurationDialog.class);

  /**
   * Stays null until OK succeeds with readable sizes; it is the value open() returns.
   */
  private Configuration configuration;
  /**
   * Created in the constructor and filled only by the OK handler, so before OK it holds just what
   * the VCard constructor gave it.
   */
  private VCard vcard;

  private Display fDisplay;
  /**
   * The parent shell itself: every section is added to it directly, so disposing this shell is
   * what ends open().
   */
  private Shell shell;

  private Combo cPort;
  private Combo cSide;
  private Combo cType;
  private Combo cWidth;
  private Combo cHeight;

  private Scale devicePosition;

  private Text username;

  private Text firstname;
  private Text lastname;
  private Text email;
  private Text mobil;
  private Text street;
  private Text zip;
  private Text city;
  private Text country;

  public ConfigurationDialog(Shell parent) {
    super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    fDisplay = parent.getDisplay();
    shell = parent;
    vcard = new VCard();
  }

  public Configuration open() {
    // This fixed size is replaced by pack() further down, which sizes the shell to its contents.
    shell.setSize(new Point(470, 390));
    GridLayout grid = new GridLayout();
    grid.numColumns = 1;
    shell.setLayout(grid);

    // init colour to white
    Color white = fDisplay.getSystemColor(SWT.COLOR_WHITE);

    setDialogPicture(white);

    setDeviceDetails();

    setMachineDetails();

    setAddressDetails();

    setDevicePosition(white);

    setButtons();
    //Start the whole thing up
    shell.pack();
    shell.open();
    // Blocks here until the OK handler closes the shells, which disposes this one and lets the
    // method return.
    while (!shell.isDisposed()) {
      if (!fDisplay.readAndDispatch()) fDisplay.sleep();
    }
    return configuration;
  }

  public VCard getVCard() {
    return vcard;
  }

  private void setButtons() {
    Composite cButtons = new Composite(shell, SWT.NONE);
    GridLayout buttonsLayout = new GridLayout();
    buttonsLayout.numColumns = 2;
    cButtons.setLayout(buttonsLayout);
    Button okButton = new Button(cButtons, SWT.PUSH | SWT.CHECK);
    okButton.setText("ok ");
    okButton.addListener(
        SWT.Selection,
        new Listener() {
          public void handleEvent(Event e) {
            int width;
            int height;
            try {
              width = getSize(cWidth);
              height = getSize(cHeight);
            } catch (NumberFormatException ex) {
              // the dialog stays open until both sizes can be read
              return;
            }

            // The port text is taken as shown, so when no ports were found the placeholder text
            // "No Port Found" is passed on as the port.
            configuration = new Configuration(cPort.getText());
            configuration.setSide(cSide.getText());
            configuration.setWidth(width);
            configuration.setHeight(height);
            configuration.setUserName(username.getText());
            configuration.setType(cType.getSelectionIndex());

            vcard.setFirstName(firstname.getText());
            vcard.setLastName(lastname.getText());
            vcard.setEmail(email.getText());
            vcard.setMobilePhone(mobil.getText());
            vcard.setStreet(street.getText());
            vcard.setZip(zip.getText());
            vcard.setCity(city.getText());
            vcard.setCountry(country.getText());

            // Id and side are taken from the configuration just built, so these lines must follow
            // its setters.
            vcard.setId(configuration.getDeviceId());
            vcard.setSide(configuration.getSideInfo());
            vcard.setType(cType.getSelectionIndex());

            // close the dialog
            Shell[] shells = e.display.getShells();

            // Side indices 0 and 1 use the slider value as a horizontal offset and any other index
            // as a vertical one; a typed side with no selection (index -1) also counts as
            // horizontal. With the default side 1 and slider 20 this gives X 20, Y 0.
            if (cSide.getSelectionIndex() < 2) {
              configuration.setDeviceOffsetX(devicePosition.getSelection());
              configuration.setDeviceOffsetY(0);
            } else {
              configuration.setDeviceOffsetX(0);
              configuration.setDeviceOffsetY(devicePosition.getSelection());
            }

            // Closes every shell of the display, not only this one; all widget reads above must
            // come first, because closing disposes the widgets.
            for (int i = 0; shells != null && i < shells.length; i++) shells[i].close();

            logger.debug(configuration.toString());
          }
        });

    Button cancelButton = new Button(cButtons, SWT.PUSH | SWT.HORIZONTAL);
    cancelButton.setText("cancel");
    cancelButton.addListener(
        SWT.Selection,
        new Listener() {
          public void handleEvent(Event e) {
            // close the dialog
            Shell[] shells = e.display.getShells();
            for (int i = 0; shells != null && i < shells.length; i++) shells[i].close();
            // Cancel ends the whole process with status 1, so open() never returns in that case.
            System.exit(1);
          }
        });
  }

  /**
   * Combo items start at 5 cm, so index plus 5 gives centimetres: the default index 30 yields
   * 35 cm. A size typed into the combo selects no item, so its number is read from the text.
   */
  private int getSize(Combo size) {
    if (size.getSelectionIndex() >= 0) return size.getSelectionIndex() + 5;
    return Integer.parseInt(size.getText().replace("cm", "").trim());
  }

  private void setDevicePosition(Color white) {

    // Fills the width and takes any spare vertical space below the address block.
    Composite sliderBar = new Composite(shell, SWT.BORDER);
    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessVerticalSpace = true;
    sliderBar.setLayoutData(data);
    sliderBar.setBackground(white);

    GridLayout sliderLayout = new GridLayout();
    sliderLayout.numColumns = 4;
    sliderBar.setLayout(sliderLayout);

    Label lText = new Label(sliderBar, SWT.NONE);
    lText.setText("Where is Device  ");

    Image icon = RelateImageLoader.DIALOG_ENTRY;
    Label lIcon = new Label(sliderBar, SWT.NONE);
    if (icon != null) lIcon.setImage(icon);

    final Label lSlider = new Label(sliderBar, SWT.NONE);
    devicePosition = new Scale(sliderBar, SWT.HORIZONTAL);
    // The range is 0 to 50 and starts at 20; the label beside it shows the value, e.g. "20[cm]",
    // and is refreshed on each move.
    devicePosition.setMaximum(50);
    devicePosition.setMinimum(0);
    devicePosition.setIncrement(10);
    devicePosition.setSelection(20);

    lSlider.setText(devicePosition.getSelection() + "[cm]   ");

    devicePosition.addSelectionListener(
        new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            lSlider.setText(devicePosition.getSelection() + "[cm]   ");
          }

          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
  }

  private void setMachineDetails() {
    // labels and combo boxes for the size of the machine

    Composite machine = new Composite(shell, SWT.NONE);

    GridLayout machineLayout = new GridLayout();
    machineLayout.numColumns = 2;
    machine.setLayout(machineLayout);

    Label lWidth = new Label(machine, SWT.NONE);
    lWidth.setText("width  (horizontal measurement) of your machine:  ");
    cWidth = new Combo(machine, SWT.DROP_DOWN);
    // Items run from 5 to 49 cm, 45 in all, so the item at index i-5 holds i cm; one-digit values
    // get an extra leading space so they line up.
    for (int i = 5; i < 50; i++) {
      if (i < 10) {
        cWidth.add("  " + i + " cm ");
      } else {
        if (i == 20) cWidth.select(i);

        cWidth.add(" " + i + " cm ");
      }
    }

    Label lHeight = new Label(machine, SWT.NONE);
    lHeight.setText("height (vertical measurement) of your machine: ");
    cHeight = new Combo(machine, SWT.DROP_DOWN);
    for (int i = 5; i < 50; i++) {
      if (i < 10) {
        cHeight.add("  " + i + " cm ");
      } else {
        cHeight.add(" " + i + " cm ");
      }
    }

    // Index 20 makes the default height 25 cm, and the width selection set here replaces any
    // earlier one.
    cHeight.select(20);
    cWidth.select(30);

  }

  private void setDeviceDetails() {
    // labels and comboboxes for detail from the device connected to the table

    Composite groupDevice = new Composite(shell, SWT.NONE);

    GridLayout deviceLayout = new GridLayout();
    deviceLayout.numColumns = 2;
    groupDevice.setLayout(deviceLayout);

    Label lPort = new Label(groupDevice, SWT.NONE);
    lPort.setText("Please, choose your port");

    cPort = new Combo(groupDevice, SWT.DROP_DOWN);

    String[] ports = SerialConnector.getPorts();
    // If no port list comes back, a single placeholder item is shown instead and select(0) below
    // picks it.
    if (ports != null) cPort.setItems(ports);
    else cPort.add("No Port Found");

    GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
    cPort.setLayoutData(gridData);
    cPort.select(0);
    GridData comboRight = new GridData(SWT.END);

    Label lSide = new Label(groupDevice, SWT.NONE);
    lSide.setText("side the device is plugged in");
    cSide = new Combo(groupDevice, SWT.DROP_DOWN);
    cSide.setLayoutData(comboRight);
    cSide.setItems(Configuration.SIDE_NAMES);
    // The default side index 1 falls into the horizontal-offset case of the OK handler.
    cSide.select(1);

    Label lName = new Label(groupDevice, SWT.NONE);
    lName.setText("Device Name");
    username = new Text(groupDevice, SWT.NONE);

    Label lType = new Label(groupDevice, SWT.NONE);
    lType.setText("Device Type");
    cType = new Combo(groupDevice, SWT.DROP_DOWN);
    cType.setLayoutData(comboRight);
    cType.setItems(Configuration.TYPES);
    // The OK handler stores this combo's index, not its text, as the type in both the
    // configuration and the vcard.
    cType.select(2);

  }

  private void setAddressDetails() {
    // labels and text fields for the address details of the owner
    Composite addressGroup = new Composite(shell, SWT.BORDER);

    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    addressGroup.setLayoutData(data);

    GridLayout addressLayout = new GridLayout();
    // Four columns place the label and field pairs two per row: first name with street, last name
    // with ZIP, email with city, mobile with country.
    addressLayout.numColumns = 4;
    addressGroup.setLayout(addressLayout);

    Label fname = new Label(addressGroup, SWT.NONE);
    fname.setText("First Name: ");
    firstname = new Text(addressGroup, SWT.NONE);
    // These prefilled sample values go into the vcard unchanged unless the user edits them.
    firstname.setText("Firstname");

    Label lstreet = new Label(addressGroup, SWT.NONE);
    lstreet.setText("Street: ");
    street = new Text(addressGroup, SWT.NONE);
    street.setText("Somestreet 42");

    Label lname = new Label(addressGroup, SWT.NONE);
    lname.setText("Last Name: ");
    lastname = new Text(addressGroup, SWT.NONE);
    lastname.setText("Lastname");

    Label lzip = new Label(addressGroup, SWT.NONE);
    lzip.setText("ZIP: ");
    zip = new Text(addressGroup, SWT.NONE);
    zip.setText("AB1 2CD");

    Label lemail = new Label(addressGroup, SWT.NONE);
    lemail.setText("Email: ");
    email = new Text(addressGroup, SWT.NONE);
    email.setText("some@mail.example");

    Label lcity = new Label(addressGroup, SWT.NONE);
    lcity.setText("City: ");
    city = new Text(addressGroup, SWT.NONE);
    city.setText("Somecity");

    Label lmobil = new Label(addressGroup, SWT.NONE);
    lmobil.setText("Mobil: ");
    mobil = new Text(addressGroup, SWT.NONE);
    mobil.setText("+44 7700 900123");

    Label lcountry = new Label(addressGroup, SWT.NONE);
    lcountry.setText("Country: ");
    country = new Text(addressGroup, SWT.NONE);
    country.setText("Somecountry");

  }

  private void setDialogPicture(Color white) {
    // add a big picture at the head of the dialog
    Image image = RelateImageLoader.DIALOG_JAVA_CUP;

    // Without the image the whole header is left out, including its title text.
    if (image == null) return;

    // get the size of the image
    int width = image.getBounds().width;
    int height = image.getBounds().height;

    // scale the image
    ImageData small = image.getImageData().scaledTo(width, height);
    final Image scaled = new Image(fDisplay, small);

    // NO_BACKGROUND stops the canvas from clearing itself, so the paint listener fills the area
    // first.
    final Canvas canvas = new Canvas(shell, SWT.NO_BACKGROUND | SWT.BORDER);
    canvas.setBackground(white);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    canvas.setLayoutData(gridData);

    // the scaled copy belongs to this dialog and goes with its canvas
    canvas.addDisposeListener(
        new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
            scaled.dispose();
          }
        });
    canvas.addPaintListener(
        new PaintListener() {
          public void paintControl(PaintEvent e) {

            e.gc.fillRectangle(0, 0, canvas.getSize().x, canvas.getSize().y);
            e.gc.drawString("Configure your device", 10, 25);
            // Right-aligns the image by placing its left edge at the canvas width minus the image
            // width.
            e.gc.drawImage(scaled, canvas.getSize().x - width, 0);
          }
        });
  }

  public static void main(String[] args) {
  }

}
