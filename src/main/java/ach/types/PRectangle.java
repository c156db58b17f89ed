package ach.types;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The rectangle spanned by two corners, whichever way the mouse was dragged.
 */
public class PRectangle extends Rectangle
{
  public PRectangle(Point a, Point b)
  {
    super(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
  }
}
