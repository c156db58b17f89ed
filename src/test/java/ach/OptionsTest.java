/*
 * Checks that start options, slide lists and the settings file change what the viewer shows. Tests
 * write TIFFs with Viewer.tiff, open them with an option string, wait for the page field and image
 * to settle, then compare pixels, zoom, page counts, button states and static flags. The settings
 * test saves the user's properties file, feeds the viewer a missing, a corrupt and a folder-shaped
 * file, then a valid one, and restores the original in finally.
 */
package ach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ach.file.ParamUtil;
import ach.image.ImageInfo;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

public class OptionsTest
{
  static BufferedImage pic(int w, int h)
  {
    return Viewer.picture(w, h, BufferedImage.TYPE_INT_RGB);
  }

  static int pixel(TCImagePanel panel, int x, int y) throws InterruptedException
  {
    // With a 1x1 area and scan size 1, PixelGrabber fills the one-slot array with the ARGB of the
    // shown image at x,y; grabPixels blocks until it is done.
    int[] p = new int[1];
    new PixelGrabber(panel.imgSrc, x, y, 1, 1, p, 0, 1).grabPixels();
    return p[0];
  }

  @Test
  public void optionsTakeEffect() throws Exception
  {
    Viewer.tiff("opt.tif", null, 96, 96, pic(1200, 800), pic(1200, 800), pic(900, 600));
    TCImagePanel panel = Viewer.open("opt.tif", "-NOGAUGE -fw -I -R1 -PAGE3 -save -NOPRINT -NOANNOTATIONS");
    try
    {
      // the page field follows once the page is loaded, inverted and turned
      assertTrue(Viewer.waitUntil(() -> panel.tfPageNum.getText().equals("3")));
      assertEquals(3, panel.imgInfo.page);
      // page 3 turned right: the black top-left quadrant is now top-right, and inverted
      assertEquals(600, panel.imgSrc.width);
      assertEquals(0xff000000, pixel(panel, 0, 0));
      assertEquals(0xffffffff, pixel(panel, 599, 0));
      // fit in window: 900 rows into the 500 pixel high applet
      assertTrue(Viewer.waitUntil(() -> Math.abs(panel.getZoomFactor(0) - 0.5) < 0.1));
      assertTrue(panel.btnSave.isEnabled());
      assertFalse(panel.btnPrint.isEnabled());
      assertFalse(panel.btnPrintView.isEnabled());
      assertFalse(ImageInfo.annotationsAllowed);
    }
    finally
    {
      // -NOANNOTATIONS clears the static annotationsAllowed, so it is set back here or later tests
      // could not annotate.
      ImageInfo.annotationsAllowed = true;
      Viewer.close(panel);
    }
  }

  static void shows(TCImagePanel panel, int width, String page, int numPages) throws InterruptedException
  {
    // The wait's result is ignored; the assertion then compares one string, so a failure shows
    // page, count and width together, e.g. "2 / 3 110".
    Viewer.waitUntil(() -> panel.imgSrc != null && panel.imgSrc.width == width
                           && panel.tfPageNum.getText().equals(page)
                           && panel.lNumPages.getText().equals(" / " + numPages));
    assertEquals(page + " / " + numPages + " " + width,
                 panel.tfPageNum.getText() + panel.lNumPages.getText() + " " + panel.imgSrc.width);
  }

  static void click(IconButton b)
  {
    b.postEvent(new Event(b, Event.MOUSE_UP, null));
  }

  /** Types the page into the page field and presses Enter. */
  static void type(TCImagePanel panel, String page)
  {
    // setText alone changes nothing; the ACTION_EVENT stands for pressing Enter.
    panel.tfPageNum.setText(page);
    panel.tfPageNum.postEvent(new Event(panel.tfPageNum, Event.ACTION_EVENT, page));
  }

  @Test
  public void slideListPagesThroughFiles() throws Exception
  {
    Viewer.tiff("sa.tif", null, 96, 96, pic(100, 50));
    Viewer.tiff("sb.tif", null, 96, 96, pic(110, 50));
    Viewer.tiff("sc.tif", null, 96, 96, pic(120, 50), pic(130, 50));
    // Three slides: sa.tif, sb.tif and page 2 of sc.tif, so the count reads 3.
    TCImagePanel panel = Viewer.open("sa.tif;sb.tif;sc.tif[2]", "-NOGAUGE");
    try
    {
      shows(panel, 100, "1", 3);
      // without options: no Save, but printing
      assertFalse(panel.btnSave.isEnabled());
      assertTrue(panel.btnPrint.isEnabled());
      click(panel.btnNextPage);
      shows(panel, 110, "2", 3);
      click(panel.btnNextPage);
      shows(panel, 130, "3", 3);
      // Slide 3 is page 2 of sc.tif, which imgInfo.page reports.
      assertEquals(2, panel.imgInfo.page);
      // back from sc.tif[2] is sb.tif
      click(panel.btnPrevPage);
      shows(panel, 110, "2", 3);
      click(panel.btnPrevPage);
      shows(panel, 100, "1", 3);
      type(panel, "3");
      shows(panel, 130, "3", 3);
      Viewer.close(panel);
      // Typed pages before and after a multi-page slide
      panel = Viewer.open("sa.tif;sc.tif;sc.tif[2]", "-NOGAUGE");
      click(panel.btnNextPage);
      shows(panel, 120, "2", 4);
      type(panel, "1");
      shows(panel, 100, "1", 3);
      click(panel.btnNextPage);
      shows(panel, 120, "2", 4);
      type(panel, "4");
      shows(panel, 130, "3", 3);
    }
    finally
    {
      Viewer.close(panel);
    }
  }

  @Test
  public void settingsKeptByCleanUpForTheNextStart() throws Exception
  {
    File props = new File(System.getProperty("user.home"), ".tiffy.properties");
    // The user's own file is kept in memory and written back in finally.
    byte[] kept = props.isFile() ? Files.readAllBytes(props.toPath()) : null;
    Viewer.tiff("set.tif", null, 96, 96, pic(60, 40));
    try
    {
      // missing, corrupt, and a folder in its place (neither read nor written): defaults, no error
      props.delete();
      // Round 0 has no file, round 1 a corrupt one, round 2 a folder in its place (made only if
      // the delete succeeded); each must give the default 500 and no message box after cleanUp.
      for(int i = 0; i < 3; i++)
      {
        if(i == 1)
          Files.write(props.toPath(), "no settings".getBytes());
        if(i == 2 && props.delete())
          props.mkdir();
        TCImagePanel panel = Viewer.open("set.tif", "-NOGAUGE");
        assertEquals(500, panel.getIntProp("LEFTMARGIN", 500));
        panel.cleanUp();
        assertNull(OkBox.currentOkBox);
        Viewer.close(panel);
      }
      props.delete();

      // an earlier run's settings are read at the start and stored again by cleanUp
      Hashtable<String, Object> earlier = new Hashtable<>();
      earlier.put("LEFTMARGIN", 777);
      earlier.put("ANNOTATIONS", "shapes of a page");
      // These settings, saved as an earlier run would, must be read when the next viewer opens.
      ParamUtil.saveProps(earlier, null);
      TCImagePanel panel = Viewer.open("set.tif", "-NOGAUGE");
      assertEquals(777, panel.getIntProp("LEFTMARGIN", 500));
      // The file is deleted before cleanUp, so the 777 read at the next open proves cleanUp wrote
      // it again.
      props.delete();
      panel.cleanUp();
      Viewer.close(panel);
      panel = Viewer.open("set.tif", "-NOGAUGE");
      assertEquals(777, panel.getIntProp("LEFTMARGIN", 500));
      Viewer.close(panel);
      // The ANNOTATIONS entry is not carried into the stored settings.
      assertFalse(ParamUtil.loadProps(null).containsKey("ANNOTATIONS"));
    }
    finally
    {
      props.delete();
      if(kept != null)
        Files.write(props.toPath(), kept);
    }
  }
}
