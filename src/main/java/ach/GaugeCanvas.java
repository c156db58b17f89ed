/*
 * Draws a horizontal progress bar for a value between min and max, redrawing only when the bar's
 * pixel length changes. setValue paints at once through getGraphics instead of waiting for a
 * repaint. width and height drive the size hints the layout reads.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

class GaugeCanvas extends Canvas
{
    int width = 200;
    int height = 30;
    int min = 0;
    int max = 100;
    int oldValue, value, oldScaledValue;
    public boolean wasPainted = false;
    
    public void setValue(int value)
    {
      // Setting the same value again triggers no painting.
      if (value != this.value)
      {
       oldValue = this.value;
       this.value = value;
       // paint the current value directly; a closed gauge has no graphics
       Graphics g = this.getGraphics();
       paint(g);
       if (g != null)
         g.dispose();
      }
    }

    public int getValue()
    {  return value;
    }

    public GaugeCanvas(int min, int max)
    {
      this.min = min;
      this.max = max;
      oldValue = min;
      value = min;
      oldScaledValue = 0;
    }

    public void paint(Graphics g)
    {
     if (g == null)
      return;
      try
      {
       // The bar spans the width less 10 pixels and is computed in long to avoid overflow: width
       // 210, min 0, max 100 and value 50 give 200*50/100 = 100 pixels. Equal min and max divide
       // by zero here, which the catch below silences.
       int scaledValue = (int)
         ((long)(bounds().width - 10) * (value - min) / (max - min));
       // delta is in pixels but is later divided by the value range: a 10-pixel step over a range
       // of 100 gives 10*100/100 = 10, above 2, so the parent window is brought to the front.
       int delta = scaledValue - oldScaledValue;
       if(scaledValue != oldScaledValue)
       {
          // A shorter bar clears the canvas first, because fillRect only adds pixels.
          if(scaledValue < oldScaledValue)
          {
             Rectangle r = bounds();
             g.clearRect(0, 0, r.width, r.height);
          }
          // The frame and bar are drawn only for values above min and up to max, so value min
          // leaves the canvas blank.
          if (value > min && value <= max)
          {  
	    g.setColor(Color.lightGray);
            g.draw3DRect(4, 4, bounds().width-8, bounds().height - 9, false);
            g.draw3DRect(3, 3, bounds().width-6, bounds().height - 7, false);
            g.setColor(Color.blue);
            g.fillRect(5, 5, scaledValue, bounds().height - 10);
          }
          oldScaledValue = scaledValue;
        }
        wasPainted = true;
        // do toFront if large values have been counted:
        if (delta * 100 / (max - min) > 2 &&
             Gauge.visible)
        ((Window)getParent()).toFront();
       }
       catch (Throwable e)
       {}       
    }

    /**
     * Keeps width and height in step so the size hints report the new size.
     */
    public void resize(int width, int height)
    {
       this.width = width;
       this.height = height;
       super.resize(width, height);
    }

    public Dimension minimumSize()
    {
       return new Dimension(width, height);
    }

    public void update(Graphics g)
    {
       try
       {
         paint(g);
       }
       catch (Throwable ne)
       {}
    }
    // backward compatibility
    public void setsize(int width, int height)
    { resize(width, height);
    }

    public Dimension preferredSize()
    {
      return new Dimension(width, height);
    }
    // newer name for preferred size:
    public Dimension getPreferredSize()
    {
     return preferredSize();
    }
    // ...minimum size:
    public Dimension getMinimumSize()
    { return minimumSize();
    }
}
