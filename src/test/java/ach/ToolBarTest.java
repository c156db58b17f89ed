/*
 * Checks JTiffyToolBar as the example program builds it. example starts that program on a served
 * TIFF, finds its frame by title, and stores the toolbar and the panel in the fields that the
 * other helpers read. Toolbar buttons are clicked through the event queue, then the test polls for
 * a visible effect. black samples the panel's image to tell where the black quadrant went after
 * turns and mirrors, and reports counts entries in the report log. The static block sets the
 * file-dialog property before any test of the class runs.
 */
package ach;

import static org.junit.Assert.*;

import ach.image.PrintImage;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

public class ToolBarTest
{
  static
  {
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
  }

  /**
   * Set by example and read by black and the assertions; a test must call example first.
   */
  TCImagePanel panel;
  JTiffyToolBar bar;

  /** Starts JTiffyToolBarExample on the served image and takes its panel and toolbar. */
  Frame example(String name) throws Exception
  {
    Gauge.visible = false;
    String url = new URL(Viewer.base(), name).toString();
    JTiffyToolBarExample.main(new String[] {url});
    // The example titles its frame with the image URL; get throws when no such frame exists.
    Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals(url)).findAny().get();
    // Depends on the example adding the toolbar first and the panel second.
    bar = (JTiffyToolBar) frame.getComponent(0);
    panel = (TCImagePanel) frame.getComponent(1);
    Viewer.waitFor(panel);
    // waitFor also returns on timeout or failure, so the painted state is checked here.
    assertTrue(panel.frameUpdated);
    return frame;
  }

  /** Clicks the toolbar button on the event thread and waits for its effect. */
  static void click(AbstractButton b, BooleanSupplier effect) throws InterruptedException
  {
    // Queued without waiting so the test thread is free to poll the effect; the action command
    // names the button in a failure message.
    EventQueue.invokeLater(b::doClick);
    assertTrue(b.getActionCommand(), Viewer.waitUntil(effect));
  }

  /** Types text into the toolbar field and presses Enter. */
  static void type(JTextField f, String text)
  {
    // Text and action in one runnable, so the action sees the new text.
    EventQueue.invokeLater(() -> {
      f.setText(text);
      f.postActionEvent();
    });
  }

  /**
   * Counts occurrences by splitting with limit -1, which keeps trailing empty parts: "aXbX" split
   * on X gives three parts, so 2; s is read as a regex, and the strings passed have no special
   * characters; -1 when the log cannot be read.
   */
  static int reports(String s)
  {
    try
    {
      return Viewer.reports().split(s, -1).length - 1;
    }
    catch(IOException e)
    {
      return -1;
    }
  }

  /** The quadrant (0 top left, 1 top right, 2 bottom left, 3 bottom right) first found black. */
  int black()
  {
    try
    {
      // q%2 picks the column and q/2 the row, sampling at quarter points: on 320x320, q=3 gives x
      // = 320*3/4 = 240 and y = 240.
      for(int q = 0; q < 4; q++)
      {
        int[] px = new int[1];
        new PixelGrabber(panel.imgSrc, panel.imgSrc.width * (1 + q % 2 * 2) / 4,
                         panel.imgSrc.height * (1 + q / 2 * 2) / 4, 1, 1, px, 0, 1).grabPixels();
        // Only the RGB bits are compared, so alpha does not matter.
        if((px[0] & 0xffffff) == 0)
          return q;
      }
    }
    catch(InterruptedException e)
    {
    }
    // -1 when none of the four points is black or the grab is interrupted.
    return -1;
  }

  @Test
  public void toolbarHasLanguageTooltipsAndMessagesShowTexts() throws Exception
  {
    Viewer.tiff("fax.tif", "CCITT T.6", 200, 200, Viewer.picture(320, 160, BufferedImage.TYPE_BYTE_BINARY));
    Frame frame = example("fax.tif");
    try
    {
      assertTrue(bar.isAncestorOf(bar.helpBtn));
      assertEquals("Rotate 90 degrees counter-clockwise", bar.turnLeftBtn.getToolTipText());
      assertEquals("Rotate 90 degrees clockwise", bar.turnRghtBtn.getToolTipText());
      // Queued so the message box that this click opens cannot block the test thread; showing
      // waits up to ten seconds and yields null otherwise.
      EventQueue.invokeLater(bar.antialiasBtn::doClick);
      OkBox box = Viewer.showing(OkBox.class);
      String text = ((Label) ((Container) box.getComponent(0)).getComponent(0)).getText();
      // Closed before the assertion so a failure does not leave the box open.
      box.cleanUp();
      assertTrue(text, text.startsWith("Smooth scaling is activated by default"));
    }
    finally
    {
      frame.dispose();
    }
  }

  @Test
  public void toolbarButtonsFieldsAndScrollbarDriveThePanel() throws Exception
  {
    BufferedImage pic = Viewer.picture(320, 320, BufferedImage.TYPE_INT_RGB);
    File tif = Viewer.tiff("bar.tif", null, 96, 96, pic, pic);
    Frame frame = example("bar.tif");
    try
    {
      click(bar.zoomInBtn, () -> "200%".equals(bar.tfZoom.getText()));
      click(bar.zoomOutBtn, () -> "100%".equals(bar.tfZoom.getText()));
      // At 500% the 320-pixel-wide page is 1600 pixels wide, wider than the view, so the
      // horizontal bar is enabled.
      type(bar.tfZoom, "500%");
      assertTrue(Viewer.waitUntil(panel.sScrPane::isSbHenabled));
      // Moved as by the user, the toolbar's bar scrolls the view and stays where it was put
      JTScrollBar sb = (JTScrollBar) panel.sScrPane.sbHoriz;
      ImgCanvas canvas = AnnotationTest.canvas(panel);
      Image[] shown = new Image[1];
      // The shown image is read and the bar moved in one event-thread step, so a later change of
      // canvas.img can only come from this move.
      EventQueue.invokeAndWait(() -> {
        shown[0] = canvas.img;
        sb.setValue(250);
      });
      assertTrue(Viewer.waitUntil(() -> canvas.img != shown[0]));
      // Bar value 250 at 500% is image x 250 / 5 = 50.
      assertEquals(50, panel.getRealCoordinates(new Rectangle()).x);
      click(bar.zoom1to1Btn, () -> "100%".equals(bar.tfZoom.getText()));
      // The fitted zoom depends on the window size, so it is only required to differ; horiz keeps
      // it for the next step.
      click(bar.horizScaleBtn, () -> !"100%".equals(bar.tfZoom.getText()));
      String horiz = bar.tfZoom.getText();
      click(bar.winScaleBtn, () -> !horiz.equals(bar.tfZoom.getText()));
      type(bar.tfPageNum, "2");
      // showPanel takes the wait cursor off once the page-2 load has finished
      assertTrue(Viewer.waitUntil(() -> panel.imgSrc.page == 2 && panel.getCanvasCursor() != Frame.WAIT_CURSOR));
      click(bar.pgBackBtn, () -> "1".equals(bar.tfPageNum.getText()) && panel.imgSrc.page == 1);
      click(bar.pgFwdBtn, () -> "2".equals(bar.tfPageNum.getText()) && panel.imgSrc.page == 2);
      // A second click on the same button must remove the thumbnails again, leaving one component.
      click(bar.thumbnailBtn, () -> Arrays.stream(panel.getComponents()).anyMatch(c -> c instanceof CatalogPanel));
      click(bar.thumbnailBtn, () -> panel.getComponentCount() == 1);
      // The black quadrant starts top left (0); counter-clockwise moves it to bottom left (2),
      // clockwise back to 0, 180 to bottom right (3), mirror to 2, flip to 0, and invert turns it
      // white, leaving top right (1) as the first black.
      click(bar.turnLeftBtn, () -> black() == 2);
      click(bar.turnRghtBtn, () -> black() == 0);
      click(bar.turn180Btn, () -> black() == 3);
      click(bar.mirrorBtn, () -> black() == 2);
      click(bar.flipBtn, () -> black() == 0);
      click(bar.invertBtn, () -> black() == 1);
      click(bar.antialiasBtn, panel.btnScaleSmooth::getToggleState);
      // Annotations switched on for an image that has none leave the panel working
      EventQueue.invokeAndWait(bar.annotationBtn::doClick);
      String zoom = bar.tfZoom.getText();
      click(bar.zoomInBtn, () -> !zoom.equals(bar.tfZoom.getText()));
      EventQueue.invokeLater(bar.navigationBtn::doClick);
      Viewer.showing(NavDialog.class).dispose();
      EventQueue.invokeLater(bar.helpBtn::doClick);
      Viewer.showing(OkBox.class).cleanUp();
      for(AbstractButton print : new AbstractButton[] {bar.printBtn, bar.printViewBtn})
      {
        // Counted before each click, so each print button must add its own log entry.
        int before = reports("MsgId=msg1&LogType=2");
        EventQueue.invokeLater(print::doClick);
        Viewer.showing(PrintImage.class).dispose();
        assertTrue(Viewer.waitUntil(() -> reports("MsgId=msg1&LogType=2") > before));
      }
      // Queued because the click opens a file dialog; choose answers it with the proposed name,
      // the folder and the new name.
      EventQueue.invokeLater(bar.saveBtn::doClick);
      File out = Files.createTempDirectory("bar").toFile();
      AnnotationTest.choose("bar.tif", out, "copy.tif");
      File copy = new File(out, "copy.tif");
      // Waits for the full length because the copy may still be written after the dialog closes.
      assertTrue(Viewer.waitUntil(() -> copy.length() == tif.length()));
      assertArrayEquals(Files.readAllBytes(tif.toPath()), Files.readAllBytes(copy.toPath()));
    }
    finally
    {
      frame.dispose();
    }
  }
}
