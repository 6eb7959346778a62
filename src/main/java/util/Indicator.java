/*
 * Small bevelled panel that shows a boolean state as green for on or red for off.
 */
package util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class Indicator extends JPanel {
	
	/**
	 * One shared instance serves as both preferred and minimum size for every indicator.
	 */
	private static Dimension dim = new Dimension(10, 10);

	public void setStatus(boolean on) {
		if (on) {
			setBackground(Color.green);
		}
		else {
			setBackground(Color.red);
		}
	}

	public Indicator(boolean on) {
		super();
		setBorder(new BevelBorder(BevelBorder.RAISED));
		setStatus(on);
	}

	@Override
	public Dimension getPreferredSize() {
		return dim;
	}

	@Override
	public Dimension getMinimumSize() {
		return dim;
	}
}
