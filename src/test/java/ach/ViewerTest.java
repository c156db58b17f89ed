/*
 * Checks TCImagePanel as the applet opens it through Viewer. Each test writes a picture into the
 * served folder, opens it, and drives the panel by posting old-style AWT Events (IconButton mouse
 * releases, KEY_ACTION keys, mouse ids). Then it checks the image source's size and black corner,
 * the zoom field, the scroll offset, or pixels grabbed from the canvas. post waits until the event
 * has been handled, so state can be read right after; paint lays out and paints at once. The last
 * tests build an IconButton and a ClickDelayTimer directly, with no page.
 */
package ach;

import static java.awt.image.BufferedImage.TYPE_BYTE_BINARY;
import static java.awt.image.BufferedImage.TYPE_INT_RGB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ach.image.EMemImageSource;
import ach.image.ImageTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ViewerTest
{
  static void post(Component c, Event e) throws Exception
  {
    // invokeAndWait returns only after the event has been dispatched on the event thread.
    EventQueue.invokeAndWait(() -> c.postEvent(e));
  }

  /** An IconButton's mouse release, which posts its ACTION_EVENT. */
  static void click(Component c) throws Exception
  {
    post(c, new Event(c, Event.MOUSE_UP, null));
  }

  static void key(Component c, int key, int modifiers) throws Exception
  {
    // Key events carry the key code and modifiers, with position 0,0.
    post(c, new Event(c, 0, Event.KEY_ACTION, 0, 0, key, modifiers));
  }

  static void mouse(Component c, int id, int x, int y) throws Exception
  {
    post(c, new Event(c, 0, id, x, y, 0, 0));
  }

  /** Paints the panel now, as the AWT does on a repaint. */
  static void paint(ImagePanel p) throws Exception
  {
    // Runs update on the event thread and waits for it, so offsets and layout are current on
    // return.
    EventQueue.invokeAndWait(() -> {
      Graphics g = p.getGraphics();
      p.update(g);
      g.dispose();
    });
  }

  /**
   * Depth-first; returns the first component of class k, or null.
   */
  static <T> T find(Container c, Class<T> k)
  {
    for (Component x : c.getComponents())
    {
      if (k.isInstance(x))
        return k.cast(x);
      T t = x instanceof Container ? find((Container) x, k) : null;
      if (t != null)
        return t;
    }
    return null;
  }

  static String pixels(EMemImageSource s) throws Exception
  {
    // Size and corner pattern in one string, so one assertEquals checks both the dimensions and
    // where the black quadrant is.
    return s.width + "x" + s.height + " " + ImageTest.corners(s, s.width, s.height);
  }

  static int[] grab(Image img) throws Exception
  {
    // Width and height -1 take the whole image; true asks for default RGB ints.
    PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
    assertTrue(pg.grabPixels());
    return (int[]) pg.getPixels();
  }

  static TCImagePanel open(String name, BufferedImage picture) throws Exception
  {
    Viewer.tiff(name, null, 96, 96, picture);
    return Viewer.open(name, "-NOGAUGE");
  }

  @Test
  public void rotateMirrorFlipInvertChangePixelsAsNamed() throws Exception
  {
    TCImagePanel p = open("turn.tif", Viewer.picture(60, 40, TYPE_INT_RGB));
    assertEquals("60x40 X...", pixels(p.imgSrc));
    // Each step acts on the last result: the three turns add to 540 degrees, a half turn, so black
    // ends bottom right; mirror then flip make another half turn back to top left, and invert then
    // leaves only the other three corners black.
    Object[][] steps = {{p.btnRot090, "40x60 .X.."}, {p.btnRot180, "40x60 ..X."}, {p.btnRot270, "60x40 ...X"},
                        {p.btnMirror, "60x40 ..X."}, {p.btnFlip, "60x40 X..."}, {p.btnInvert, "60x40 .XXX"}};
    for (Object[] step : steps)
    {
      click((Component) step[0]);
      assertEquals(step[1], pixels(p.imgSrc));
    }
    Viewer.close(p);
  }

  @Test
  public void faxPageIsUnskewedAndInverts() throws Exception
  {
    // 204x98 pixels at 204x98 dpi; the panel must bring both resolutions to 204, so the 98 rows
    // become 204 and the page becomes square.
    Viewer.tiff("fax.tif", "CCITT T.6", 204, 98, Viewer.picture(204, 98, TYPE_BYTE_BINARY));
    TCImagePanel p = Viewer.open("fax.tif", "-NOGAUGE");
    assertEquals("204x204 X...", pixels(p.imgSrc));
    assertEquals(p.imgSrc.horizDpi, p.imgSrc.vertDpi);
    click(p.btnInvert);
    assertEquals("204x204 .XXX", pixels(p.imgSrc));
    Viewer.close(p);
  }

  @Test
  public void bilevelPageZoomedOutShowsGreyLevels() throws Exception
  {
    BufferedImage stripes = Viewer.picture(200, 100, TYPE_BYTE_BINARY);
    Graphics g = stripes.getGraphics();
    g.setColor(java.awt.Color.black);
    // Black lines on every even column fill the white three quadrants with fine stripes.
    for (int x = 0; x < 200; x += 2)
      g.drawLine(x, 0, x, 99);
    Viewer.tiff("stripes.tif", "CCITT T.6", 96, 96, stripes);
    TCImagePanel p = Viewer.open("stripes.tif", "-NOGAUGE");
    ImgCanvas c = find(p, ImgCanvas.class);
    click(p.btnZoomOut);
    assertTrue(Viewer.waitUntil(() -> p.tfZoom.getText().equals("50%")));
    int[] px = grab(c.img);
    // 50% of 200x100 gives 100x50 = 5000 pixels.
    assertEquals(100 * 50, px.length);
    // Row 40, column 75 of the shown image lies in the striped bottom-right quadrant; at half size
    // it must come out as a mid grey, neither black nor white.
    int grey = px[40 * 100 + 75] & 0xff;
    assertTrue("" + grey, grey > 100 && grey < 160);
    Viewer.close(p);
  }

  @Test
  public void zoomButtonsSetTheZoomShown() throws Exception
  {
    TCImagePanel p = open("tall.tif", Viewer.picture(300, 1200, TYPE_INT_RGB));
    Container ip = find(p, ImgCanvas.class).getParent();
    assertEquals("100%", p.tfZoom.getText());
    // The fitted zooms depend on the visible area; "width" is visible width / 300, and "height" is
    // visible height / 1200, rounded to a percent, which the tall picture makes the limiting side.
    Object[][] steps = {{p.btnZoomOut, "50%"}, {p.btnZoomIn, "100%"}, {p.btnZoomIn, "200%"}, {p.btn1to1, "100%"},
                        {p.btnFitHoriz, "width"}, {p.btnFitInWindow, "height"}};
    for (Object[] step : steps)
    {
      click((Component) step[0]);
      assertTrue("" + step[1], Viewer.waitUntil(() -> p.tfZoom.getText().equals(
          step[1].equals("width") ? Math.round(p.sScrPane.getVisibleWidth(ip) / 300.0 * 100) + "%"
          : step[1].equals("height") ? Math.round(p.sScrPane.getVisibleHeight(ip) / 1200.0 * 100) + "%"
          : step[1])));
    }
    Viewer.close(p);
  }

  @Test
  public void missingFileDrawsErrorText() throws Exception
  {
    TCImagePanel p = Viewer.open("nothing.tif", "-NOGAUGE");
    assertNull(p.imgSrc);
    ImgCanvas c = find(p, ImgCanvas.class);
    // The file was never written, so loading fails and the canvas keeps the error text.
    assertTrue(Viewer.waitUntil(() -> c.errorMsg != null && c.errorMsg.startsWith("File not found or error\r\n")));
    BufferedImage bi = new BufferedImage(200, 40, TYPE_INT_RGB);
    Graphics g = bi.getGraphics();
    g.setColor(java.awt.Color.white);
    g.fillRect(0, 0, 200, 40);
    // Painted onto a white image; a pixel with a low blue value shows that text was drawn.
    EventQueue.invokeAndWait(() -> c.paint(g));
    assertTrue(java.util.Arrays.stream(grab(bi)).anyMatch(rgb -> (rgb & 0xff) < 128));
    Viewer.close(p);
  }

  @Test
  public void zoomedLargerThanWindowScrollsByBarsAndKeys() throws Exception
  {
    TCImagePanel p = open("big.tif", Viewer.picture(300, 200, TYPE_INT_RGB));
    SmartScrollPane sp = p.sScrPane;
    ImgCanvas c = find(p, ImgCanvas.class);
    // At 100% the 300x200 picture fits the 700x500 applet, so both bars start disabled.
    assertFalse(sp.isSbHenabled() || sp.isSbVenabled());
    click(p.btnZoomIn);
    click(p.btnZoomIn);
    assertTrue(Viewer.waitUntil(() -> sp.isSbHenabled() && sp.isSbVenabled()));
    paint(p);
    // Two zoom-ins give 300%, so the picture is 900x600, and the largest offset is that size minus
    // the visible size.
    int maxX = 900 - sp.getVisibleWidth(c.getParent()), maxY = 600 - sp.getVisibleHeight(c.getParent());
    // Each row is key, modifiers, expected x and expected y; -1 leaves that axis unchecked.
    int[][] steps = {{Event.HOME, 0, 0, -1}, {Event.RIGHT, 0, sp.sbHoriz.getLineIncrement(), -1},
                     {Event.END, 0, maxX, -1}, {Event.LEFT, 0, maxX - sp.sbHoriz.getLineIncrement(), -1},
                     {Event.PGUP, Event.CTRL_MASK, -1, 0}, {Event.DOWN, 0, -1, sp.sbVert.getLineIncrement()},
                     {Event.PGDN, 0, -1, maxY}};
    for (int[] s : steps)
    {
      key(c, s[0], s[1]);
      paint(p);
      Point o = p.imageOffset();
      assertEquals(s[2] < 0 ? o.x : s[2], o.x);
      assertEquals(s[3] < 0 ? o.y : s[3], o.y);
    }
    Viewer.close(p);
  }

  @Test
  public void dragZoomsIntoRectangleClickKeepsZoomMetaDragScrolls() throws Exception
  {
    TCImagePanel p = open("drag.tif", Viewer.picture(600, 400, TYPE_INT_RGB));
    ImgCanvas c = find(p, ImgCanvas.class);
    // The drag below spans (120,60) to (20,10), a 100x50 image rectangle, so z is the zoom at
    // which it fills the view; the offset is its top-left corner (20,10) times z.
    double z = Math.min(p.sScrPane.getVisibleWidth(c.getParent()) / 100.0,
                        p.sScrPane.getVisibleHeight(c.getParent()) / 50.0);
    mouse(c, Event.MOUSE_DOWN, 120, 60);
    mouse(c, Event.MOUSE_DRAG, 70, 40);
    mouse(c, Event.MOUSE_UP, 20, 10);
    String zoom = Math.round(z * 100) + "%";
    assertTrue(Viewer.waitUntil(() -> p.tfZoom.getText().equals(zoom)));
    Point offset = new Point((int) Math.round(z * 20), (int) Math.round(z * 10));
    assertEquals(offset, p.imageOffset());
    // A press and release at one point is not a drag, so zoom and offset stay.
    mouse(c, Event.MOUSE_DOWN, 50, 50);
    mouse(c, Event.MOUSE_UP, 50, 50);
    paint(p);
    assertEquals(zoom, p.tfZoom.getText());
    assertEquals(offset, p.imageOffset());
    // a Meta-drag pulls the picture along: the view moves the other way
    for (int[] m : new int[][] {{Event.MOUSE_DOWN, 300, 200}, {Event.MOUSE_DRAG, 250, 180}, {Event.MOUSE_UP, 250, 180}})
      post(c, new Event(c, 0, m[0], m[1], m[2], 0, Event.META_MASK));
    paint(p);
    // The Meta drag moves the mouse 50 left and 20 up, so the offset grows by those amounts; z + 1
    // allows for rounding.
    assertEquals(offset.x + 50, p.imageOffset().x, z + 1);
    assertEquals(offset.y + 20, p.imageOffset().y, z + 1);
    assertEquals(zoom, p.tfZoom.getText());
    Viewer.close(p);
  }

  @Test
  public void navigationDialogMovesTheView() throws Exception
  {
    TCImagePanel p = open("nav.tif", Viewer.picture(300, 200, TYPE_INT_RGB));
    ImgCanvas c = find(p, ImgCanvas.class);
    click(p.btnZoomIn);
    click(p.btnZoomIn);
    assertTrue(Viewer.waitUntil(() -> p.sScrPane.isSbVenabled()));
    // Home and Ctrl+PgUp bring the view to offset 0,0 before the dialog opens.
    key(c, Event.HOME, 0);
    key(c, Event.PGUP, Event.CTRL_MASK);
    paint(p);
    click(p.btnNavigation);
    NavDialog d = Viewer.showing(NavDialog.class);
    BufferedImage overview = new BufferedImage(256, 170, TYPE_INT_RGB);
    find(d, ImgComponent.class).paint(overview.getGraphics());
    assertEquals("X...", ImageTest.corners(overview.getSource(), 256, 170));
    // The overview is 256x170: dialog point (64,17) is image point (75,20), (96,34) is (112,40)
    int[][] moves = {{MouseEvent.MOUSE_MOVED, 64, 17}, {MouseEvent.MOUSE_DRAGGED, 96, 34},
                     {MouseEvent.MOUSE_RELEASED, 96, 34}};
    // Points are shifted by the dialog's insets because mouse coordinates include its border.
    EventQueue.invokeAndWait(() -> {
      for (int[] m : moves)
        d.dispatchEvent(new MouseEvent(d, m[0], 0, 0, m[1] + d.getInsets().left, m[2] + d.getInsets().top, 0, false));
    });
    // Dragging the view mark from image point (75,20) to (112,40) moves it 37 by 20 image pixels,
    // which at 300% is an offset of (111,60).
    assertTrue(Viewer.waitUntil(() -> p.imageOffset().equals(new Point(3 * 37, 3 * 20))));
    d.dispose();
    // before it has a view rectangle, a dialog paints and takes the mouse without marking or moving
    NavDialog bare = new NavDialog(new java.awt.Frame(), p, p.imgSrc, new java.awt.Dimension(60, 40));
    bare.paint(overview.getGraphics());
    for (int[] m : moves)
      bare.dispatchEvent(new MouseEvent(bare, m[0], 0, 0, m[1], m[2], 0, false));
    assertEquals(new Point(3 * 37, 3 * 20), p.imageOffset());
    bare.dispose();
    Viewer.close(p);
  }

  @Test
  public void thumbnailsListEveryPageAndOpenTheChosenOne() throws Exception
  {
    Viewer.tiff("one.tif", null, 96, 96, Viewer.picture(30, 20, TYPE_INT_RGB));
    Viewer.tiff("multi.tif", "LZW", 96, 96, Viewer.picture(40, 20, TYPE_INT_RGB),
                Viewer.picture(42, 20, TYPE_INT_RGB), Viewer.picture(44, 20, TYPE_INT_RGB));
    // Two files separated by ';'; the label shows 2 until the catalog has read multi.tif, then 4,
    // one for each page in the list.
    TCImagePanel p = Viewer.open("one.tif;multi.tif", "-NOGAUGE");
    assertEquals(" / 2", p.lNumPages.getText());
    TiffyApplet a = (TiffyApplet) p.getParent().getParent();
    EventQueue.invokeAndWait(a::toggleThumbnails);
    CatalogPanel cat = find(p, CatalogPanel.class);
    assertTrue(cat.isShowing());
    assertTrue(Viewer.waitUntil(() -> p.lNumPages.getText().equals(" / 4")));
    String names = "";
    for (Object e : cat.entries)
      names += ((CatalogPanel.Entry) e).name + " ";
    assertEquals("one.tif multi.tif[1] multi.tif[2] multi.tif[3] ", names);
    // scrolled down to the third thumbnail, a click on it opens page 2 of multi.tif
    EventQueue.invokeAndWait(() -> cat.sb.setValue(2 * cat.cellHeight()));
    mouse(cat.list, Event.MOUSE_DOWN, 20, 5);
    assertTrue(Viewer.waitUntil(() -> p.imgSrc != null && p.imgSrc.width == 42));
    assertEquals(2, p.imgSrc.page);
    assertTrue(Viewer.waitUntil(() -> String.join(" ", cat.getSelected()).equals("multi.tif[2]")));
    assertTrue(Viewer.waitUntil(() -> p.tfPageNum.getText().equals("3")));
    EventQueue.invokeAndWait(a::toggleThumbnails);
    assertFalse(p.isAncestorOf(cat));
    Viewer.close(p);
  }

  @Test
  public void thumbnailsOfADocumentOpenedOnPage2StepBackToPage1() throws Exception
  {
    Viewer.tiff("back.tif", "LZW", 96, 96, Viewer.picture(40, 20, TYPE_INT_RGB),
                Viewer.picture(42, 20, TYPE_INT_RGB), Viewer.picture(44, 20, TYPE_INT_RGB));
    // -PAGE2 opens the second page, yet the catalog must still list all three and the previous
    // button must reach the 40-pixel page 1.
    TCImagePanel p = Viewer.open("back.tif", "-NOGAUGE -PAGE2");
    TiffyApplet a = (TiffyApplet) p.getParent().getParent();
    EventQueue.invokeAndWait(a::toggleThumbnails);
    CatalogPanel cat = find(p, CatalogPanel.class);
    assertTrue(Viewer.waitUntil(() -> cat.entries.size() == 3
                                && ((CatalogPanel.Entry) cat.entries.get(2)).name.equals("back.tif[3]")));
    click(p.btnPrevPage);
    assertTrue(Viewer.waitUntil(() -> p.imgSrc != null && p.imgSrc.width == 40));
    assertTrue(Viewer.waitUntil(() -> p.tfPageNum.getText().equals("1")));
    Viewer.close(p);
  }

  @Test
  public void pageFieldTakesTypedPageAfterOnePageImage() throws Exception
  {
    Viewer.tiff("pages.tif", "LZW", 96, 96, Viewer.picture(40, 20, TYPE_INT_RGB),
                Viewer.picture(42, 20, TYPE_INT_RGB), Viewer.picture(44, 20, TYPE_INT_RGB));
    ImageIO.write(Viewer.picture(30, 20, TYPE_INT_RGB), "png", new File(Viewer.dir, "pic.png"));
    TCImagePanel p = Viewer.open("pic.png", "-NOGAUGE");
    // A one-page PNG leaves the page field disabled; loading the three-page TIFF must make it take
    // input again.
    assertFalse(p.tfPageNum.isEnabled());
    TiffyApplet a = (TiffyApplet) p.getParent().getParent();
    a.loadImage("pages.tif");
    assertTrue(Viewer.waitUntil(() -> p.lNumPages.getText().equals(" / 3")));
    // Cleared so the typed key gives "3" alone.
    EventQueue.invokeAndWait(() -> p.tfPageNum.setText(""));
    p.tfPageNum.requestFocus();
    assertTrue(Viewer.waitUntil(p.tfPageNum::isFocusOwner));
    for (int k : new int[] {KeyEvent.VK_3, KeyEvent.VK_ENTER})
      EventQueue.invokeAndWait(() -> {
        char c = k == KeyEvent.VK_3 ? '3' : '\n';
        // Each key is sent as a press and a typed event, as a keyboard would deliver them; page 3
        // is the 44-pixel-wide one.
        p.tfPageNum.dispatchEvent(new KeyEvent(p.tfPageNum, KeyEvent.KEY_PRESSED, 0, 0, k, c));
        p.tfPageNum.dispatchEvent(new KeyEvent(p.tfPageNum, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      });
    assertTrue(Viewer.waitUntil(() -> p.imgSrc != null && p.imgSrc.width == 44));
    Viewer.close(p);
  }

  @Test
  public void tooltipTimerCountsAgainWhenRestartedBeforeOrAfterItFires() throws Exception
  {
    int[] fired = {0};
    // Counts TOOLTIP_EVENT_ID events and consumes every event.
    IconButton b = new IconButton("save.gif")
    {
      public boolean handleEvent(Event e)
      {
        fired[0] += e.id == IconButton.TOOLTIP_EVENT_ID ? 1 : 0;
        return true;
      }
    };
    ClickDelayTimer t = new ClickDelayTimer(b);
    t.setDelayAndStart(2);
    // Restarting before the first fire must still give a single fire, not two.
    t.setDelayAndStart(2);
    assertTrue(Viewer.waitUntil(() -> fired[0] == 1));
    // After firing, the timer must count again and fire a second time.
    t.setDelayAndStart(2);
    assertTrue(Viewer.waitUntil(() -> fired[0] == 2));
  }

  @Test
  public void disabledButtonHasGreyedIcon() throws Exception
  {
    IconButton b = new IconButton("save.gif");
    b.disable();
    // Index 8*16+8 is pixel (8,8), the middle of a 16x16 icon.
    int n = grab(b.normalImage)[8 * 16 + 8], d = grab(b.disabledImage)[8 * 16 + 8];
    // the placeholder's light grey (0xc0) halfway to white, transparency kept
    assertEquals(0xc0c0c0, n & 0xffffff);
    assertEquals(n & 0xff000000, d & 0xff000000);
    // Halfway from 0xc0 (192) to 255 is 223.5, stored as 0xdf (223).
    assertEquals(0xdfdfdf, d & 0xffffff);
  }
}
