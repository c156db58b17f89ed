package ach;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;

/** Label which reports a reduced minimum size.
*
*   MinLabel reports the height as the Label's minimum height, but reports the
*   minimum width as the superclass minimum width minus a base width taken at
*   instantiation (or at the first setText() on an empty label).
*
*   The container is laid out again if the base width changes as the result
*   of a setText().
*/

public class MinLabel extends Label {
	
	/**
	 * Measured at instantiation, while the label text is still empty, so this is the width the
	 * label has with no text.
	 */
	int baseWidth = super.minimumSize().width;

	public Dimension minimumSize() {
		// Example: if an empty label is 10 wide and the text makes it 50, the reported minimum
		// width is 40.
		return new Dimension(super.minimumSize().width - baseWidth, super.minimumSize().height);
	}
	public Dimension getMinimumSize() { return minimumSize(); }
	public Dimension preferredSize() { return minimumSize(); }
	public Dimension getPreferredSize() { return minimumSize(); }

    /**
     * Sets the text for this label to the specified text.
     * @param label the text that this label displays.
     * @see     java.awt.Label#getText
     */
	public void setText(String label) {
		boolean revalidate = false;
		// The version check is a lexicographic string comparison.
		if (System.getProperty("java.version").compareTo("1.1") < 0) {
			// Strip a leading space on pre-1.1 runtimes
			if (label.indexOf(' ') == 0) label = label.substring(1);
			revalidate = true;
		}
		else if (baseWidth == 0 && (super.getText() == null || super.getText().length() == 0)) {
			// Measured before super.setText, while the label is still empty. A further 3 pixels
			// are kept off it when possible.
			baseWidth = super.minimumSize().width;
			if (baseWidth >= 3) baseWidth -= 3;
			revalidate = true;
		}
		super.setText(label);
		if (revalidate) {
			Container c = getParent();
			if (c != null) c.layout();
		}
	}
	
}
