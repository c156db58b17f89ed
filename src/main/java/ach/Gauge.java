/*
 * Shows a progress window with a message label on top, a GaugeCanvas bar in the middle and,
 * optionally, a Cancel button at the bottom; the constructor sizes and centers it. Callers report
 * progress through setValue, which forwards to the canvas, and poll cancelled, which the button or
 * Escape sets before disposing the frame. The static visible flag decides whether gauges are shown
 * and raised at all. Disposing re-shows OkBox's current box when one is set.
 */
package ach;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.util.Date;

public class Gauge extends Frame implements Runnable
{	
	 public boolean cancelled = false;
	 public static boolean visible = true;	 
	 /**
	  * The label is taken from DemoLocal.s_cancel at the moment each Gauge is created.
	  */
	 private Button cancelBtn = new Button(DemoLocal.s_cancel);
	 private boolean wasPainted = false, updated = false;
	
	 private long startTime;
	 private GaugeCanvas canvas = null;

	 /**
	  * Requests a repaint until paint has run once, and records the time of the first call in
	  * startTime.
	  */
	 public void setValue(int value)
	 {
	   if(!wasPainted)
	     repaint();
	   canvas.setValue(value);
	   if (!updated)
	   {
	      startTime = new Date().getTime();
	      updated = true;
	   }
	 }
	 public int getValue()
	 { return canvas.getValue();
	 }

	 Panel topPanel = new Panel();
	 Panel bottomPanel = new Panel();
	 /**
	  * min and max go to the canvas as the value range; the two-argument constructor uses 0 to 100
	  * with a Cancel button.
	  */
	 public Gauge(String title, String msg, int min, int max, boolean canCancel)
	 {
	  super(title);
	   setLayout(new BorderLayout());	  
	   topPanel.add(new Label(msg));
	   topPanel.setBackground(Color.lightGray);
	   add("North", topPanel);
	   canvas = new GaugeCanvas(min, max);	
	   canvas.setBackground(Color.lightGray);
	   add("Center", canvas);
	   if (canCancel)
	   {
	    bottomPanel.add(cancelBtn);
	    bottomPanel.setBackground(Color.lightGray);
	    add("South", bottomPanel);
	   }

	   // repaint the panel with light gray:
	   setBackground(Color.lightGray);

	   validate();
	   // in Java < 1.1, show and hide the frame once before packing
	   if (System.getProperty("java.version").compareTo("1.1") < 0 &&
	      visible)
	   {
	    show();
	      resize(60, 50);
	    hide();
	   }
	   pack();

	   // and with a sensible size...
	   int gcWidth  = topPanel.size().width;
	   // The bar is at least 200 pixels wide and 30 high, and the frame adds its insets and both
	   // panels to that. A 150-wide label with 4-pixel side insets gives a 208-wide frame, and the
	   // height never drops below 60.
	   if (gcWidth < 200)
	    gcWidth = 200;  // for a nice horizontal progress bar
	   int gcHeight = 30;    // for a nice horizontal progress bar
	   int width    = insets().left+insets().right+gcWidth;
	   int height   = insets().top +insets().bottom+gcHeight + 
			    topPanel.size().height + bottomPanel.size().height;
	   if (height < gcHeight + 30)
	    height = gcHeight + 30;
	   resize(width, height);
	   canvas.resize(gcWidth, gcHeight);
	   // ...and centered to the screen
		   Dimension scrSize = getToolkit().getScreenSize();
	   // Centering happens only on screens of at least 640 by 480.
	   if (scrSize.width >= 640 && scrSize.height >= 480)
	   move((scrSize.width - size().width) / 2, (scrSize.height - size().height) / 2);
	   validate();
	   if (visible)
	   {
	    show();
	    requestFocus();
	   }
	 }

	 public Gauge(String title, String msg)
	 {
	     this(title, msg, 0, 100, true);
	 }
	
	 /**
	  * Clears and redraws the bar through the canvas's own graphics, then marks the frame painted
	  * so setValue stops requesting repaints; any error is swallowed.
	  */
	 public void paint(Graphics g)
	  {
	   try
	   {
	    if (canvas != null)
	    {
	     Rectangle r = canvas.bounds();
	     Graphics gcg = canvas.getGraphics();
	     gcg.clearRect(0, 0, r.width, r.height);
	     canvas.paint(gcg);
	     gcg.dispose();
	    }
	    wasPainted = true;
	   }
	   catch (Throwable e)
	   {}
	   super.paint(g);
	  }

	  public void dispose()
	  { super.dispose();
	   if (OkBox.currentOkBox != null)
	    OkBox.showCurrentOkBox();
	  }


	 public void run()
	  {}

	  /**
	   * Expose events for the frame itself are consumed without further work.
	   */
	  public boolean handleEvent(Event evt)
	  {
	   if (evt.id == Event.WINDOW_EXPOSE &&
	       evt.target instanceof Gauge)
	    return true;
	   if (evt.id == Event.ACTION_EVENT)
	   {
	    if (evt.target == cancelBtn)
	    { cancelled = true;
	     dispose();
	     return true;
	    }
	    return super.handleEvent(evt);
	   }
	   // Escape acts like the Cancel button.
	   if (evt.id == Event.KEY_PRESS && evt.key == Event.ESCAPE)
	   { cancelled = true;
	    dispose();
	    return true;
	   }
	   return super.handleEvent(evt);
	  }
	}
