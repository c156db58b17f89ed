package ach.vectorGraphics;

import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Edits the shapes of one ShapeList with the mouse. Mode 1, the pointer, tags shapes and drags
 * them; modes 2 to 7 (rectangle, oval, polygon, memo, text, stamp) are only held, as this edition
 * shows no annotation tool panel.
 */
public class GraphicEditor
{
  /**
   * Pixels a press may miss a shape by.
   */
  static final int TOLERANCE = 3;

  /**
   * The settings ImagePanel keeps between runs (serialized with its properties).
   */
  public int currentStampIdx = 0;
  public Hashtable currentShapeProps = new Hashtable();
  private String[] stamps = {"APPROVED", "REJECTED", "RECEIVED", "CONFIDENTIAL", "COPY"};

  private ShapeList shapeList = null;
  private int mode = 1;
  private boolean pressTaken = false, outlineShown = false;

  /**
   * The owner frame would carry the settings dialog, which this edition does not show.
   */
  public GraphicEditor(Frame owner)
  {
    currentShapeProps.put("COLOR", Color.red);
    currentShapeProps.put("FILLED", Boolean.FALSE);
  }

  public void setShapeList(ShapeList shapeList)
  {
    this.shapeList = shapeList;
    pressTaken = false;
  }

  public void setMode(int mode, Graphics g)
  {
    this.mode = mode;
  }

  /**
   * A press on a shape tags it (the others stay tagged only with Shift) and is taken; a press
   * on empty space untags all and is left to the caller.
   */
  public boolean handleMouseDown(int x, int y, int modifiers, int clickCount, Graphics g)
  {
    pressTaken = false;
    outlineShown = false;
    if (shapeList == null || mode != 1)
      return false;
    ShapeList.Shape s = shapeList.shapeAt(x, y, TOLERANCE);
    // The marks are XOR: drawn once before the change they are erased, once after they show.
    shapeList.drawTagged(g, false);
    if (s == null || (modifiers & Event.SHIFT_MASK) == 0)
      shapeList.untagAll();
    if (s != null)
      s.tagged = true;
    shapeList.drawTagged(g, false);
    pressTaken = s != null;
    return pressTaken;
  }

  /**
   * Moves the tagged shapes with the mouse after a taken press, outlining them in XOR.
   */
  public boolean handleMouseDrag(int oldX, int oldY, int x, int y, int modifiers, Graphics g)
  {
    if (!pressTaken)
      return false;
    if (outlineShown)
      shapeList.drawTagged(g, true);
    shapeList.moveTagged(x - oldX, y - oldY);
    shapeList.drawTagged(g, true);
    outlineShown = true;
    return true;
  }

  public boolean handleMouseUp(int x, int y, int modifiers, Graphics g)
  {
    boolean taken = pressTaken;
    pressTaken = false;
    outlineShown = false;
    return taken;
  }

  /**
   * Keeps the current settings; this edition has no settings dialog.
   */
  public void requestShapeProps()
  {
  }

  public String[] getStamps()
  {
    return stamps;
  }
}
