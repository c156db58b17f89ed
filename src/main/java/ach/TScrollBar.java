/*
 * Wraps an AWT Scrollbar behind the ScrollComponent interface, mostly by passing each call
 * straight through. setValue and setValues clamp the value to the range from the minimum to the
 * maximum less the visible amount before passing it on. The getSize, getMinimumSize and
 * getPreferredSize calls go to the older size methods, and setEnabled and setVisible pick enable
 * or disable and show or hide.
 */
package ach;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Scrollbar;

public class TScrollBar implements ScrollComponent
{
	Scrollbar scrollbar;

	public TScrollBar(int orientation, int value, int visible,  
                      int minimum, int maximum)
	{
		scrollbar = new Scrollbar(orientation, value, visible, minimum, maximum);
	}

	public Component getEmbeddedComponent()
	{
		return scrollbar;
	}

	/**
	 * Worked case: minimum 0, maximum 100, visible 20 gives 90 to 80, -5 to 0 and 50 unchanged;
	 * the lower bound is checked first.
	 */
	int clampValue(int value)
	{
		if(value < scrollbar.getMinimum())
		{
			return scrollbar.getMinimum();
		}
		if(value > scrollbar.getMaximum() - scrollbar.getVisible())
		{
			return scrollbar.getMaximum() - scrollbar.getVisible();
		}
		return value;
	}

	public int getLineIncrement()
	{
		return scrollbar.getLineIncrement();
	}
	public int getPageIncrement()
	{
		return scrollbar.getPageIncrement();
	}
	public void setPageIncrement(int pageIncrement)
	{
		scrollbar.setPageIncrement(pageIncrement);
	}
	public void setLineIncrement(int lineIncrement)
	{
		scrollbar.setLineIncrement(lineIncrement);
	}

	public int getVisible()
	{
		return scrollbar.getVisible();
	}
	public int getMaximum()
	{
		return scrollbar.getMaximum();
	}
	public int getMinimum()
	{
		return scrollbar.getMinimum();
	}
	public int getValue()
	{
		return scrollbar.getValue();
	}

	public void setValue(int newValue)
	{
		scrollbar.setValue(clampValue(newValue));
	}
	
	public void setValues(int value, int visible, int minimum, int maximum)
	{
		// Clamps against the new bounds passed in, not the current ones: value 95 with visible 10,
		// minimum 0 and maximum 100 becomes 90. A value below the minimum becomes the minimum with
		// no upper check.
		if(value < minimum)
		{
			value = minimum;
		}
		else
		if(value > maximum - visible)
		{
			value = maximum - visible;
		}
		scrollbar.setValues(value, visible, minimum, maximum);
	}

	public Dimension size()
	{
		return scrollbar.size();
	}
	/**
	 * Gives the same result as size.
	 */
	public Dimension getSize()
	{
		return size();
	}
	public void disable()
	{
		scrollbar.disable();
	}
	public void enable()
	{
		scrollbar.enable();
	}
	/**
	 * Chooses enable or disable so both forms of the call behave alike.
	 */
	public void setEnabled(boolean enable)
	{
		if(enable)
		{
			enable();
		}
		else
		{
			disable();
		}
	}
	public void show()
	{
		scrollbar.show();
	}
	public void hide()
	{
		scrollbar.hide();
	}
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			show();
		}
		else
		{
			hide();
		}
	}
	public Dimension minimumSize()
	{
		return scrollbar.minimumSize();
	}
	public Dimension getMinimumSize()
	{
		return minimumSize();
	}
	public Dimension preferredSize()
	{
		return scrollbar.preferredSize();
	}
	public Dimension getPreferredSize()
	{
		return preferredSize();
	}
}
