package ach;

import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;

/**
 * Dialog that closes when its window is closed and the subclass's handleEvent leaves that event
 * unhandled.
 */
public class BaseDialog extends Dialog
{
  public BaseDialog(Frame owner, String title, boolean modal)
  {
    super(owner, title, modal);
  }

  public boolean postEvent(Event evt)
  {
    if(super.postEvent(evt))
      return true;
    if(evt.id == Event.WINDOW_DESTROY && evt.target == this)
    {
      dispose();
      return true;
    }
    return false;
  }
}
