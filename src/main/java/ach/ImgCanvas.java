package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;

/**
 * The canvas ImagePanel draws on: it keeps the image, shapes or error text handed to it and paints
 * them, clearing only the background outside the image.
 */
public class ImgCanvas extends Canvas implements ImgComponentIntf
{
  Panel parent;
  Image img = null;
  // A width of -1 draws the image at its own size.
  int imgX, imgY, imgWidth = -1, imgHeight = -1;
  int scaleHint = Image.SCALE_FAST;
  ShapeList shapeList = null;
  String errorMsg = null;
  Rectangle exclusion = new Rectangle();

  /**
   * The caller adds the canvas to parent itself. No listeners are registered, so mouse and key
   * events travel as 1.0 events up to ImagePanel.handleEvent with the canvas as target.
   */
  public ImgCanvas(Panel parent)
  {
    this.parent = parent;
    setFocusable(true);
  }

  public void setBackgroundExclusion(int x, int y, int width, int height)
  {
    exclusion = new Rectangle(x, y, width, height);
  }

  public void drawImage(Image img, int x, int y)
  {
    drawImage(img, x, y, -1, -1, scaleHint);
  }

  public void drawImage(Image img, int x, int y, int width, int height, int scaleHint)
  {
    this.img = img;
    imgX = x;
    imgY = y;
    imgWidth = width;
    imgHeight = height;
    this.scaleHint = scaleHint;
    errorMsg = null;
    repaint();
  }

  public void drawShapes(ShapeList shapeList)
  {
    this.shapeList = shapeList;
    repaint();
  }

  public void drawError(String errorMsg)
  {
    this.errorMsg = errorMsg;
    img = null;
    shapeList = null;
    repaint();
  }

  /**
   * Takes the focus only while nothing in its focused window has it, so a page or zoom field
   * being edited keeps it.
   */
  public void checkFocus()
  {
    checkFocus(this);
  }

  static void checkFocus(Component comp)
  {
    Component c = comp;
    while (c != null && !(c instanceof Window))
      c = c.getParent();
    if (c != null && ((Window) c).isFocused() && ((Window) c).getFocusOwner() == null)
      comp.requestFocus();
  }

  public boolean mouseDown(Event evt, int x, int y)
  {
    // Keys typed after a click reach ImagePanel through the canvas; false passes the event on.
    requestFocus();
    return false;
  }

  /**
   * Clears only the bands around the exclusion rectangle, then paints: the image area is
   * drawn over without being cleared first, which avoids flicker.
   */
  public void update(Graphics g)
  {
    Dimension d = size();
    Rectangle r = exclusion;
    g.clearRect(0, 0, d.width, r.y);
    g.clearRect(0, r.y + r.height, d.width, d.height - r.y - r.height);
    g.clearRect(0, r.y, r.x, r.height);
    g.clearRect(r.x + r.width, r.y, d.width - r.x - r.width, r.height);
    paint(g);
  }

  /**
   * One line per CRLF-separated part, from the top left corner.
   */
  static void drawLines(Graphics g, String text)
  {
    FontMetrics fm = g.getFontMetrics();
    g.setColor(Color.black);
    int y = 5 + fm.getAscent();
    int li;
    while ((li = text.indexOf("\r\n")) >= 0)
    {
      g.drawString(text.substring(0, li), 5, y);
      y += fm.getHeight();
      text = text.substring(li + 2);
    }
    g.drawString(text, 5, y);
  }

  public void paint(Graphics g)
  {
    if (errorMsg != null)
    {
      drawLines(g, errorMsg);
      return;
    }
    if (img != null)
    {
      if (imgWidth < 0)
        g.drawImage(img, imgX, imgY, this);
      else
      {
        if (scaleHint == Image.SCALE_SMOOTH && g instanceof Graphics2D)
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, imgX, imgY, imgWidth, imgHeight, this);
      }
    }
    if (shapeList != null)
      shapeList.drawAll(g, true);
  }
}
