/*
 * Checks that SliderPane contains a number field and that setting the field's value moves the
 * slider to that value; find() walks the component tree to reach each control.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFormattedTextField;
import javax.swing.JSlider;

import junit.framework.TestCase;

public class TestSliderPane extends TestCase {

	public void testNumberFieldIsInThePaneAndSetsTheSlider() {
		SliderPane pane = new SliderPane();
		JFormattedTextField field = (JFormattedTextField) find(pane, JFormattedTextField.class);
		assertNotNull("the number field is not shown", field);
		field.setValue(new Integer(70));
		assertEquals(70, ((JSlider) find(pane, JSlider.class)).getValue());
	}

	/**
	 * Depth first: each child is checked before its descendants, so the first match found is
	 * returned; null if none.
	 */
	private static Component find(Container parent, Class type) {
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				return children[i];
			}
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
