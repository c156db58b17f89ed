/*
 * Tests printing by handing the viewer a PrinterJob that records the Pageable it is given. render
 * draws a recorded page into an image at one pixel per point, and bounds finds where a colour
 * landed, so tests check margins and scaling in points. The print helper presses a print button,
 * checks that exactly one more report was sent, and sets the PrintImage dialog's private job field
 * by reflection. The settings test keeps the user's properties file and restores it in finally.
 */
package ach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ach.file.ParamUtil;
import ach.image.PrintImage;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.After;
import org.junit.Test;

public class PrintTest
{
  /** Records the Pageable it is asked to print instead of printing; without a service it has no printer. */
  static class Rec extends PrinterJob
  {
    /**
     * Stays null when built without a printer, which the viewer reports as no printer.
     */
    PrintService service;
    Pageable book;
    /**
     * The test thread polls this while print may run on another thread; volatile makes the write
     * visible.
     */
    volatile Pageable printed;

    Rec(boolean printer)
    {
      // A stream service from the first factory for Pageable to PostScript writes into a memory
      // buffer, so nothing reaches a real printer.
      if(printer)
        service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
          "application/postscript")[0].getPrintService(new ByteArrayOutputStream());
    }

    public PrintService getPrintService() { return service; }
    public void setPageable(Pageable p) { book = p; }
    /**
     * Nothing is drawn here; render draws the recorded book later.
     */
    public void print() { printed = book; }
    public void setPrintable(Printable p) { }
    public void setPrintable(Printable p, PageFormat f) { }
    public boolean printDialog() { return false; }
    public PageFormat pageDialog(PageFormat f) { return f; }
    public PageFormat defaultPage(PageFormat f) { return (PageFormat) f.clone(); }
    public PageFormat validatePage(PageFormat f) { return f; }
    public void setCopies(int c) { }
    public int getCopies() { return 1; }
    public String getUserName() { return "u"; }
    public void setJobName(String n) { }
    public String getJobName() { return "j"; }
    public void cancel() { }
    public boolean isCancelled() { return false; }
  }

  /** Page i of the recorded job drawn at one pixel per point on white. */
  static BufferedImage render(Rec job, int i) throws Exception
  {
    PageFormat pf = job.printed.getPageFormat(i);
    // The page size in points becomes the image size, 612x792 for Letter.
    BufferedImage bi = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = bi.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    // Each recorded index must report PAGE_EXISTS.
    assertEquals(Printable.PAGE_EXISTS, job.printed.getPrintable(i).print(g, pf, i));
    return bi;
  }

  /** The bounds of the pixels of colour c. */
  static Rectangle bounds(BufferedImage bi, Color c)
  {
    // Colours must match exactly, and r stays null when no pixel has c, which the print view test
    // uses to show no white inside the black.
    Rectangle r = null;
    for(int y = 0; y < bi.getHeight(); y++)
      for(int x = 0; x < bi.getWidth(); x++)
        if(bi.getRGB(x, y) == c.getRGB())
          if(r == null)
            r = new Rectangle(x, y, 1, 1);
          else
            r.add(new Rectangle(x, y, 1, 1));
    return r;
  }

  @After
  public void after()
  {
    // Boxes left open by a failing print test are closed before the next test.
    DialogTest.closeBoxes();
  }

  @Test
  public void batchPrintOfSelectionPrintsPagesInsideMarginsWithShapes() throws Exception
  {
    // The third page is a fresh binary image, all black, so its bounds equal the whole printed
    // area.
    Viewer.tiff("three.tif", null, 72, 72, Viewer.picture(200, 300, BufferedImage.TYPE_BYTE_BINARY),
                Viewer.picture(300, 200, BufferedImage.TYPE_BYTE_BINARY),
                new BufferedImage(200, 300, BufferedImage.TYPE_BYTE_BINARY));
    TCImagePanel panel = Viewer.open("three.tif", "-NOGAUGE");
    // A red rectangle over the bottom-right quarter of page 1.
    ((TiffyApplet) panel.getParent().getParent()).setAnnotations("<annotations><page number=\"1\"><shape"
      + " kind=\"rectangle\" color=\"#ff0000\" filled=\"true\" points=\"0.5,0.5 1,1\"/></page><page number=\"3\"/>"
      + "</annotations>");
    assertTrue(Viewer.waitUntil(() -> panel.imgInfo.shapeLists != null));
    Rec job = new Rec(false);
    panel.batchPrint(job, 300, "1,3");
    assertTrue(Viewer.waitUntil(() -> job.printed != null));
    // Selection "1,3" gives two printed pages.
    assertEquals(2, job.printed.getNumberOfPages());
    // Letter, one-inch imageable border; margins 5, 5, 5, 10 mm = 14, 14, 14, 28 points: the
    // 200 x 300 page fits 606 points high, centred across.
    Rectangle r = new Rectangle(72 + 32, 72 + 14, 404, 606);
    BufferedImage p1 = render(job, 0), p3 = render(job, 1);
    assertEquals(r, bounds(p3, Color.black));
    // The black quarter of page 1 and the red shape each fill half of 404x606, i.e. 202x303.
    assertEquals(new Rectangle(r.x, r.y, 202, 303), bounds(p1, Color.black));
    assertEquals(new Rectangle(r.x + 202, r.y + 303, 202, 303), bounds(p1, Color.red));
    Viewer.close(panel);
  }

  static int prints() throws Exception
  {
    // split with limit -1 keeps trailing empty pieces, so n occurrences always give n+1 pieces.
    return Viewer.reports().split("body=UserId=u1&MsgId=m7&LogType=2", -1).length - 1;
  }

  /** Clicks the panel's print button and hands the settings dialog the job in place of the system's. */
  static PrintImage print(TCImagePanel panel, Rec job) throws Exception
  {
    return print(panel.btnPrint, job);
  }

  static PrintImage print(IconButton button, Rec job) throws Exception
  {
    int reports = prints();
    button.postEvent(new Event(button, Event.MOUSE_UP, null));
    // The report is counted straight after the press, so it goes out before the dialog is used.
    assertEquals(reports + 1, prints());
    PrintImage d = Viewer.showing(PrintImage.class);
    // The dialog's job is private; swapping it makes OK print to the recording job.
    Field f = PrintImage.class.getDeclaredField("job");
    f.setAccessible(true);
    f.set(d, job);
    return d;
  }

  /** The margin fields: left, right, top, bottom. */
  static List<TextField> margins(PrintImage d)
  {
    // The first four text fields in depth-first order are the margins.
    return DialogTest.all(d, TextField.class).subList(0, 4);
  }

  @Test
  public void settingsDialogPrintsOnOkKeepsMarginsAndReportsEachPrint() throws Exception
  {
    File settings = new File(System.getProperty("user.home"), ".tiffy.properties");
    byte[] saved = settings.exists() ? Files.readAllBytes(settings.toPath()) : null;
    settings.delete();
    try
    {
      Viewer.tiff("one.tif", null, 72, 72, new BufferedImage(200, 300, BufferedImage.TYPE_BYTE_BINARY));
      TCImagePanel panel = Viewer.open("one.tif", "-NOGAUGE");
      Rec cancelled = new Rec(true), job = new Rec(true);
      // A cancelled dialog must not keep its edit: the next one shows the left margin as 5 again,
      // and the cancelled job prints nothing.
      PrintImage d = print(panel, cancelled);
      margins(d).get(0).setText("20");
      DialogTest.click(d, PrintDialogLocal.s_cancel);
      d = print(panel, job);
      assertEquals("5", margins(d).get(0).getText());
      for(int i = 0; i < 4; i++)
        margins(d).get(i).setText(String.valueOf(10 + i));
      DialogTest.all(d, Choice.class).get(0).select("Letter");
      DialogTest.click(d, PrintDialogLocal.s_OK);
      assertTrue(Viewer.waitUntil(() -> job.printed != null));
      assertNull(cancelled.printed);
      assertEquals(1, job.printed.getNumberOfPages());
      // Margins 10, 11, 12, 13 mm = 28, 31, 34, 36 points: 722 points high, centred across.
      assertEquals(new Rectangle(64, 34, 481, 722), bounds(render(job, 0), Color.black));
      // Without a printer the error shows in a message box.
      DialogTest.click(print(panel, new Rec(false)), PrintDialogLocal.s_OK);
      OkBox box = DialogTest.box(null);
      assertTrue(DialogTest.labels(box).contains("No printer"));
      DialogTest.click(box, "OK");
      Frame frame = (Frame) panel.getParent().getParent().getParent();
      // Closing the viewer's window stores the margins, read back as hundredths of a millimetre:
      // 10 mm becomes 1000.
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      Hashtable props = ParamUtil.loadProps(null);
      panel = Viewer.open("one.tif", "-NOGAUGE");
      d = print(panel, new Rec(true));
      for(int i = 0; i < 4; i++)
      {
        assertEquals(Integer.valueOf(1000 + 100 * i), props.get(new String[] {"LEFTMARGIN", "RIGHTMARGIN",
                                                                             "TOPMARGIN", "BOTTOMMARGIN"}[i]));
        assertEquals(String.valueOf(10 + i), margins(d).get(i).getText());
      }
      DialogTest.click(d, PrintDialogLocal.s_cancel);
      Viewer.close(panel);
    }
    finally
    {
      settings.delete();
      if(saved != null)
        Files.write(settings.toPath(), saved);
    }
  }

  @Test
  public void printViewPrintsOnlyTheVisiblePart() throws Exception
  {
    // At 72 dpi the 1600x1200 picture is larger than the visible part of the window.
    Viewer.tiff("big.tif", null, 72, 72, Viewer.picture(1600, 1200, BufferedImage.TYPE_BYTE_BINARY));
    TCImagePanel panel = Viewer.open("big.tif", "-NOGAUGE");
    Rec job = new Rec(true);
    PrintImage d = print(panel.btnPrintView, job);
    DialogTest.all(d, Choice.class).get(0).select("A4");
    DialogTest.click(d, PrintDialogLocal.s_OK);
    assertTrue(Viewer.waitUntil(() -> job.printed != null));
    BufferedImage page = render(job, 0);
    // The visible part at 1:1, black and wider than A4 landscape within its margins, spans 14..813.
    Rectangle r = bounds(page, Color.black);
    // The black starts at the 5 mm left margin of 14 points, and the assertion then requires a
    // width of 799.
    assertEquals(new Rectangle(14, r.y, 799, r.height), r);
    assertNull(bounds(page.getSubimage(r.x, r.y, r.width, r.height), Color.white));
    Viewer.close(panel);
  }
}
