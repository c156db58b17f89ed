package ach.image;

import ach.vectorGraphics.ShapeList;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

/**
 * Java 2 printing (java.awt.print): collects image pages into a Book and prints it.
 * The job and book are passed as Object so that callers need not load these classes.
 */
public class PrintImage2
{
  /**
   * The page format chosen in PrintImage's dialog, per PrinterJob; a job without one uses its
   * defaultPage(). print (and so printBook) removes the entry.
   */
  static Hashtable formats = new Hashtable();

  static PageFormat getPageFormat(Object job)
  {
    PageFormat pf = (PageFormat) formats.get(job);
    return (pf != null) ? pf : ((PrinterJob) job).defaultPage();
  }

  /**
   * The imageable width and height of the job's page in 1/72 inch.
   */
  public static Dimension getPageDimension(Object job)
  {
    PageFormat pf = getPageFormat(job);
    return new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight());
  }

  /**
   * Appends one page to book (a new Book when null) and returns the book. The page draws img at
   * (x, y) from the imageable origin in w by h points, with the shapes of props "ANNOTATIONS"
   * over it. imgW, imgH and d are the image and print sizes the caller computed; the drawing
   * only needs the rectangle.
   */
  public static Object printImage(Object job, Object book, Image img, int imgW, int imgH,
                                  Dimension d, int x, int y, int w, int h, Hashtable props)
  {
    Book b = (book == null) ? new Book() : (Book) book;
    // The printer graphics skip an image that is not fully produced yet
    MediaTracker mt = new MediaTracker(new Canvas());
    mt.addImage(img, 0);
    try { mt.waitForID(0); } catch (InterruptedException e) { }
    b.append(new ImagePage(img, new Rectangle(x, y, w, h),
                           (ShapeList) props.get("ANNOTATIONS")), getPageFormat(job));
    return b;
  }

  /**
   * Prints the collected book; a null book prints nothing. Errors go to stderr.
   */
  public static void printBook(Object job, Object book)
  {
    try
    {
      print(job, book);
    }
    catch (PrinterException e)
    {
      e.printStackTrace();
    }
  }

  static void print(Object job, Object book) throws PrinterException
  {
    formats.remove(job);
    if (book == null)
      return;
    ((PrinterJob) job).setPageable((Book) book);
    ((PrinterJob) job).print();
  }

  /**
   * One printed page: the image in its rectangle, the annotations mapped onto it.
   */
  static class ImagePage implements Printable
  {
    Image img;
    Rectangle r;
    ShapeList shapes;

    ImagePage(Image img, Rectangle r, ShapeList shapes)
    {
      this.img = img;
      this.r = r;
      this.shapes = shapes;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex)
    {
      ((Graphics2D) g).translate(pf.getImageableX(), pf.getImageableY());
      g.drawImage(img, r.x, r.y, r.width, r.height, null);
      if (shapes != null)
      {
        shapes.applyBounds(new Rectangle(r));
        shapes.drawAll(g, false);
      }
      return PAGE_EXISTS;
    }
  }
}
