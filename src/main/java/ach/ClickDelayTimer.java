package ach;

import java.awt.Component;
import java.awt.Event;

import javax.swing.JToggleButton;

class ClickDelayTimer extends Thread
{
  private IconButton button = null;
  /**
   * Counted in 50 ms ticks: 20 is about one second.
   */
  private volatile int remaining = 20;
  private volatile boolean running = false;

  public ClickDelayTimer(IconButton button)
  {
    this.button = button;
  }

  public void setDelayAndStart(int delay)
  {
    // While the thread is running, this only restarts the countdown; once it has ended, a new
    // thread counts again.
    remaining = delay;

    if(!running)
    {
      running = true;
      if(getState() == State.NEW)
        super.start();
      else
        new Thread(this).start();
    }
  }

  public void run()
  {
    while(remaining > 0)
    {
      try
      {
        Thread.currentThread().sleep(50);
      }
      catch(InterruptedException e){}

      remaining--;
    };

    running = false;

    //Generate the event.
    if( remaining == 0 && button != null )
    {
      button.postEvent( new Event( button, IconButton.TOOLTIP_EVENT_ID, null ));
    }
  }

  public void cancel()
  {
    // Any negative value ends the loop at once and suppresses the event.
    remaining = -1;
  }

  // set the toggle selected if using swing or just assume it was set for AWT
  static void setToggleSelected( Component button, boolean selected )
  {
    try
    {
      if (button instanceof JToggleButton)
        ((JToggleButton)button).setSelected (selected );
    }
    catch (Throwable t)
    {
      // the current java vm must support java 2
    }
  }

}
