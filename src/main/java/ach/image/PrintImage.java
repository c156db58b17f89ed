/*
 * Shows a modal print-settings dialog for one EMemImageSource and, on OK, prints it or hands a
 * page range to a BatchPrinter. The constructor fills the fields from props (margins, PAGERANGE)
 * and from the source's size and dpi. run shows the dialog, writes the margins back into props and
 * prints through the shared PrinterJob. pageFormat and place turn the fields into paper geometry
 * and an image rectangle; the printout and the Preview canvas both use them. Fields hold
 * millimetres, props and the helpers use 1/100 mm, and placement is in points.
 */
package ach.image;

import ach.OkBox;
import ach.PrintDialogLocal;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

/**
 * Print settings dialog (page format, margins, range, size, location) and printing of an image
 * source through java.awt.print; run() shows the dialog and prints on OK.
 */
public class PrintImage extends Dialog implements Runnable
{
  /**
   * The settings dialog while it is showing.
   */
  static PrintImage current;

  private Frame owner;
  private EMemImageSource src;
  private Hashtable props;
  private BatchPrinter bp;
  /**
   * Obtained once per dialog: pageFormat validates against it, run prints through it, and it is
   * the key under which the page format is stored in PrintImage2.formats.
   */
  private PrinterJob job = PrinterJob.getPrinterJob();
  private Image img;
  /**
   * Set only by the OK button; run prints only when it is true.
   */
  private boolean ok = false;

  private Choice paper = new Choice();
  private CheckboxGroup orientGroup = new CheckboxGroup();
  private Checkbox portrait, landscape;
  /**
   * Left, right, top, bottom margin: props keys, values in 1/2540 inch (defaults as
   * ImagePanel.autoPrintImage), fields in mm.
   */
  static final String[] MARGIN_KEYS = { "LEFTMARGIN", "RIGHTMARGIN", "TOPMARGIN", "BOTTOMMARGIN" };
  /**
   * In the order of MARGIN_KEYS; props values replace these defaults, and margin(i) falls back to
   * them while a field holds no number.
   */
  private int[] marginValues = { 500, 500, 500, 1000 };
  private TextField[] margins = new TextField[4];
  private CheckboxGroup rangeGroup = new CheckboxGroup();
  private Checkbox currentPage, allPages, selection;
  private TextField selField = new TextField(8);
  private CheckboxGroup sizeGroup = new CheckboxGroup();
  private Checkbox fitToPage, origSize, userSize;
  private Checkbox keepProp = new Checkbox(PrintDialogLocal.s_keepProp, true);
  private TextField userW = new TextField(5), userH = new TextField(5);
  private CheckboxGroup locGroup = new CheckboxGroup();
  private Checkbox centerPage, locateAt;
  private TextField atX = new TextField("0", 5), atY = new TextField("0", 5);
  private Checkbox showPreview = new Checkbox(PrintDialogLocal.s_showPreview, true);
  private Preview preview = new Preview();
  private Button okButton = new Button("  " + PrintDialogLocal.s_OK + "  ");
  private Button cancelButton = new Button(" " + PrintDialogLocal.s_cancel + " ");

  private GridBagLayout gb = new GridBagLayout();
  private Panel form = new Panel();

  public PrintImage(Frame owner, EMemImageSource src, Hashtable props, BatchPrinter bp)
  {
    super(owner, PrintDialogLocal.s_pageSettings, true);
    this.owner = owner;
    this.src = src;
    this.props = props;
    this.bp = bp;
    // Drawn by the preview and printed for the current-page case; it reads the same source as src.
    img = getToolkit().createImage(src);

    paper.addItem("A4");
    paper.addItem("Letter");
    // The printer's default paper chooses the initial format: 612 points wide is Letter.
    if (Math.round(job.defaultPage().getPaper().getWidth()) == 612)
      paper.select(1);
    // A wider than tall image starts in landscape; a square one starts in portrait.
    boolean wide = src.width > src.height;
    portrait = new Checkbox(PrintDialogLocal.s_portrait, orientGroup, !wide);
    landscape = new Checkbox(PrintDialogLocal.s_landscape, orientGroup, wide);
    for (int i = 0; i < 4; i++)
    {
      // A value under a margin key must be an Integer, or this cast throws ClassCastException.
      Integer m = (Integer) props.get(MARGIN_KEYS[i]);
      if (m != null)
        marginValues[i] = m.intValue();
      margins[i] = new TextField(mm(marginValues[i]), 4);
    }
    // All pages and a selection exist only for the whole source of a multi-page document.
    boolean multi = "ALL".equals(props.get("PAGERANGE"));
    currentPage = new Checkbox(PrintDialogLocal.s_currentPage, rangeGroup, true);
    allPages = new Checkbox(PrintDialogLocal.s_allPages, rangeGroup, false);
    selection = new Checkbox(PrintDialogLocal.s_selection, rangeGroup, false);
    if (!multi)
    {
      allPages.disable();
      selection.disable();
      selField.disable();
    }
    fitToPage = new Checkbox(PrintDialogLocal.s_fitToPage, sizeGroup, true);
    origSize = new Checkbox(PrintDialogLocal.s_origSize, sizeGroup, false);
    userSize = new Checkbox(PrintDialogLocal.s_userSize, sizeGroup, false);
    // The user size starts at the original size.
    userW.setText(mm(src.width * 2540 / dpi(src.horizDpi)));
    // Example: 1700 pixels at 200 dpi give 1700*2540/200 = 21590, shown as "215.9".
    userH.setText(mm(src.height * 2540 / dpi(src.vertDpi)));
    centerPage = new Checkbox(PrintDialogLocal.s_centerPage, locGroup, true);
    locateAt = new Checkbox(PrintDialogLocal.s_locateAt, locGroup, false);

    form.setLayout(gb);
    addRow(PrintDialogLocal.s_pageFormat, line(paper, null, null, null, null, null));
    addRow(PrintDialogLocal.s_orientation, line(portrait, landscape, null, null, null, null));
    addRow(PrintDialogLocal.s_margins, line(new Label(PrintDialogLocal.s_leftright), margins[0],
                                             margins[1], new Label("mm"), null, null));
    addRow("", line(new Label(PrintDialogLocal.s_topbottom), margins[2], margins[3],
                    new Label("mm"), null, null));
    addRow(PrintDialogLocal.s_range, line(new Label(PrintDialogLocal.s_pageRange + ":"),
                                           currentPage, allPages, null, null, null));
    addRow("", line(selection, selField, new Label(PrintDialogLocal.s_example + " 1,3-5"),
                    null, null, null));
    addRow(PrintDialogLocal.s_size, line(fitToPage, keepProp, null, null, null, null));
    addRow("", line(origSize, null, null, null, null, null));
    addRow("", line(userSize, userW, new Label("x"), userH, new Label("mm"), null));
    addRow(PrintDialogLocal.s_location, line(centerPage, null, null, null, null, null));
    addRow("", line(locateAt, new Label("x"), atX, new Label("y"), atY, new Label("mm")));
    add("Center", form);

    Panel east = new Panel();
    east.setLayout(new BorderLayout());
    east.add("Center", preview);
    east.add("South", showPreview);
    add("East", east);

    Panel buttons = new Panel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    add("South", buttons);

    pack();
    Dimension ss = getToolkit().getScreenSize();
    // The dialog is centred only on screens of at least 640x480; otherwise it keeps the position
    // pack left it at.
    if (ss.width >= 640 && ss.height >= 480)
      move((ss.width - bounds().width) / 2, (ss.height - bounds().height) / 2);
    setResizable(false);
  }

  /**
   * Shows the modal dialog; on OK stores the margins in props and prints.
   */
  public void run()
  {
    // Set before the blocking show so that removePrintDialog can reach the dialog while it is on
    // screen.
    current = this;
    show();
    current = null;
    if (!ok)
      return;
    // The margins are stored before printing, so they are kept even when the print then fails.
    for (int i = 0; i < 4; i++)
      props.put(MARGIN_KEYS[i], Integer.valueOf(margin(i)));
    try
    {
      // A job without a print service raises the exception that the catch below turns into a
      // message box.
      if (job.getPrintService() == null)
        throw new PrinterException("No printer found");
      PageFormat pf = pageFormat();
      // The format stays registered under this job; it is removed again if printing throws.
      PrintImage2.formats.put(job, pf);
      // The current page is printed from img at the place rectangle; otherwise the batch printer
      // gets the job, 300 dpi and "ALL" or the typed selection text as it stands.
      if (currentPage.getState())
      {
        Rectangle r = place(pf);
        Object book = PrintImage2.printImage(job, null, img, src.width, src.height,
                                             r.getSize(), r.x, r.y, r.width, r.height, props);
        PrintImage2.print(job, book);
      }
      else
        bp.batchPrint(job, 300, allPages.getState() ? "ALL" : selField.getText());
    }
    catch (PrinterException e)
    {
      PrintImage2.formats.remove(job);
      new OkBox(owner, PrintDialogLocal.s_pageSettings, e.toString()).show();
    }
  }

  /**
   * Called before each page is drawn into an AWT PrintJob: removes the settings dialog from the
   * screen if it is still showing.
   */
  public static void removePrintDialog(PrintJob pj)
  {
    // Read once into a local, since run clears current when show returns.
    PrintImage d = current;
    if (d != null)
      d.dispose();
  }

  public boolean handleEvent(Event evt)
  {
    // Closing the window counts as Cancel: ok stays false.
    if (evt.id == Event.WINDOW_DESTROY)
    {
      dispose();
      return true;
    }
    if (evt.id == Event.ACTION_EVENT && evt.target == okButton)
    {
      ok = true;
      dispose();
      return true;
    }
    if (evt.id == Event.ACTION_EVENT && evt.target == cancelButton)
    {
      dispose();
      return true;
    }
    // Any changed setting is shown in the preview at once.
    if (evt.id == Event.ACTION_EVENT || evt.id == Event.KEY_RELEASE
        || evt.id == Event.LOST_FOCUS)
      preview.repaint();
    return false;
  }

  /**
   * The chosen paper and orientation, with the printable area the printer allows on that paper.
   */
  PageFormat pageFormat()
  {
    PageFormat pf = job.defaultPage();
    Paper p = pf.getPaper();
    // A4 is 595.28x841.89 points (210x297 mm), Letter 612x792 (8.5x11 inch).
    if (paper.getSelectedIndex() == 0)
      p.setSize(595.28, 841.89);
    else
      p.setSize(612, 792);
    // The whole sheet is asked for as imageable area; validatePage then shrinks it to what the
    // printer can reach.
    p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
    pf.setPaper(p);
    pf.setOrientation(landscape.getState() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
    return job.validatePage(pf);
  }

  /**
   * Where the image goes, in 1/72 inch from the imageable origin. The margins are taken inside
   * the imageable area and exchanged on a landscape page, as ImagePanel.autoPrintImage does for
   * the pages of a batch.
   */
  Rectangle place(PageFormat pf)
  {
    // Truncated to whole points.
    int w = (int) pf.getImageableWidth(), h = (int) pf.getImageableHeight();
    int lMargin = pt(margin(0)), hMargins = lMargin + pt(margin(1));
    int tMargin = pt(margin(2)), vMargins = tMargin + pt(margin(3));
    // A wider than tall imageable area is taken as landscape: the horizontal total takes the top
    // and bottom sum, and the left offset takes the top margin.
    if (w > h)
    {
      int temp = hMargins;
      hMargins = vMargins;
      vMargins = temp;
      temp = lMargin;
      lMargin = tMargin;
      tMargin = temp;
    }
    // Example: a 595x841 imageable area with margins 500, 500, 500, 1000 gives pt values 14, 14,
    // 14, 28, so pWidth = 567 and pHeight = 799.
    int pWidth = w - hMargins, pHeight = h - vMargins;
    int iw = pWidth, ih = pHeight;
    if (fitToPage.getState())
    {
      // Without keepProp the image is stretched to the whole area inside the margins.
      if (keepProp.getState())
      {
        // Example: a 1700x2200 source in 567x799 gives 567*2200/1700 = 733, which fits, so the
        // image is 567x733.
        if ((long) pWidth * src.height / src.width > pHeight)
          iw = (int) ((long) pHeight * src.width / src.height);
        else
          ih = (int) ((long) pWidth * src.height / src.width);
      }
    }
    else if (origSize.getState())
    {
      // Pixels over dpi in inches, times 72: 1700 pixels at 200 dpi give 612 points.
      iw = (int) (src.width * 72 / dpi(src.horizDpi));
      ih = (int) (src.height * 72 / dpi(src.vertDpi));
    }
    else
    {
      // A field with no number gives 0 here, so the image gets no size on that axis.
      iw = pt(value(userW, 0));
      ih = pt(value(userH, 0));
    }
    // Centred in the area inside the margins; an image larger than that area gets a negative
    // offset.
    if (centerPage.getState())
      return new Rectangle(lMargin + (pWidth - iw) / 2, tMargin + (pHeight - ih) / 2, iw, ih);
    // The typed x and y are measured from the corner inside the left and top margins.
    return new Rectangle(lMargin + pt(value(atX, 0)), tMargin + pt(value(atY, 0)), iw, ih);
  }

  void paintPreview(Graphics g, Dimension d)
  {
    PageFormat pf = pageFormat();
    // The page is scaled with one factor for both axes to fit the canvas less 10 pixels, then
    // centred.
    double scale = Math.min((d.width - 10) / pf.getWidth(), (d.height - 10) / pf.getHeight());
    int pw = (int) (pf.getWidth() * scale), ph = (int) (pf.getHeight() * scale);
    int ox = (d.width - pw) / 2, oy = (d.height - ph) / 2;
    g.setColor(Color.white);
    g.fillRect(ox, oy, pw, ph);
    g.setColor(Color.black);
    g.drawRect(ox, oy, pw, ph);
    Rectangle r = place(pf);
    // The imageable origin plus the placement offset gives the position on the sheet.
    int x = ox + (int) ((pf.getImageableX() + r.x) * scale);
    int y = oy + (int) ((pf.getImageableY() + r.y) * scale);
    // At least one pixel, so a very small placement still shows.
    int w = Math.max(1, (int) (r.width * scale)), h = Math.max(1, (int) (r.height * scale));
    // With the preview switched off only a gray box marks where the image will go.
    if (showPreview.getState())
      g.drawImage(img, x, y, w, h, preview);
    else
    {
      g.setColor(Color.gray);
      g.fillRect(x, y, w, h);
    }
  }

  void addRow(String title, Component c)
  {
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    Label l = new Label(title);
    gb.setConstraints(l, gc);
    form.add(l);
    // REMAINDER ends the grid row after the component, so each addRow call starts a new row.
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(c, gc);
    form.add(c);
  }

  static Panel line(Component a, Component b, Component c, Component d, Component e, Component f)
  {
    Panel p = new Panel();
    p.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
    Component[] cs = { a, b, c, d, e, f };
    // Null slots are skipped, so a row passes up to six components and fills the rest with null.
    for (int i = 0; i < cs.length; i++)
      if (cs[i] != null)
        p.add(cs[i]);
    return p;
  }

  /**
   * Margin i (left, right, top, bottom) in 1/2540 inch; the value from props while the field
   * holds no number.
   */
  int margin(int i)
  {
    return value(margins[i], marginValues[i]);
  }

  /**
   * The millimetres typed in f as 1/100 mm (1/2540 inch); def when the text is no number.
   */
  static int value(TextField f, int def)
  {
    try
    {
      // A comma counts as decimal point and blanks are trimmed: " 12,5 " gives 1250.
      return (int) Math.round(Double.valueOf(f.getText().trim().replace(',', '.')).doubleValue() * 100);
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  /**
   * 1/100 mm as a text in mm: 500 gives "5", 1234 gives "12.34".
   */
  static String mm(double v)
  {
    int i = (int) Math.round(v);
    return (i % 100 == 0) ? String.valueOf(i / 100) : String.valueOf(i / 100.0);
  }

  /**
   * 1/100 mm in 1/72 inch.
   */
  static int pt(int v)
  {
    // Integer division truncates: 500 (5 mm) gives 36000/2540 = 14 points.
    return v * 72 / 2540;
  }

  /**
   * An unknown resolution counts as 72 dpi, one pixel per point.
   */
  static double dpi(double d)
  {
    // Used by the constructor and place for both dpi fields, so a zero or negative dpi never
    // reaches a division.
    return (d > 0) ? d : 72;
  }

  class Preview extends Canvas
  {
    public void paint(Graphics g)
    {
      // Painting goes through the dialog, so the preview always reflects the current field states.
      paintPreview(g, size());
    }

    public Dimension preferredSize()
    {
      return new Dimension(150, 150);
    }
  }
}
