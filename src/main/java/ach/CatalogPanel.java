package ach;

import ach.file.ParamUtil;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;
import java.util.Vector;

/**
 * Scrollable column of page thumbnails shown beside ImagePanel. The thumbnails load in the
 * background; clicking one opens its page through ImagePanel's Enter key.
 */
public class CatalogPanel extends Panel
{
  boolean showNames;      // the name of each entry is written under its thumbnail
  String thumbnailDir;    // sub-directory where thumbnails of local files are saved, or null
  boolean multiSelect;    // several entries may be selected at once
  Vector entries = new Vector();
  Dimension thumbSize = new Dimension(0, 0);
  int gap = 0;            // pixels around each thumbnail
  volatile int loadId = 0;  // counts addImageList calls; an older loader stops
  Font nameFont = new Font("Dialog", Font.PLAIN, 10);
  ThumbList list = new ThumbList();
  Scrollbar sb = new Scrollbar(Scrollbar.VERTICAL);

  /** One thumbnail: the name ImagePanel knows the page by, and its picture (null: empty box). */
  static class Entry
  {
    String name;
    Image img;
    int width, height;
    boolean selected = false;

    Entry(String name, Image img, int width, int height)
    {
      this.name = name;
      this.img = img;
      this.width = width;
      this.height = height;
    }
  }

  public CatalogPanel(boolean showNames, String thumbnailDir, boolean multiSelect)
  {
    this.showNames = showNames;
    this.thumbnailDir = thumbnailDir;
    this.multiSelect = multiSelect;
    setLayout(new BorderLayout());
    // Neither part takes the focus from the image canvas when clicked
    list.setFocusable(false);
    sb.setFocusable(false);
    list.setBackground(Color.white);
    add("Center", list);
    add("East", sb);
  }

  /**
   * Keeps the width the panel was given with setSize.
   */
  public Dimension preferredSize()
  {
    Dimension d = super.preferredSize();
    if (size().width > 0)
      d.width = size().width;
    return d;
  }

  /**
   * Shows the given names in place of the current list, each as an empty box at first, and loads
   * their thumbnails (at most thumbSize, gap pixels apart) in a background thread. A multi-page
   * file becomes one entry per page, "name[n]". When all are loaded, the parent gets an Event
   * with id ImagePanel.CATALOGFINISHED and the entry names (String[]) as arg.
   */
  public void addImageList(String[] names, Dimension thumbSize, int gap)
  {
    this.thumbSize = new Dimension(thumbSize);
    this.gap = gap;
    loadId++;
    entries = new Vector();
    Entry[] placeholders = new Entry[names.length];
    for (int i = 0; i < names.length; i++)
    {
      placeholders[i] = new Entry(names[i], null, 0, 0);
      entries.addElement(placeholders[i]);
    }
    // Names are resolved like ImagePanel's slides: against the hosting applet's document base
    URL docBase = null;
    for (Container c = getParent(); c != null; c = c.getParent())
      if (c instanceof Applet)
      {
        try
        {
          docBase = ((Applet) c).getDocumentBase();
        }
        catch (Throwable e)
        {
        }
        break;
      }
    Loader loader = new Loader(loadId, placeholders, docBase, getParent());
    loader.setDaemon(true);
    loader.start();
    updateScrollbar();
    list.repaint();
  }

  public String[] getSelected()
  {
    Vector v = new Vector();
    for (int i = 0; i < entries.size(); i++)
      if (((Entry) entries.elementAt(i)).selected)
        v.addElement(((Entry) entries.elementAt(i)).name);
    String[] names = new String[v.size()];
    v.copyInto(names);
    return names;
  }

  /**
   * Marks or unmarks one entry and scrolls a marked one into view; an index outside the list is
   * ignored. Without multiSelect, marking one unmarks the others.
   */
  public void setSelected(int index, boolean on)
  {
    if (index < 0 || index >= entries.size())
      return;
    if (on && !multiSelect)
      setSelectedAll(false);
    ((Entry) entries.elementAt(index)).selected = on;
    if (on)
    {
      int cellHeight = cellHeight(), y = index * cellHeight;
      int top = sb.getValue(), visible = list.size().height;
      if (y < top)
        sb.setValue(y);
      else if (y + cellHeight > top + visible)
        sb.setValue(y + cellHeight - visible);
    }
    list.repaint();
  }

  public void setSelectedAll(boolean on)
  {
    for (int i = 0; i < entries.size(); i++)
      ((Entry) entries.elementAt(i)).selected = on;
    list.repaint();
  }

  int cellHeight()
  {
    int h = thumbSize.height + 2 * gap;
    if (showNames)
      h += getFontMetrics(nameFont).getHeight();
    return Math.max(1, h);
  }

  void updateScrollbar()
  {
    int visible = list.size().height, total = entries.size() * cellHeight();
    sb.setValues(Math.min(sb.getValue(), Math.max(0, total - visible)), visible, 0,
                 Math.max(total, visible));
    sb.setLineIncrement(Math.max(1, cellHeight() / 4));
    sb.setPageIncrement(Math.max(1, visible));
  }

  public void layout()
  {
    super.layout();
    updateScrollbar();
  }

  public boolean handleEvent(Event evt)
  {
    // The scrollbar's events stay here: ImagePanel would take them for its own.
    if (evt.target == sb)
    {
      list.repaint();
      return true;
    }
    return super.handleEvent(evt);
  }

  /**
   * Selects only the clicked entry and sends Enter to ImagePanel, which opens the selected page.
   */
  void choose(int index)
  {
    setSelectedAll(false);
    setSelected(index, true);
    Container p = getParent();
    if (p != null)
      p.postEvent(new Event(p, 0, Event.KEY_PRESS, 0, 0, '\n', 0));
  }

  /** Draws the entries visible at the scrollbar's position. */
  class ThumbList extends Canvas
  {
    public void paint(Graphics g)
    {
      Dimension d = size();
      int cellHeight = cellHeight(), top = sb.getValue();
      int x = (d.width - thumbSize.width) / 2;
      g.setFont(nameFont);
      FontMetrics fm = g.getFontMetrics();
      Vector v = entries;
      for (int i = top / cellHeight; i < v.size() && i * cellHeight - top < d.height; i++)
      {
        Entry e = (Entry) v.elementAt(i);
        int y = i * cellHeight - top;
        if (e.selected)
        {
          g.setColor(new Color(0, 0, 128));
          g.fillRect(x - gap, y, thumbSize.width + 2 * gap, cellHeight);
        }
        g.setColor(Color.gray);
        g.drawRect(x - 1, y + gap - 1, thumbSize.width + 1, thumbSize.height + 1);
        if (e.img != null)
          g.drawImage(e.img, x + (thumbSize.width - e.width) / 2,
                      y + gap + (thumbSize.height - e.height) / 2, this);
        if (showNames)
        {
          // The name without its path, centred when it fits
          String s = e.name.substring(Math.max(e.name.lastIndexOf('/'), e.name.lastIndexOf('\\')) + 1);
          g.setColor(e.selected ? Color.white : Color.black);
          g.drawString(s, x + Math.max(0, (thumbSize.width - fm.stringWidth(s)) / 2),
                       y + gap + thumbSize.height + fm.getAscent());
        }
      }
    }

    public boolean mouseDown(Event evt, int x, int y)
    {
      int i = (y + sb.getValue()) / cellHeight();
      if (i < entries.size())
        choose(i);
      return true;
    }
  }

  /**
   * Replaces a placeholder with the entries loaded for it, or (with no placeholder) tells the
   * panel owner that all are loaded. Runs on the event thread, where the list is kept.
   */
  class Update implements Runnable
  {
    int id;
    Entry placeholder;
    Entry[] loaded;
    Container owner;

    Update(int id, Entry placeholder, Entry[] loaded, Container owner)
    {
      this.id = id;
      this.placeholder = placeholder;
      this.loaded = loaded;
      this.owner = owner;
    }

    public void run()
    {
      if (id != loadId)
        return;
      if (placeholder != null)
      {
        int i = entries.indexOf(placeholder);
        loaded[0].selected = placeholder.selected;
        entries.removeElementAt(i);
        for (int j = 0; j < loaded.length; j++)
          entries.insertElementAt(loaded[j], i + j);
      }
      else if (owner != null)
      {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++)
          names[i] = ((Entry) entries.elementAt(i)).name;
        owner.postEvent(new Event(CatalogPanel.this, ImagePanel.CATALOGFINISHED, names));
      }
      updateScrollbar();
      list.repaint();
    }
  }

  /** Loads the thumbnails of one addImageList call, one name after the other. */
  class Loader extends Thread implements ImgProdObserver
  {
    int id;
    Entry[] placeholders;
    URL docBase;
    Container owner;
    Dimension size = new Dimension(thumbSize);
    Toolkit toolkit = getToolkit();
    ImageProducer producer;
    String errorMsg;
    int numPages;

    Loader(int id, Entry[] placeholders, URL docBase, Container owner)
    {
      this.id = id;
      this.placeholders = placeholders;
      this.docBase = docBase;
      this.owner = owner;
    }

    public void run()
    {
      for (int i = 0; i < placeholders.length && id == loadId; i++)
        EventQueue.invokeLater(new Update(id, placeholders[i], load(placeholders[i].name), null));
      EventQueue.invokeLater(new Update(id, null, null, owner));
    }

    public void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo info)
    {
      this.producer = producer;
      this.errorMsg = errorMsg;
    }

    /**
     * The entries of one name: one per page of a multi-page file ("name[n]"), else the name
     * itself; an entry without picture where loading fails.
     */
    Entry[] load(String name)
    {
      // "scan.tif[3]" stands for page 3 of scan.tif, as in ImagePanel.slideToImageInfo
      String fileName = name;
      int page = 0;
      if (name.endsWith("]"))
      {
        int li = name.lastIndexOf('[');
        if (li > 0)
        {
          page = 1;
          try
          {
            page = Integer.parseInt(name.substring(li + 1, name.length() - 1));
          }
          catch (Exception e)
          {
          }
          fileName = name.substring(0, li);
        }
      }
      URL url = null;
      try
      {
        url = new URL(docBase, fileName);
      }
      catch (Exception e)
      {
        try
        {
          url = new URL(fileName);
        }
        catch (Exception e2)
        {
          // a local file
        }
      }
      byte[] data;
      try
      {
        // Fetched once, without a gauge, and used for every page
        data = ParamUtil.netFileToRam((url != null) ? url : new File(fileName).toURI().toURL(), false);
      }
      catch (Throwable e)
      {
        return new Entry[] { new Entry(name, null, 0, 0) };
      }
      String filePath = (url == null) ? new File(fileName).getAbsolutePath() : null;
      EMemImageSource src = loadPage(fileName, url, data, Math.max(page, 1));
      if (src == null)
        return new Entry[] { new Entry(name, null, 0, 0) };
      if (page > 0 || numPages <= 1)
        return new Entry[] { thumbnail(name, src, filePath) };
      Entry[] pages = new Entry[numPages];
      pages[0] = thumbnail(name + "[1]", src, filePath);
      for (int p = 2; p <= pages.length; p++)
      {
        src = loadPage(fileName, url, data, p);
        pages[p - 1] = (src != null) ? thumbnail(name + "[" + p + "]", src, null)
                                     : new Entry(name + "[" + p + "]", null, 0, 0);
      }
      return pages;
    }

    /** One page in memory, or null; numPages is set from the file. */
    EMemImageSource loadPage(String fileName, URL url, byte[] data, int page)
    {
      ImageInfo imgInfo = new ImageInfo();
      imgInfo.imgName = fileName;
      imgInfo.imgURL = url;
      imgInfo.page = page;
      imgInfo.imgFileBA = data;
      imgInfo.setAsynchronousTools(toolkit, this, false);
      producer = null;
      errorMsg = null;
      try
      {
        imgInfo.createImageProducer();
      }
      catch (Throwable e)
      {
      }
      if (producer == null || (errorMsg != null && errorMsg.length() > 0))
        return null;
      numPages = imgInfo.numPages;
      EMemImageSource src;
      if (producer instanceof EMemImageSource)
        src = (EMemImageSource) producer;
      else
      {
        src = new EMemImageSource(producer, false);
        while (!src.isComplete() && src.errorMsg == null)
        {
          try
          {
            Thread.sleep(50);
          }
          catch (InterruptedException e)
          {
            src.abort();
          }
        }
      }
      if (src.errorMsg != null || src.width <= 0 || src.height <= 0)
        return null;
      return src;
    }

    /** The page scaled to fit the thumbnail size, keeping its ratio. */
    Entry thumbnail(String name, EMemImageSource src, String filePath)
    {
      Dimension fit = NavDialog.calcFitInDim(size, new Dimension(src.width, src.height));
      int w = Math.max(1, fit.width), h = Math.max(1, fit.height);
      Image img = createImage(src.extractMemImgRegion(0, 0, src.width, src.height, w, h));
      if (thumbnailDir != null && filePath != null)
        ThumbnailSaver.saveAsJpeg(img, filePath, thumbnailDir);
      return new Entry(name, img, w, h);
    }
  }
}
