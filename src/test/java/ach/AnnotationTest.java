package ach;

import static org.junit.Assert.*;

import ach.image.ImageInfo;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.ShapeList;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AnnotationTest
{
  /** Page 1: a rectangle and a filled oval; page 2: a memo whose text needs escaping. */
  static final String XML = "<annotations><page number=\"1\">"
    + "<shape kind=\"rectangle\" color=\"#ff0000\" filled=\"false\" points=\"0.125,0.25 0.375,0.5\"/>"
    + "<shape kind=\"oval\" color=\"#0000ff\" filled=\"true\" points=\"0.75,0.75 0.875,0.875\"/></page>"
    + "<page number=\"2\"><shape kind=\"memo\" color=\"#000000\" filled=\"true\" points=\"0.5,0.5 0.75,0.75\">"
    + "F&#252;r &lt;b&gt; &amp;</shape></page></annotations>";

  static
  {
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
  }

  static String xml(String name)
  {
    return Annotations.getXMLRepresentation(new Annotations().createShapeLists(XML), "name=\"" + name + "\"");
  }

  static ImgCanvas canvas(Container c)
  {
    for(Component k : c.getComponents())
    {
      ImgCanvas found = k instanceof ImgCanvas ? (ImgCanvas) k
        : k instanceof Container ? canvas((Container) k) : null;
      if(found != null)
        return found;
    }
    return null;
  }

  /** The TextField showing text or the Button labelled text in c's tree, or null. */
  static Component find(Container c, String text)
  {
    for(Component k : c.getComponents())
    {
      if(k instanceof TextField && ((TextField) k).getText().equals(text)
         || k instanceof Button && ((Button) k).getLabel().equals(text))
        return k;
      Component f = k instanceof Container ? find((Container) k, text) : null;
      if(f != null)
        return f;
    }
    return null;
  }

  /**
   * In the showing file dialog (the X peer), once it offers the proposed name, chooses dir and
   * file and presses Save or Open as a user does (setVisible(false) would drop the folder).
   */
  static void choose(String proposed, File dir, String file) throws Exception
  {
    FileDialog fd = Viewer.showing(FileDialog.class);
    assertTrue(Viewer.waitUntil(() -> find(fd, proposed) != null));
    Button ok = (Button) find(fd, fd.getMode() == FileDialog.SAVE ? "Save" : "Open");
    EventQueue.invokeAndWait(() -> {
      fd.setDirectory(dir.getPath());
      fd.setFile(file);
      ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
    });
  }

  /** Posts a 1.0 mouse or key event to the canvas on the event thread, as the user's input arrives. */
  static void post(ImgCanvas c, int id, int x, int y, int key) throws Exception
  {
    EventQueue.invokeAndWait(() -> c.postEvent(new Event(c, System.currentTimeMillis(), id, x, y, key, 0)));
  }

  /** Opens name (320x160, two pages) with the annotations of XML shown. */
  static TCImagePanel openAnnotated(String name) throws Exception
  {
    BufferedImage pic = Viewer.picture(320, 160, BufferedImage.TYPE_INT_RGB);
    Viewer.tiff(name, null, 96, 96, pic, pic);
    TCImagePanel panel = Viewer.open(name, "-NOGAUGE");
    ((TiffyApplet) panel.getParent().getParent()).setAnnotations(xml(name));
    assertTrue(Viewer.waitUntil(() -> canvas(panel).shapeList != null));
    return panel;
  }

  @Test
  public void sidecarShapesShowOnTheirPagesUnlessNoAnnotations() throws Exception
  {
    BufferedImage pic = Viewer.picture(320, 160, BufferedImage.TYPE_INT_RGB);
    Viewer.tiff("scan.tif", null, 96, 96, pic, pic);
    String xml = xml("scan.tif");
    assertTrue(xml.contains(">F&#252;r &lt;b&gt; &amp;</shape>"));
    Files.write(new File(Viewer.dir, "scan.xml").toPath(), xml.getBytes("US-ASCII"));
    TCImagePanel panel = Viewer.open("scan.tif", "-NOGAUGE -PAGE2");
    assertEquals(2, panel.imgInfo.page);
    assertTrue(Viewer.waitUntil(() -> canvas(panel).shapeList == panel.imgInfo.shapeLists[1]));
    assertEquals(xml, panel.getAnnotations(false));
    // Its own button is in no panel: the toolbar's annotation button calls this
    EventQueue.invokeAndWait(panel::toggleAnnotations);
    assertTrue(Viewer.waitUntil(() -> canvas(panel).shapeList == null));
    Viewer.close(panel);
    TCImagePanel plain = null;
    try
    {
      plain = Viewer.open("scan.tif", "-NOGAUGE -NOANNOTATIONS");
      assertNull(plain.imgInfo.shapeLists);
      assertFalse(plain.annotationMode());
      // A page asking for the annotations of an image that has none gets an empty document
      assertFalse(((TiffyApplet) plain.getParent().getParent()).getAnnotations(true).contains("<shape"));
    }
    finally
    {
      ImageInfo.annotationsAllowed = true;
      if(plain != null)
        Viewer.close(plain);
    }
  }

  @Test
  public void setAnnotationsRoundTripsAndShapesAreTaggedMovedTurnedDeleted() throws Exception
  {
    TCImagePanel panel = openAnnotated("edit.tif");
    TiffyApplet applet = (TiffyApplet) panel.getParent().getParent();
    assertEquals(xml("edit.tif"), applet.getAnnotations(true));
    ImgCanvas c = canvas(panel);
    ShapeList list = panel.imgInfo.shapeLists[0];
    // At 200% the rectangle lies at 80,80 - 240,160 on the canvas
    EventQueue.invokeAndWait(() -> panel.btnZoomIn.postEvent(new Event(panel.btnZoomIn, Event.MOUSE_UP, null)));
    assertTrue(Viewer.waitUntil(() -> panel.tfZoom.getText().equals("200%")));
    post(c, Event.MOUSE_DOWN, 160, 120, 0);
    assertEquals(1, list.taggedCount());
    post(c, Event.MOUSE_DRAG, 240, 160, 0);
    post(c, Event.MOUSE_UP, 240, 160, 0);
    assertTrue(list.isModified());
    assertTrue(panel.getAnnotations(false).contains("\"rectangle\" color=\"#ff0000\" filled=\"false\" points=\"0.25,0.375 0.5,0.625\""));
    EventQueue.invokeAndWait(panel::rotate090);
    assertTrue(panel.getAnnotations(false).contains("points=\"0.375,0.25 0.625,0.5\""));
    assertTrue(panel.getAnnotations(false).contains("points=\"0.125,0.75 0.25,0.875\""));
    post(c, Event.KEY_PRESS, 0, 0, Event.DELETE);
    assertEquals(0, list.taggedCount());
    String left = panel.getAnnotations(false);
    assertFalse(left.contains("rectangle"));
    assertTrue(left.contains("oval"));
    // A press on empty space untags and zooms into the rubber band
    post(c, Event.MOUSE_DOWN, 300, 20, 0);
    post(c, Event.MOUSE_DRAG, 400, 120, 0);
    post(c, Event.MOUSE_UP, 400, 120, 0);
    assertTrue(Viewer.waitUntil(() -> !panel.tfZoom.getText().equals("200%")));
    assertEquals(left, panel.getAnnotations(false));
    // Unreadable XML holds no page, so the shown page has annotations disabled
    applet.setAnnotations("no xml");
    assertTrue(Viewer.waitUntil(() -> canvas(panel).shapeList == null));
    assertFalse(panel.getAnnotations(false).contains("<page"));
    // and turning that page turns the image alone (turned once above, so back to 320 wide)
    EventQueue.invokeAndWait(panel::rotate090);
    assertEquals(320, panel.imgSrc.width);
    Viewer.close(panel);
  }

  @Test
  public void changedAnnotationsAreSavedWhenAnotherImageLoads() throws Exception
  {
    TCImagePanel panel = openAnnotated("memo.tif");
    ImgCanvas c = canvas(panel);
    post(c, Event.MOUSE_DOWN, 80, 60, 0);
    post(c, Event.MOUSE_UP, 80, 60, 0);
    post(c, Event.KEY_PRESS, 0, 0, Event.DELETE);
    String expected = panel.getAnnotations(false);
    Viewer.tiff("other.tif", null, 96, 96, Viewer.picture(100, 100, BufferedImage.TYPE_INT_RGB));
    Viewer.async(() -> ((TiffyApplet) panel.getParent().getParent()).loadImage("other.tif"));
    Button yes = (Button) find(Viewer.showing(YesNoBox.class), " " + Messages.yesLabel + " ");
    EventQueue.invokeAndWait(() -> yes.postEvent(new Event(yes, Event.ACTION_EVENT, yes.getLabel())));
    File out = Files.createTempDirectory("annot").toFile();
    choose("memo.xml", out, "saved.xml");
    File saved = new File(out, "saved.xml");
    assertTrue(Viewer.waitUntil(() -> saved.length() == expected.length()));
    assertEquals(expected, new String(Files.readAllBytes(saved.toPath()), "US-ASCII"));
    assertTrue(Viewer.waitUntil(() -> "other.tif".equals(panel.imgInfo.imgName) && panel.frameUpdated));
    Viewer.close(panel);
  }
}
