package uk.ac.obtero.relate.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import uk.ac.obtero.relate.core.Configuration;

/**
 * The dialog is filled in and confirmed from inside its own event loop. The combos come in the
 * order port, side, type, width, height; the port is one that isn't there, so no dongle is asked.
 */
public class TestConfigurationDialog extends TestCase {

	public void testTypedSizeIsKept() {
		final Shell shell = new Shell(Display.getDefault());
		ConfigurationDialog dialog = new ConfigurationDialog(shell);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				List combos = new ArrayList();
				List buttons = new ArrayList();
				find(shell, combos, buttons);
				((Combo) combos.get(0)).setText("/dev/relate-no-port");
				((Combo) combos.get(3)).setText("40");
				((Combo) combos.get(4)).setText("12 cm");
				((Button) buttons.get(0)).notifyListeners(SWT.Selection, new Event());
			}
		});
		Configuration configuration = dialog.open();
		assertEquals(40, configuration.getWidth());
		assertEquals(12, configuration.getHeight());
	}

	private static void find(Control control, List combos, List buttons) {
		if (control instanceof Combo) {
			combos.add(control);
		}
		if (control instanceof Button && "ok ".equals(((Button) control).getText())) {
			buttons.add(control);
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				find(children[i], combos, buttons);
			}
		}
	}
}
