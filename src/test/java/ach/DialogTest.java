/*
 * Tests the viewer's dialog boxes by driving them as AWT 1.0 input does. Each test opens an image,
 * a page or a box, posts events or clicks buttons found by their labels, then waits with the
 * Viewer helpers for the expected window and checks its text and state. The helpers all, click,
 * labels and box search component trees and the open windows. The After hook calls closeBoxes, so
 * every OkBox still showing is cleaned up before the next test begins.
 */
package ach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ach.image.PrintImage;

import host.AppletHost;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;

public class DialogTest
{
  /** The components of class k inside c, depth first. */
  static <T> List<T> all(Container c, Class<T> k)
  {
    // Each child is added before its own descendants, and siblings keep getComponents order, so
    // get(0) in the tests is the first match in depth-first order; a matching container is also
    // searched.
    List<T> found = new ArrayList<T>();
    for(Component child : c.getComponents())
    {
      if(k.isInstance(child))
        found.add(k.cast(child));
      if(child instanceof Container)
        found.addAll(all((Container) child, k));
    }
    return found;
  }

  /** Clicks the button labelled label (blanks aside) as AWT delivers it. */
  static void click(Container c, String label)
  {
    // Every button whose trimmed label matches gets the event, not just the first one, so padded
    // labels such as " Yes " match "Yes".
    for(Button b : all(c, Button.class))
      if(b.getLabel().trim().equals(label.trim()))
        b.postEvent(new Event(b, Event.ACTION_EVENT, b.getLabel()));
  }

  static String labels(Container c)
  {
    // Each label's text is followed by a newline, so a box with the single label "X" yields "X\n",
    // as the registration test expects.
    String s = "";
    for(Label l : all(c, Label.class))
      s += l.getText() + "\n";
    return s;
  }

  /** A showing OkBox other than not. */
  static OkBox box(OkBox not) throws InterruptedException
  {
    // The lambda cannot assign a local, so the one-slot array carries the window out; with several
    // matches the last in getWindows order wins, and the result stays null if waitUntil gives up.
    OkBox[] found = new OkBox[1];
    Viewer.waitUntil(() -> {
      for(Window w : Window.getWindows())
        if(w instanceof OkBox && w != not && w.isShowing())
          found[0] = (OkBox) w;
      return found[0] != null;
    });
    return found[0];
  }

  @After
  public void after()
  {
    closeBoxes();
  }

  /** Leaves no box open (and so none busy) for the next test. */
  static void closeBoxes()
  {
    // Only showing boxes get cleanUp; hidden ones are left as they are.
    for(Window w : Window.getWindows())
      if(w instanceof OkBox && w.isShowing())
        ((OkBox) w).cleanUp();
  }

  @Test
  public void keyHelpOpensFromF1AndHelpButtonWithLanguageTextAndClosesOnOk() throws Exception
  {
    Viewer.tiff("help.tif", null, 72, 72, Viewer.picture(100, 100, BufferedImage.TYPE_BYTE_BINARY));
    TCImagePanel panel = Viewer.open("help.tif", "-NOGAUGE");
    // The expected text is the language's key help, then the separator line, then the powered-by
    // text, joined by CRLF.
    String help = panel.dc.getLngString(DemoLocal.s_keyHelpInfoText) + "\r\n" + Messages.separatorLine + "\r\n"
                  + Messages.poweredByText;
    // The F1 key on the panel and a mouse-up on the help button must open the same box; each round
    // closes it with OK, so the next round starts with no current box.
    for(Event e : new Event[] {new Event(panel, 0, Event.KEY_ACTION, 0, 0, Event.F1, 0),
                               new Event(panel.btnHelp, Event.MOUSE_UP, null)})
    {
      // The event is posted off the test thread, which stays free to wait for the box.
      Viewer.async(() -> ((Component) e.target).postEvent(e));
      OkBox box = box(null);
      assertEquals(help, all(box, TextArea.class).get(0).getText());
      click(box, "OK");
      assertFalse(box.isShowing());
      assertNull(OkBox.currentOkBox);
    }
    Viewer.close(panel);
  }

  @Test
  public void failedReportShowsErrorBoxThatViewerClicksRaiseAndOkCloses() throws Exception
  {
    Viewer.tiff("err.tif", null, 72, 72, Viewer.picture(100, 100, BufferedImage.TYPE_BYTE_BINARY));
    // The report page's server is not running.
    Files.write(new File(Viewer.dir, "dead.html").toPath(), ("<applet code=\"ach.TiffyApplet\" width=\"700\""
      + " height=\"500\"><param name=\"Filename\" value=\"err.tif\"><param name=\"Options\" value=\"-NOGAUGE\">"
      + "<param name=\"ASP\" value=\"http://127.0.0.1:1/report.asp?\"><param name=\"LNG\" value=\"english.lng\">"
      + "</applet>").getBytes());
    // The host frame holds the applet as its first component, and the applet holds the image
    // panel.
    Frame frame = AppletHost.open(new URL(Viewer.base(), "dead.html"));
    TCImagePanel panel = ((TiffyApplet) frame.getComponent(0)).imagePanel;
    Viewer.waitFor(panel);
    // Print sends the report to the dead server first, so both the error box and the print
    // settings dialog come up.
    Viewer.async(() -> panel.btnPrint.postEvent(new Event(panel.btnPrint, Event.MOUSE_UP, null)));
    OkBox box = box(null);
    // The box's labels serve as the failure message, showing what it said instead.
    assertTrue(labels(box), labels(box).contains("Unable to send Userdata to Server!"));
    PrintImage settings = Viewer.showing(PrintImage.class);
    click(settings, PrintDialogLocal.s_cancel);
    // Once the box's focus thread has raised it, a window over the whole screen hides it until a
    // click on the viewer raises it again.
    assertTrue(Viewer.waitUntil(() -> !Thread.getAllStackTraces().keySet().stream()
                                           .anyMatch(FocusDelayThread.class::isInstance)));
    // Excluded from modality, the cover can show while the box is up; the magenta fill lets a
    // screen capture tell whether anything lies over it.
    Frame cover = new Frame();
    cover.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    cover.setUndecorated(true);
    cover.setBackground(Color.magenta);
    cover.setBounds(new Rectangle(cover.getToolkit().getScreenSize()));
    cover.show();
    Robot robot = new Robot();
    // covered is true only while every captured pixel of the cover is magenta, so any window drawn
    // above it makes it false.
    BooleanSupplier covered = () -> IntStream.of(robot.createScreenCapture(cover.getBounds()).getRGB(0, 0,
      cover.getWidth(), cover.getHeight(), null, 0, cover.getWidth())).allMatch(c -> c == Color.magenta.getRGB());
    assertTrue(Viewer.waitUntil(covered));
    Component canvas = all(panel, ImgCanvas.class).get(0);
    // A 1.0 mouse press on the viewer's canvas must bring the box back above the cover.
    canvas.postEvent(new Event(canvas, 0, Event.MOUSE_DOWN, 10, 10, 0, 0));
    assertTrue(Viewer.waitUntil(() -> !covered.getAsBoolean()));
    cover.dispose();
    click(box, "OK");
    assertFalse(box.isShowing());
    frame.dispose();
  }

  @Test
  public void gaugeTakesTheWorkersValuesAfterItsCancelClosedIt() throws Exception
  {
    // Gauge.visible is static; it is set only while this gauge is built and then restored.
    boolean visible = Gauge.visible; // -NOGAUGE of an earlier page
    Gauge.visible = true;
    Gauge gauge = new Gauge("Download", "sample.tif");
    Gauge.visible = visible;
    assertTrue(Viewer.waitUntil(gauge::isShowing));
    // After Cancel has disposed of the gauge, setValue must still take the worker's value, here 60
    // after 30.
    gauge.setValue(30);
    click(gauge, DemoLocal.s_cancel);
    assertTrue(gauge.cancelled);
    assertFalse(gauge.isDisplayable());
    gauge.setValue(60);
    assertEquals(60, gauge.getValue());
  }

  @Test
  public void yesNoBoxAnswersYesNoOrCancelWhenClosedOtherwise() throws Exception
  {
    Frame owner = new Frame();
    // Each row pairs the label to click with the expected answer; null means closing the window
    // instead, which must answer CANCEL.
    Object[][] cases = {{Messages.yesLabel, YesNoBox.YES}, {Messages.noLabel, YesNoBox.NO}, {null, YesNoBox.CANCEL}};
    for(Object[] c : cases)
    {
      YesNoBox yn = new YesNoBox(owner, "Annotations", "Save?");
      // show runs off the test thread so the test can click the box while it is up.
      Viewer.async(yn::show);
      assertTrue(Viewer.waitUntil(yn::isShowing));
      if(c[0] != null)
        click(yn, (String) c[0]);
      else
        yn.dispatchEvent(new WindowEvent(yn, WindowEvent.WINDOW_CLOSING));
      assertFalse(yn.isDisplayable());
      assertEquals(c[1], yn.getAnswer());
    }
    owner.dispose();
  }

  @Test
  public void registrationBoxRefusesTypedSerialAndStoresNothing() throws Exception
  {
    // The raw Hashtable is the box's settings store; after the serial is refused it must still be
    // empty, while the callback sets closed.
    Hashtable settings = new Hashtable();
    boolean[] closed = {false};
    Frame owner = new Frame();
    OkBox reg = new OkBox(owner, Messages.testSoftwareInfoTitle, "Viewer", "1.0", null, settings,
                          () -> closed[0] = true);
    Viewer.async(reg::show);
    assertTrue(Viewer.waitUntil(reg::isShowing));
    click(reg, Messages.registerLabel + "...");
    List<TextField> fields = all(reg, TextField.class); // licensee, serial number, organization
    fields.get(0).setText("Jane Doe");
    fields.get(1).setText("12345678");
    fields.get(2).setText("ACME");
    // OK is clicked asynchronously because the invalid-serial message opens while that click is
    // handled; box(reg) finds the message rather than reg.
    Viewer.async(() -> click(reg, "OK"));
    OkBox msg = box(reg);
    assertEquals(Messages.serialNumberLabel + " " + Messages.invalidLabel + "\n", labels(msg));
    click(msg, "OK");
    assertFalse(msg.isShowing());
    assertTrue(reg.isShowing());
    click(reg, Messages.cancelLabel);
    assertFalse(reg.isShowing());
    assertTrue(closed[0]);
    assertTrue(settings.isEmpty());
    owner.dispose();
  }
}
