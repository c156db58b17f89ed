package ach;

/**
 * Gives an OkBox the focus once it is on the screen; show() starts it before the modal show blocks.
 */
class FocusDelayThread extends Thread
{
  private OkBox box;

  FocusDelayThread(OkBox box)
  {
    this.box = box;
    setDaemon(true);
  }

  public void run()
  {
    // Waits at most five seconds for the box to show.
    for(int i = 0; i < 50 && !box.isShowing(); i++)
    {
      try { Thread.sleep(100); } catch(InterruptedException e) { return; }
    }
    if(box.isShowing())
    {
      box.toFront();
      box.requestFocus();
    }
  }
}
