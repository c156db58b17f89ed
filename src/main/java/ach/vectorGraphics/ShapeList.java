/*
 * Holds the annotation shapes of one page in image-relative coordinates (0..1) and caches, per
 * shape, device pixel points from the last rectangle given to applyBounds. Adding, moving and
 * turning shapes remap the changed shapes at once, so drawing, hit tests and the XOR tag marks use
 * matching device points. drawAll paints in list order, so later shapes lie over earlier ones, and
 * shapeAt searches from the end for the same reason. Removing and moving set the modified flag,
 * which only resetModifiedState clears.
 */
package ach.vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The annotation shapes of one page, kept relative to the image (0..1 of its width and height)
 * and mapped by applyBounds onto the rectangle where the image is drawn or printed.
 */
public class ShapeList
{
  /**
   * Shape kinds; the numbers are the editor modes of the tool buttons.
   */
  static final int RECTANGLE = 2, OVAL = 3, POLYGON = 4, MEMO = 5, TEXT = 6, STAMP = 7;
  /**
   * Indexed by kind, so entries 0 and 1 are null; these are the names Annotations writes and reads
   * in the kind attribute.
   */
  static final String[] KIND_NAMES = {null, null, "rectangle", "oval", "polygon", "memo", "text",
                                      "stamp"};
  static final Color MEMO_PAPER = new Color(255, 255, 204);
  /**
   * Side in pixels of each square handle mark; with integer division half is 2, which centres a
   * mark on a corner.
   */
  static final int MARK_SIZE = 5;

  Vector shapes = new Vector();
  /**
   * Empty until the first applyBounds, so shapes added before it map to the origin and moveTagged
   * does nothing.
   */
  private Rectangle bounds = new Rectangle(0, 0, 0, 0);
  private boolean modified = false;

  public ShapeList()
  {
  }

  public boolean isModified()
  {
    return modified;
  }

  public void resetModifiedState()
  {
    modified = false;
  }

  public void applyBounds(Rectangle r)
  {
    // A copy is kept, so later changes to the caller's rectangle do not move the shapes.
    bounds = new Rectangle(r);
    for (int i = 0; i < shapes.size(); i++)
      ((Shape) shapes.elementAt(i)).map(bounds);
  }

  public void drawAll(Graphics g, boolean showTags)
  {
    for (int i = 0; i < shapes.size(); i++)
      ((Shape) shapes.elementAt(i)).draw(g);
    if (showTags)
      drawTagged(g, false);
  }

  public int taggedCount()
  {
    int n = 0;
    for (int i = 0; i < shapes.size(); i++)
      if (((Shape) shapes.elementAt(i)).tagged)
        n++;
    return n;
  }

  public void removeTaggedShapes()
  {
    // Runs backwards so that removing an element does not shift the ones still to be checked.
    for (int i = shapes.size() - 1; i >= 0; i--)
      if (((Shape) shapes.elementAt(i)).tagged)
      {
        shapes.removeElementAt(i);
        modified = true;
      }
  }

  /**
   * 1, 2, 3 turn the shapes 90, 180, 270 degrees clockwise, as the image turns.
   */
  public void applyQuadrantRotation(int quadrants)
  {
    for (int i = 0; i < shapes.size(); i++)
    {
      Shape s = (Shape) shapes.elementAt(i);
      for (int j = 0; j < s.x.length; j++)
      {
        double x = s.x[j], y = s.y[j];
        // Example for 1: the point (0.2, 0.1) becomes (0.9, 0.2). Any other value leaves the
        // points as they are.
        switch (quadrants)
        {
          case 1: s.x[j] = 1 - y; s.y[j] = x; break;
          case 2: s.x[j] = 1 - x; s.y[j] = 1 - y; break;
          case 3: s.x[j] = y; s.y[j] = 1 - x; break;
        }
      }
      // Turning can swap the corners; with 2, (0.1, 0.2) and (0.4, 0.5) become (0.9, 0.8) and
      // (0.6, 0.5), so they are sorted again before mapping.
      s.normalize();
      s.map(bounds);
    }
  }

  // -- package-private helpers for Annotations and GraphicEditor

  void addShape(Shape s)
  {
    // Mapped at once so the new shape can be drawn and hit without another applyBounds.
    s.map(bounds);
    shapes.addElement(s);
  }

  /**
   * The topmost shape at the device point, or null.
   */
  Shape shapeAt(int x, int y, int tolerance)
  {
    for (int i = shapes.size() - 1; i >= 0; i--)
    {
      Shape s = (Shape) shapes.elementAt(i);
      if (s.contains(x, y, tolerance))
        return s;
    }
    return null;
  }

  void untagAll()
  {
    for (int i = 0; i < shapes.size(); i++)
      ((Shape) shapes.elementAt(i)).tagged = false;
  }

  /**
   * Moves the tagged shapes by a distance in device pixels.
   */
  void moveTagged(int dx, int dy)
  {
    // Without a width or height a pixel distance cannot become a fraction. Example: width 400 and
    // dx 20 add 0.05 to each x.
    if ((dx == 0 && dy == 0) || bounds.width <= 0 || bounds.height <= 0)
      return;
    for (int i = 0; i < shapes.size(); i++)
    {
      Shape s = (Shape) shapes.elementAt(i);
      if (s.tagged)
      {
        for (int j = 0; j < s.x.length; j++)
        {
          s.x[j] += dx / (double) bounds.width;
          s.y[j] += dy / (double) bounds.height;
        }
        s.map(bounds);
        modified = true;
      }
    }
  }

  /**
   * The handle marks of the tagged shapes, or with outlines their frames (the feedback while they
   * are dragged), drawn in XOR so that drawing them again erases them.
   */
  void drawTagged(Graphics g, boolean outlines)
  {
    g.setColor(Color.black);
    // XOR against white means drawing the same marks a second time restores the pixels beneath.
    g.setXORMode(Color.white);
    for (int i = 0; i < shapes.size(); i++)
    {
      Shape s = (Shape) shapes.elementAt(i);
      if (s.tagged)
      {
        Rectangle r = s.deviceBounds();
        int half = MARK_SIZE / 2;
        if (outlines)
          g.drawRect(r.x, r.y, r.width, r.height);
        else
        {
          g.fillRect(r.x - half, r.y - half, MARK_SIZE, MARK_SIZE);
          g.fillRect(r.x + r.width - half, r.y - half, MARK_SIZE, MARK_SIZE);
          g.fillRect(r.x - half, r.y + r.height - half, MARK_SIZE, MARK_SIZE);
          g.fillRect(r.x + r.width - half, r.y + r.height - half, MARK_SIZE, MARK_SIZE);
        }
      }
    }
    // Back to normal painting so later drawing on this Graphics is not XORed.
    g.setPaintMode();
  }

  /**
   * One annotation. Rectangle, oval, memo, text and stamp hold two corners (top-left first),
   * a polygon its points; x and y are relative to the image, devX and devY the device points of
   * the last applyBounds.
   */
  static class Shape
  {
    int kind;
    Color color = Color.red;
    boolean filled = false, closed = false, tagged = false;
    double[] x, y;
    String text;
    /**
     * Null until map has run; draw and contains check for that.
     */
    int[] devX, devY;

    Shape(int kind, double[] x, double[] y)
    {
      this.kind = kind;
      this.x = x;
      this.y = y;
      if (kind == MEMO || kind == TEXT || kind == STAMP)
        text = "";
      normalize();
    }

    void normalize()
    {
      // Only two-corner shapes are sorted; a polygon's point order is its outline.
      if (kind != POLYGON && x.length == 2)
      {
        double t;
        if (x[0] > x[1]) { t = x[0]; x[0] = x[1]; x[1] = t; }
        if (y[0] > y[1]) { t = y[0]; y[0] = y[1]; y[1] = t; }
      }
    }

    void map(Rectangle r)
    {
      devX = new int[x.length];
      devY = new int[y.length];
      for (int i = 0; i < x.length; i++)
      {
        // Example: r.x 10, width 200 and x 0.25 give 10 + 50 = 60.
        devX[i] = r.x + (int) Math.round(x[i] * r.width);
        devY[i] = r.y + (int) Math.round(y[i] * r.height);
      }
    }

    Rectangle deviceBounds()
    {
      // Starts as an empty box at the first point and grows to take in each further point.
      Rectangle r = new Rectangle(devX[0], devY[0], 0, 0);
      for (int i = 1; i < devX.length; i++)
        r.add(devX[i], devY[i]);
      return r;
    }

    boolean contains(int px, int py, int tol)
    {
      if (devX == null || devX.length == 0)
        return false;
      if (kind != POLYGON)
      {
        Rectangle r = deviceBounds();
        r.grow(tol, tol);
        return r.contains(px, py);
      }
      if (closed && filled && new Polygon(devX, devY, devX.length).contains(px, py))
        return true;
      // A closed polygon also tests the edge from the last point back to the first, reached by the
      // modulo. An open polygon of one point has no edge and is hit within tol of that point.
      int n = closed ? devX.length : devX.length - 1;
      if (n <= 0)
        return Math.abs(px - devX[0]) <= tol && Math.abs(py - devY[0]) <= tol;
      for (int i = 0; i < n; i++)
      {
        int j = (i + 1) % devX.length;
        if (segmentDistance(px, py, devX[i], devY[i], devX[j], devY[j]) <= tol)
          return true;
      }
      return false;
    }

    static double segmentDistance(int px, int py, int x1, int y1, int x2, int y2)
    {
      double vx = x2 - x1, vy = y2 - y1;
      double len2 = vx * vx + vy * vy;
      // t is the projection of the point onto the segment, clamped to its ends. Example: segment
      // (0,0) to (10,0) and point (15,3) give t = 1.5, clamped to 1, so the distance is √34 ≈
      // 5.83.
      double t = len2 == 0 ? 0 : ((px - x1) * vx + (py - y1) * vy) / len2;
      t = Math.max(0, Math.min(1, t));
      double ex = x1 + t * vx - px, ey = y1 + t * vy - py;
      return Math.sqrt(ex * ex + ey * ey);
    }

    void draw(Graphics g)
    {
      if (devX == null || devX.length == 0)
        return;
      g.setColor(color);
      if (kind == POLYGON)
      {
        if (closed && filled)
          g.fillPolygon(devX, devY, devX.length);
        else if (closed)
          g.drawPolygon(devX, devY, devX.length);
        else
          g.drawPolyline(devX, devY, devX.length);
        return;
      }
      Rectangle r = deviceBounds();
      switch (kind)
      {
        case RECTANGLE:
          if (filled)
            g.fillRect(r.x, r.y, r.width, r.height);
          else
            g.drawRect(r.x, r.y, r.width, r.height);
          break;
        case OVAL:
          if (filled)
            g.fillOval(r.x, r.y, r.width, r.height);
          else
            g.drawOval(r.x, r.y, r.width, r.height);
          break;
        case MEMO:
          // A note: paper-coloured box (when filled), frame and text in the shape colour.
          if (filled)
          {
            g.setColor(MEMO_PAPER);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(color);
          }
          g.drawRect(r.x, r.y, r.width, r.height);
          drawText(g, r, 2, Font.PLAIN, false);
          break;
        case TEXT:
          drawText(g, r, 0, Font.PLAIN, false);
          break;
        case STAMP:
          g.drawRect(r.x, r.y, r.width, r.height);
          // A stamp has a second frame 2 pixels inside the first, and its text sits 4 pixels in,
          // bold and centred.
          g.drawRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4);
          drawText(g, r, 4, Font.BOLD, true);
          break;
      }
    }

    /**
     * The text lines, with the largest font that lets them fit the box less the inset.
     */
    void drawText(Graphics g, Rectangle r, int inset, int style, boolean centered)
    {
      if (text == null || text.length() == 0)
        return;
      int w = r.width - 2 * inset, h = r.height - 2 * inset;
      if (w <= 0 || h <= 0)
        return;
      Vector lines = new Vector();
      int start = 0, end;
      // Splits on '\n'; a trailing newline adds an empty last line that still takes its share of
      // the height.
      while ((end = text.indexOf('\n', start)) >= 0)
      {
        lines.addElement(text.substring(start, end));
        start = end + 1;
      }
      lines.addElement(text.substring(start));
      // First guess: the height shared among the lines, so 60 pixels and 3 lines give size 20.
      int size = Math.max(1, h / lines.size());
      Font font = new Font("SansSerif", style, size);
      FontMetrics fm = g.getFontMetrics(font);
      int widest = 0;
      for (int i = 0; i < lines.size(); i++)
        widest = Math.max(widest, fm.stringWidth((String) lines.elementAt(i)));
      if (fm.getHeight() * lines.size() > h || widest > w)
      {
        // Shrink by the tighter of the two ratios, then by one point until the lines fit the height.
        double f = Math.min(h / (double) (fm.getHeight() * lines.size()),
                            widest > 0 ? w / (double) widest : 1);
        // Say the lines need 69 pixels of 60 and fit the width: f ≈ 0.87, and size 20 becomes 17
        // before the loop checks the height again.
        size = Math.max(1, (int) (size * f));
        font = new Font("SansSerif", style, size);
        fm = g.getFontMetrics(font);
        while (size > 1 && fm.getHeight() * lines.size() > h)
        {
          font = new Font("SansSerif", style, --size);
          fm = g.getFontMetrics(font);
        }
      }
      g.setFont(font);
      // When centred, the block of lines is moved down by half the spare height.
      int top = r.y + inset + (centered ? (h - fm.getHeight() * lines.size()) / 2 : 0);
      for (int i = 0; i < lines.size(); i++)
      {
        String line = (String) lines.elementAt(i);
        int lx = r.x + inset + (centered ? (w - fm.stringWidth(line)) / 2 : 0);
        // drawString takes a baseline, so each line is placed one ascent below its top.
        g.drawString(line, lx, top + fm.getAscent() + i * fm.getHeight());
      }
    }
  }
}
