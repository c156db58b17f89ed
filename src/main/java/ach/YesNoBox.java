package ach;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/**
 * A modal dialog box with two buttons "Yes" and "No".
 */
public class YesNoBox extends BaseDialog
{
  public static final int CANCEL = 0;
  public static final int YES = CANCEL +1;
  public static final int NO = YES +1;

  /**
   * Stays CANCEL when the dialog closes without either button being pressed.
   */
  int answer = CANCEL;

  private Button yesButton = new Button( " " + Messages.yesLabel + " ");
  private Button noButton  = new Button( " " + Messages.noLabel + " ");

  private Frame owner = null;

  /**
    * Constructor for the YesNoBox  class.
    * A modal dialog box with two buttons 'Yes' and 'No'.
    * The default value is CANCEL .
    *
    * @param owner The parent frame to the dialog box.
    * @param title The title of the dialog box.
    * @param msg The message in the box.
    *
    */
  public YesNoBox(Frame owner, String title, String msg)
  {
    super(owner, title, true);
    String row;
    int breakpoint;

    this.owner = owner;

    row = msg;

    do
    {
      // Only the last CRLF splits: "a\r\nb\r\nc" gives "a\r\nb" in one North label and "c" in
      // Center. A CRLF at index 0 is not split.
      breakpoint = row.lastIndexOf("\r\n");

      Container cntr = new Panel();
      if (breakpoint > 0)
      {
        Label label = new Label(row.substring(0, breakpoint), Label.CENTER);
        cntr.add(label);
        row = row.substring(breakpoint + 2);
        add("North", cntr);
      }
      else
      {
        Label l = new Label(row, Label.CENTER);

        cntr.add(l);
        add("Center", cntr);
      }
    }
    while (breakpoint > 0);

    Container cntr = new Panel();
    cntr.add(yesButton);
    cntr.add(noButton);
    add("South", cntr);

    resize(320, 130);
    hide();

    resize(320, 120 +
      insets().top +
      insets().bottom);
    pack();
    Dimension ss = getToolkit().getScreenSize();
    // Centered only on screens of at least 640x480; smaller screens keep the default position.
    if (ss.width >= 640 && ss.height >= 480)
    {
      move((ss.width - bounds().width) / 2,
          (ss.height - bounds().height) / 2);
    }
    setResizable(false);
  }

  /**
   * Handles button events in the dialog.
   */
  public boolean handleEvent(Event evt)
  {
    // Both buttons record the answer and close this dialog, along with its owner when that is a
    // WaitFrame. Returning false passes other events on.
    if (evt.id == Event.ACTION_EVENT)
    {
      if (evt.target == yesButton)
      {
        answer = YES;
        dispose();
        //If the Owner is the WaitFrame, dispose it too.
        if(owner instanceof WaitFrame)
          ((WaitFrame) owner).dispose();
        return true;
      }
      else if (evt.target == noButton)
      {
        answer = NO;
        dispose();
        //If the Owner is the WaitFrame, dispose it too.
        if(owner instanceof WaitFrame)
          ((WaitFrame) owner).dispose();
        return true;
      }
      else
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns the answer status after the close of the dialog
   *
   * @return The answer status of the dialog.
   */
  public int getAnswer()
  {
    return answer;
  }

}
