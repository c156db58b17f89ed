/*
 * Draws an image button on a Canvas, with a grayed copy for the disabled state, or a 2-pixel
 * separator when no icon name is given. A press darkens the background, a release posts an
 * ACTION_EVENT whose argument is the toggle state, and entering the button highlights its frame
 * and starts a ClickDelayTimer. Events with id TOOLTIP_EVENT_ID call toggleTooltip, which
 * alternately shows a tooltip window near the pointer and removes it. setToggleState also passes
 * the state on to a mapped component.
 */
package ach;

import ach.file.ImageLoader;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.image.FilteredImageSource;

public class IconButton extends Canvas
{
	/**
	 * The version is compared as a string: "1.0.2" sorts before "1.1", so only pre-1.1 runtimes
	 * take the ancestor-walking tooltip path.
	 */
	private boolean modernJava =
		System.getProperty("java.version").compareTo("1.1") >= 0;
 Image normalImage, disabledImage;
 static int trackerIdBase = 120;
 int buttonWidth  = 20;
 int buttonHeight = 20;
 int iconInset    = 3;
 boolean highlighted  = false;
 boolean buttonEnabled = true;
 boolean toggleMode = false;
 boolean toggleState = false;
 String  tooltipText = null;
 /**
  * One hidden frame owns the tooltip windows of every button.
  */
 static Frame tooltipOwner = new Frame("");
 Window  tooltipWindow;
 int     tooltipX, tooltipY;
 static final int TOOLTIP_EVENT_ID = 99996;
 ClickDelayTimer tooltipTimer = null;
 Component mappedComponent = null;
 
 public IconButton(String iconName)
 {
   setBackground(Color.lightGray);
   setIcon(iconName);
   resize(buttonWidth, buttonHeight);
 }

 public IconButton(String iconName, String tooltipText)
 {
   setBackground(Color.lightGray);
   setIcon(iconName);
     this.tooltipText = tooltipText;
   resize(buttonWidth, buttonHeight);
 }

 public void mapComponent(Component mappedComponent)
 {
   this.mappedComponent = mappedComponent;
 }

  // Wartet, bis ein Image ganz geladen ist, und kehrt
  // erst dann zurück.
 static void waitForImage(Image image, Component component)
 {
  // Blocks on a fresh MediaTracker, always under id 121; an interrupt ends the wait early, and the
  // image may then still be loading.
  int trackerId = trackerIdBase + 1;
  MediaTracker tracker = new MediaTracker(component);
  tracker.addImage(image, trackerId);
  try
  {
   tracker.waitForID(trackerId);
  }
  catch (InterruptedException e)
  {}
 }

 /**
  * The icon sets the button size: a 16 by 16 image with inset 3 gives 22 by 22, and the size hints
  * add 2 more. The normal image must be fully loaded before its width and height are read.
  */
 public void setIcon(String iconName)
 {
   if (iconName != null)
   {
    normalImage = ImageLoader.loadImage(iconName,getClass());
    waitForImage(normalImage, this);
    disabledImage = createImage
                       (new FilteredImageSource
                         (normalImage.getSource(),
                          new DisabledImageFilter()));
    waitForImage(disabledImage, this);
    buttonWidth  = normalImage.getWidth(this)+2*iconInset;
    buttonHeight = normalImage.getHeight(this)+2*iconInset;
   }
   // no icon: used as a separator
   else
   { buttonWidth  = 2;
      buttonHeight = 24;
   }
 }
 
 /**
  * Acts only on a change, and re-enabling restores the gray background of a button that is toggled
  * on. enable and disable route here, so isEnabled reports this flag.
  */
 public void setEnabled(boolean buttonEnabled)
 { if(this.buttonEnabled!=buttonEnabled)
   {
    this.buttonEnabled=buttonEnabled;
    if(this.buttonEnabled)
	{
	 super.enable();
	 if (toggleState)
	  setBackground(Color.gray);
	}
    else
	{
	 super.disable();
	 setBackground(Color.lightGray);
	}
	repaint();
   }
 }

 public void disable()
 { setEnabled(false);
 }

 public void enable()
 { setEnabled(true);
 }


    public boolean isEnabled()
	{return buttonEnabled;
    }

    public void setToggleMode(boolean toggleMode)
	{this.toggleMode=toggleMode;
    }

    public boolean getToggleMode()
	{return toggleMode;
    }

    /**
     * Gray marks the on state; the state is passed to mappedComponent through ClickDelayTimer,
     * ignoring any error.
     */
    public void setToggleState(boolean toggleState)
	{this.toggleState=toggleState;
     if (toggleState)
	 setBackground(Color.gray);
	 else
	 setBackground(Color.lightGray);
	if (mappedComponent != null)
	{
	 try
	 { ClickDelayTimer.setToggleSelected(mappedComponent, toggleState);
	 }
	 catch (Throwable e)
	 {}
	}
   }



    public boolean getToggleState()
	{return toggleState;
    }



    public void setToolTipText(String tooltipText)
	{this.tooltipText=tooltipText;
    }

    /**
     * With a window open, it removes the window and cancels its timer; otherwise it builds the
     * window and starts a timer with delay 80. Placement flips to stay on screen: on a 1024-wide
     * screen, a 100-wide tip at x 1000 moves to x 900. It sits 16 pixels below the pointer unless
     * that would overflow, and otherwise its height plus 4 above.
     */
    void toggleTooltip()
	{if(tooltipText==null)
	    return;

		if(tooltipWindow!=null)
		{tooltipWindow.dispose(); tooltipWindow = null;
		 if (tooltipTimer != null)
		 { tooltipTimer.cancel();
		   tooltipTimer = null;
		  }
		 return;
		}
		tooltipWindow=new Window(tooltipOwner);
		tooltipWindow.setBackground(new Color(192,192,255));
		Dimension screenSize=tooltipWindow.getToolkit().getScreenSize();
		Label label=new Label(" "+tooltipText);
		tooltipWindow.add("Center", label);
		tooltipWindow.pack();
		if(tooltipX + tooltipWindow.size().width > screenSize.width)
	    tooltipX -= tooltipWindow.size().width;
		if(tooltipY + tooltipWindow.size().height + 16 > screenSize.height)
	    tooltipY -=tooltipWindow.size().height+4;
		else tooltipY+=16;
		tooltipWindow.move(tooltipX,tooltipY);
		tooltipWindow.show();
		tooltipWindow.move(tooltipX,tooltipY);

		tooltipTimer = new ClickDelayTimer(this);
		tooltipTimer.setDaemon(true);
		tooltipTimer.setDelayAndStart(80);

    }

 public Dimension minimumSize()
 {return new Dimension(buttonWidth+2,buttonHeight+2);
 }


 public Dimension getMinimumSize()
 {
  return minimumSize();
 }

 public Dimension preferredSize()
 { return minimumSize();
 }
 public Dimension getPreferredSize()
 { return minimumSize();
 }

 /**
  * The icon is drawn first. A separator gets a dark and a white vertical line, and a highlighted
  * button gets a dark frame; when enabled, an offset white frame is added and two of its corner
  * pixels are repainted in the background color.
  */
 public void paint(Graphics graphics)
 {
  if(normalImage!=null)
   {
	if (buttonEnabled)
	 graphics.drawImage(normalImage,iconInset,iconInset,this);
	else
	 graphics.drawImage(disabledImage,iconInset,iconInset,this);
   }
    if(buttonWidth==2)
	{//Separator
       graphics.setColor(Color.darkGray);
       graphics.drawLine(0,0,0,buttonHeight-2);
       graphics.setColor(Color.white);
       graphics.drawLine(1,1,1,buttonHeight-1);
    }
    else if(highlighted)
	{
       graphics.setColor(Color.darkGray);
       graphics.drawRect(0,0,buttonWidth-2,buttonHeight-2);
	if (buttonEnabled)
	 {
	  graphics.setColor(Color.white);
          graphics.drawRect(1,1,buttonWidth-2,buttonHeight-2);
	  graphics.setColor(getBackground());
	  graphics.drawLine(buttonWidth-2,1,buttonWidth-2,1);
	  graphics.drawLine(1,buttonHeight-2,1,buttonHeight-2);
	 }
    }
 }


	@Override
	public boolean handleEvent(Event event)
	{switch(event.id)
	 {case Event.MOUSE_DOWN:
	if (buttonEnabled)
	 {
	  // Only an enabled button darkens and drops any pending or shown tooltip, but a press on a
	  // disabled button is still consumed.
	  setBackground(Color.gray);
		if (tooltipTimer != null)
		{ tooltipTimer.cancel();
		   if (tooltipWindow != null)
		   { tooltipWindow.dispose();
			tooltipWindow = null;
		   }
		tooltipTimer = null;
		}
	 }
      return true;

      case Event.MOUSE_UP:
		if (buttonEnabled)
		 {
		// In toggle mode the release flips the state and keeps the gray background when it turns
		// on; otherwise it restores light gray. The posted event carries the toggle state, which
		// stays false for a plain button unless setToggleState set it.
		if (toggleMode)
		 {toggleState = !toggleState;
		  if (!toggleState)
		   setBackground(Color.lightGray);
		 }
		else setBackground(Color.lightGray);
		postEvent(new Event(this, Event.ACTION_EVENT,new Boolean(toggleState)));
		highlighted=false;
		 }
        return true;

      case Event.MOUSE_ENTER:
		// highlighted is true from here until the pointer leaves or a release, and paint draws the
		// frame then.
		highlighted=true;
		if(tooltipText!=null)
		{if (!modernJava)
		{// old: based on 1.0.2:
         // Adds the offset of this button and of each ancestor into the event to reach screen
         // coordinates.
         for(Component component=this;component!=null;component=component.getParent())
		  event.translate(component.bounds().x, component.bounds().y);
		 tooltipX = event.x;
		   tooltipY = event.y;
		}
		else
		{
		tooltipX = event.x + getLocationOnScreen().x;
		tooltipY = event.y + getLocationOnScreen().y;
		}
		   if(tooltipTimer==null)
	         {
			tooltipTimer = new ClickDelayTimer(this);
			tooltipTimer.setDaemon(true);
			tooltipTimer.setDelayAndStart(20);
			}
		}
		repaint();
        return true;

	case Event.MOUSE_EXIT:
		   highlighted=false;
        repaint();
		if (tooltipTimer != null || tooltipWindow != null)
		{ tooltipTimer.cancel();
		 if (tooltipWindow != null)
		{ tooltipWindow.dispose();
		 tooltipWindow = null;
		}
		tooltipTimer = null;
      }
	 return true;
	
	 case TOOLTIP_EVENT_ID:
        toggleTooltip();
		return true;

	 default:
      return super.handleEvent(event);
      }
    }

}
