package ach;

import com.sun.net.httpserver.HttpServer;
import host.AppletHost;
import host.ReportServer;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test helper: a folder served by the report server stand-in, pages in it, and the applet opened on
 * them by the browser stand-in, as a user starts the viewer.
 */
public class Viewer
{
  public static File dir;
  static HttpServer server;
  static URL base;

  public static synchronized URL base() throws IOException
  {
    if(server == null)
    {
      dir = Files.createTempDirectory("viewer").toFile();
      Files.copy(Paths.get("web/english.lng"), new File(dir, "english.lng").toPath());
      server = ReportServer.start(0, dir);
      base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
    return base;
  }

  /** Opens the applet on a page naming filename and options, and waits until the image is shown. */
  static TCImagePanel open(String filename, String options) throws Exception
  {
    URL page = new URL(base(), "page" + System.nanoTime() + ".html");
    FileWriter w = new FileWriter(new File(dir, page.getPath().substring(1)));
    w.write("<applet code=\"ach.TiffyApplet\" width=\"700\" height=\"500\">\n"
            + "<param name=\"Filename\" value=\"" + filename + "\">\n"
            + "<param name=\"Options\" value=\"" + options + "\">\n"
            + "<param name=\"UserId\" value=\"u1\"><param name=\"MsgId\" value=\"m7\">\n"
            + "<param name=\"ASP\" value=\"report.asp?\"><param name=\"LNG\" value=\"english.lng\">\n"
            + "</applet>\n");
    w.close();
    Frame frame = AppletHost.open(page);
    TCImagePanel panel = ((TiffyApplet) frame.getComponent(0)).imagePanel;
    waitFor(panel);
    return panel;
  }

  /** Waits until the panel has loaded and painted its current image (or failed). */
  static void waitFor(ImagePanel panel) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while(System.currentTimeMillis() < end && !(panel.imgSrc != null && panel.frameUpdated)
          && panel.imgInfo.numPages != 0)
      Thread.sleep(50);
    Thread.sleep(300);
  }

  /** Waits up to ten seconds for the condition; false when it never held. */
  static boolean waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while(!condition.getAsBoolean())
    {
      if(System.currentTimeMillis() > end)
        return false;
      Thread.sleep(50);
    }
    return true;
  }

  /** Runs a call that blocks (a modal dialog) on its own thread. */
  static Thread async(Runnable r)
  {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** Waits for a showing window of the class and returns it (null if none shows). */
  static <T extends java.awt.Window> T showing(Class<T> c) throws InterruptedException
  {
    final Object[] found = new Object[1];
    waitUntil(() -> {
      for(java.awt.Window w : java.awt.Window.getWindows())
        if(c.isInstance(w) && w.isShowing())
          found[0] = w;
      return found[0] != null;
    });
    return c.cast(found[0]);
  }

  static void close(ImagePanel panel)
  {
    Frame frame = (Frame) panel.getParent().getParent().getParent();
    frame.dispose();
  }

  static String reports() throws IOException
  {
    File log = new File(dir, "reports.log");
    return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
  }

  /** A picture whose quadrants differ: black top-left, white elsewhere. */
  public static BufferedImage picture(int w, int h, int type)
  {
    BufferedImage bi = new BufferedImage(w, h, type);
    java.awt.Graphics g = bi.getGraphics();
    g.setColor(java.awt.Color.white);
    g.fillRect(0, 0, w, h);
    g.setColor(java.awt.Color.black);
    g.fillRect(0, 0, w / 2, h / 2);
    g.dispose();
    return bi;
  }

  /** Writes the pages into one TIFF in the served folder with the compression (null: none) and dpi. */
  static File tiff(String name, String compression, int xDpi, int yDpi, BufferedImage... pages) throws IOException
  {
    return tiff(name, compression, BaselineTIFFTagSet.RESOLUTION_UNIT_INCH, xDpi, yDpi, pages);
  }

  /** The same with the resolution in the given TIFF unit. */
  public static File tiff(String name, String compression, int unit, int xDpi, int yDpi, BufferedImage... pages)
      throws IOException
  {
    base();
    File f = new File(dir, name);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    f.delete();
    ImageOutputStream ios = ImageIO.createImageOutputStream(f);
    writer.setOutput(ios);
    writer.prepareWriteSequence(null);
    for(BufferedImage page : pages)
    {
      ImageWriteParam param = writer.getDefaultWriteParam();
      if(compression != null)
      {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compression);
      }
      IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
      TIFFDirectory td = TIFFDirectory.createFromMetadata(md);
      BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
      td.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), unit));
      td.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                                    new long[][] {{xDpi, 1}}));
      td.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1,
                                    new long[][] {{yDpi, 1}}));
      writer.writeToSequence(new IIOImage(page, null, td.getAsMetadata()), param);
    }
    writer.endWriteSequence();
    ios.close();
    return f;
  }
}
