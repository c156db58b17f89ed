/*
 * Checks the applet as a user starts it: Viewer writes a TIFF into the served folder, opens a page
 * naming it, and returns once the image is shown. The tests then check the page count, the
 * language tooltips, the Save button, a stop and restart of the applet, and the language file read
 * over HTTP. save answers the modal Save dialog from the test thread. It watches window events for
 * the dialog, clicks btnSave on a daemon thread because that click blocks, then types the path and
 * sends Enter or a close. field finds the dialog's name field by its proposed text.
 */
package ach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class StartTest
{
  @Test
  public void appletShowsServedTiffWithLanguageTooltips() throws Exception
  {
    Viewer.tiff("start.tif", "LZW", 96, 96, Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB),
                Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB));
    // Viewer.open returns only after the first image is loaded and painted, so the panel's fields
    // can be read at once.
    TCImagePanel panel = Viewer.open("start.tif", "-NOGAUGE");
    assertEquals(300, panel.imgSrc.width);
    assertEquals(2, panel.imgInfo.numPages);
    assertEquals(" / 2", panel.lNumPages.getText());
    assertEquals("Zoom in", panel.btnZoomIn.tooltipText);
    // the 16x16 icon came from the class resources (ImageLoader)
    assertEquals(22, panel.btnZoomIn.buttonWidth);
    Viewer.close(panel);
  }

  /** The user's answer in the Save dialog: the path typed into its name field and Enter, or closing it. */
  static void save(TCImagePanel panel, File path, boolean ok) throws Exception
  {
    // WINDOW_OPENED comes once the dialog is set up: typing earlier races with its peer
    AtomicReference<FileDialog> fd = new AtomicReference<>();
    // Registered before the click so the dialog's WINDOW_OPENED cannot be missed; it keeps the
    // last FileDialog seen.
    AWTEventListener opened = e -> {
      if(e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof FileDialog)
        fd.set((FileDialog) e.getSource());
    };
    Toolkit.getDefaultToolkit().addAWTEventListener(opened, AWTEvent.WINDOW_EVENT_MASK);
    // The click runs off the test thread because the Save handler shows a modal dialog and blocks
    // until it is answered; t ends when the save or cancel has run.
    Thread t = Viewer.async(() -> panel.btnSave.postEvent(new Event(panel.btnSave, Event.MOUSE_UP, null)));
    assertTrue(Viewer.waitUntil(() -> fd.get() != null));
    // Taken off the global Toolkit again so later dialogs do not reach this reference.
    Toolkit.getDefaultToolkit().removeAWTEventListener(opened);
    assertEquals(FileDialog.SAVE, fd.get().getMode());
    // the dialog proposes the image's name
    TextField name = field(fd.get(), "dl.tif");
    name.setText(path.getPath());
    // Posted to the system queue so it is handled on the event thread like real input: an
    // ActionEvent from the name field acts as Enter, WINDOW_CLOSING as closing the dialog.
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
      ok ? new ActionEvent(name, ActionEvent.ACTION_PERFORMED, path.getPath())
         : new WindowEvent(fd.get(), WindowEvent.WINDOW_CLOSING));
    t.join(10000);
    // Still alive after ten seconds means the blocked click never returned.
    assertFalse(t.isAlive());
    assertNull(OkBox.currentOkBox);
  }

  /**
   * Depth-first search that returns the first TextField whose text equals text, or null; text must
   * not be null.
   */
  static TextField field(Container c, String text)
  {
    for(Component k : c.getComponents())
    {
      if(k instanceof TextField && text.equals(((TextField) k).getText()))
        return (TextField) k;
      TextField f = k instanceof Container ? field((Container) k, text) : null;
      if(f != null)
        return f;
    }
    return null;
  }

  @Test
  public void saveButtonCopiesImageAndReportsDownload() throws Exception
  {
    // setDirectory/setFile and setVisible(false) on the plain AWT dialog gives its start folder
    // (here the working directory), not the one set: so the test answers through the dialog's fields
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    File image = Viewer.tiff("dl.tif", "LZW", 96, 96, Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB));
    TCImagePanel panel = Viewer.open("dl.tif", "-NOGAUGE -SAVE");
    // A fresh temp folder, so copy.tif cannot exist before the save.
    File copy = new File(Files.createTempDirectory("save").toFile(), "copy.tif");
    save(panel, copy, true);
    // Byte-for-byte equality shows the served file itself was stored, not a re-encoded image.
    assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
    // u1 and m7 are the UserId and MsgId page parameters written by Viewer.open; the logged
    // request must carry them in both its query and its body.
    assertTrue(Viewer.reports().contains("query=UserId=u1&MsgId=m7&LogType=1 body=UserId=u1&MsgId=m7&LogType=1"));

    File cancelled = new File(copy.getParentFile(), "cancelled.tif");
    save(panel, cancelled, false);
    // nothing where the path was typed, nor under the proposed name in the dialog's start folder
    assertFalse(cancelled.exists() || new File("dl.tif").exists());
    Viewer.close(panel);
  }

  @Test
  public void appletStoppedAndStartedAgainBuildsItsPanelAgain() throws Exception
  {
    Viewer.tiff("again.tif", null, 96, 96, Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB));
    TCImagePanel panel = Viewer.open("again.tif", "-NOGAUGE");
    // Viewer.open nests the panel two levels inside the applet.
    TiffyApplet applet = (TiffyApplet) panel.getParent().getParent();
    applet.stop();
    applet.start();
    // start after stop must have built a new imagePanel rather than reusing the old one.
    assertNotSame(panel, applet.imagePanel);
    Viewer.waitFor(applet.imagePanel);
    assertEquals(300, applet.imagePanel.imgSrc.width);
    // A zoom through the applet must reach the rebuilt panel, taking it from 100% to 200%.
    applet.zoomIn();
    assertTrue(Viewer.waitUntil(() -> applet.imagePanel.tfZoom.getText().equals("200%")));
    Viewer.close(applet.imagePanel);
  }

  @Test
  public void languageFileReadInPiecesWithoutLengthOrBehindAnOffset() throws Exception
  {
    byte[] lng = Files.readAllBytes(new File("web/english.lng").toPath());
    // Port 0 takes any free port, on the loopback address only.
    HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // no length (chunked) for the whole file; the length for the file without its first byte
    server.createContext("/", ex -> {
      boolean chunked = ex.getRequestURI().getPath().equals("/chunked.lng");
      byte[] body = chunked ? lng : Arrays.copyOfRange(lng, 1, lng.length);
      // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
      ex.sendResponseHeaders(200, chunked ? 0 : body.length);
      OutputStream os = ex.getResponseBody();
      // The body goes out in 4000-byte pieces, each flushed and 200 ms apart, so the reader gets
      // it over several reads.
      for(int at = 0; at < body.length; at += 4000)
      {
        os.write(body, at, Math.min(4000, body.length - at));
        os.flush();
        try { Thread.sleep(200); } catch(InterruptedException e) { }
      }
      os.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try
    {
      // The first argument is paired with the body served: 0 for the whole file, 1 for the file
      // without its first byte.
      for(DemoLocal dc : new DemoLocal[] {new DemoLocal(0, new URL(base + "chunked.lng")),
                                          new DemoLocal(1, new URL(base + "offset.lng"))})
      {
        // Both ways of serving must give the same strings.
        assertEquals("Zoom in", dc.getLngString(DemoLocal.s_zoomIn));
        assertEquals("Show preview image", dc.getLngString(91));
      }
    }
    finally
    {
      // In finally, so the port is freed even when an assertion fails.
      server.stop(0);
    }
  }
}
