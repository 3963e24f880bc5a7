/*
 * Menu item that carries a device id, with UNSET_ID (-1) meaning no device.
 */
package uk.ac.obtero.relate.gui.swing.widget;

import javax.swing.JMenuItem;

public class RelateMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;
	private int relateId;
	public static int UNSET_ID = -1;

	RelateMenuItem() {
		this.relateId = UNSET_ID;
	}

	RelateMenuItem(int id) {
		this.relateId = id;
	}

	public RelateMenuItem(String text) {
		super(text);
	}
	
	public int getRelateId() {
		return relateId;
	}

	public void setRelateId(int id) {
		// Any negative id, for example -5, is stored as UNSET_ID.
		if(id < 0){
			this.relateId = UNSET_ID;
		}
		else{
			this.relateId = id;
		}
	}
}
