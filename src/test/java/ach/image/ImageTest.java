/*
 * Runs ImageInfo synchronously on files written by the Viewer helpers or ImageIO, and checks the
 * decoded result held in memory. load registers this test as observer and runs the info. It then
 * takes the producer or error that imageProducerUpdate stored in the two fields, and wraps the
 * producer in an EMemImageSource it waits on. corners samples the pixels of that source. Loads
 * never clear the fields themselves; only the callback overwrites them.
 */
package ach.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ach.Viewer;

import org.junit.Test;

/** Decoding as ImagePanel.loadImage runs it: ImageInfo.createImageProducer, synchronous mode. */
public class ImageTest implements ImgProdObserver
{
  ImageProducer producer;
  String error;

  /**
   * load reads both fields right after info.run returns, so in synchronous mode this call has to
   * arrive during run.
   */
  public void imageProducerUpdate(ImageProducer p, String errorMsg, ImageInfo info)
  {
    producer = p;
    error = errorMsg;
  }

  /** Loads the page of the file as ImagePanel does; the pixels in memory as ImagePanel copies them. */
  EMemImageSource load(File f, int page) throws Exception
  {
    return load(new ImageInfo(), f, page);
  }

  EMemImageSource load(ImageInfo info, File f, int page) throws Exception
  {
    info.imgName = f.getName();
    info.imgURL = f.toURI().toURL();
    info.page = page;
    info.setAsynchronousTools(Toolkit.getDefaultToolkit(), this, false);
    boolean visible = ach.Gauge.visible;
    ach.Gauge.visible = false; // no progress window
    info.run();
    ach.Gauge.visible = visible;
    // An error from the callback makes load return null, which missingOrBrokenFileReportsError
    // expects for a missing file.
    if (error != null)
      return null;
    // A producer that already is an EMemImageSource is used directly; any other one is first
    // copied into memory.
    EMemImageSource s = producer instanceof EMemImageSource ? (EMemImageSource) producer
                        : new EMemImageSource(producer, false);
    // Polls every 20 ms for at most 10 s until the copy is complete or holds an error; on timeout
    // the incomplete source is still returned.
    long end = System.currentTimeMillis() + 10000;
    while (!s.isComplete() && s.errorMsg == null && System.currentTimeMillis() < end)
      Thread.sleep(20);
    // The memory copy must report the same page count as ImageInfo found.
    assertEquals(s.numPages, info.numPages);
    return s;
  }

  /** Black ('X'), white ('.') or other ('?') at the top-left, top-right, bottom-left and bottom-right corners. */
  public static String corners(ImageProducer p, int w, int h) throws InterruptedException
  {
    int[] px = new int[w * h];
    assertTrue(new PixelGrabber(p, 0, 0, w, h, px, 0, w).grabPixels());
    String s = "";
    // These are the indexes of the four corners in row-major order; for 42 by 30 they are 0, 41,
    // 1218 and 1259.
    for (int i : new int[] {0, w - 1, (h - 1) * w, h * w - 1})
    {
      int r = px[i] >> 16 & 255, g = px[i] >> 8 & 255, b = px[i] & 255;
      // A pixel counts as black when every channel is below 64 and as white when every channel is
      // above 192; alpha is ignored.
      s += Math.max(r, Math.max(g, b)) < 64 ? 'X' : Math.min(r, Math.min(g, b)) > 192 ? '.' : '?';
    }
    return s;
  }

  @Test
  public void tiffPagesDecodeWithPageCountAndDpi() throws Exception
  {
    String[] compressions = {null, "LZW", "PackBits", "CCITT T.6"};
    int[] types = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_BYTE_GRAY,
                   BufferedImage.TYPE_BYTE_BINARY};
    File f = null;
    for (int i = 0; i < 4; i++)
    {
      // The three pages are 40, 42 and 44 wide, so loading page 2 must give width 42.
      f = Viewer.tiff("c" + i + ".tif", compressions[i], 2, 200, 100, Viewer.picture(40, 30, types[i]),
                    Viewer.picture(42, 30, types[i]), Viewer.picture(44, 30, types[i]));
      EMemImageSource s = load(f, 2);
      assertEquals(compressions[i], 2, s.page);
      assertEquals(3, s.numPages);
      assertEquals(42, s.width);
      assertEquals(200, s.horizDpi);
      assertEquals(100, s.vertDpi);
      assertEquals("X...", corners(s, 42, 30));
      // Only the CCITT T.6 file, built from TYPE_BYTE_BINARY pictures, must decode to one-bit
      // pixels.
      assertEquals(compressions[i], i == 3, s.calcPixelSize() == 1);
    }
    // -PAGE past the end opens the last page
    EMemImageSource s = load(f, 9);
    assertEquals(3, s.page);
    assertEquals(44, s.width);
    // per centimetre; without a unit only the aspect counts, the lower resolution taken as 96 dpi
    s = load(Viewer.tiff("cm.tif", null, 3, 80, 40, Viewer.picture(4, 4, 1)), 1);
    // 80 per centimetre times 2.54 is 203.2, giving 203; 40 gives 101.6, which rounds to 102.
    assertEquals(203, s.horizDpi);
    assertEquals(102, s.vertDpi);
    s = load(Viewer.tiff("none.tif", null, 1, 2, 1, Viewer.picture(4, 4, 1)), 1);
    // The lower value, 1, becomes 96 dpi, so the 2 to 1 aspect gives 192 horizontally.
    assertEquals(192, s.horizDpi);
    assertEquals(96, s.vertDpi);
  }

  static File file(String name) throws Exception
  {
    Viewer.base();
    return new File(Viewer.dir, name);
  }

  @Test
  public void bmpGifJpegPngDecode() throws Exception
  {
    for (String format : new String[] {"bmp", "gif", "jpg", "png"})
    {
      File f = file("p." + format);
      // ImageIO.write returns false when it has no writer for the format, and the assertion stops
      // the test there.
      assertTrue(ImageIO.write(Viewer.picture(50, 40, BufferedImage.TYPE_INT_RGB), format, f));
      EMemImageSource s = load(f, 1);
      assertNull(format, s.errorMsg);
      assertEquals(format, 50, s.width);
      assertEquals("X...", corners(s, 50, 40));
    }
  }

  @Test
  public void imageInfoPointedFromTiffToGifDecodesTheGif() throws Exception
  {
    ImageInfo info = new ImageInfo();
    File gif = file("after.gif");
    assertTrue(ImageIO.write(Viewer.picture(50, 40, BufferedImage.TYPE_INT_RGB), "gif", gif));
    // The same ImageInfo decodes a TIFF first, so the GIF load below must not be held back by the
    // TIFF state left in it.
    assertEquals(30, load(info, Viewer.tiff("before.tif", null, 2, 96, 96, Viewer.picture(30, 20, 1)), 1).width);
    EMemImageSource s = load(info, gif, 1);
    assertNull(s.errorMsg);
    assertEquals(50, s.width);
    assertEquals("X...", corners(s, 50, 40));
  }

  @Test
  public void missingOrBrokenFileReportsError() throws Exception
  {
    assertNull(load(file("missing.tif"), 1));
    assertNotNull(error);
    // A broken GIF reaches the toolkit decoder, whose error the memory copy keeps
    File f = file("broken.gif");
    Files.write(f.toPath(), "GIF89a broken".getBytes());
    EMemImageSource s = load(f, 1);
    assertNotNull(s.errorMsg);
    assertTrue(!s.isComplete());
  }
}
