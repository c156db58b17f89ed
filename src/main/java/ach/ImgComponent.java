package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Lightweight drawing surface: keeps what it is handed and paints it when its container paints.
 * NavDialog shows its overview picture in one (fitInImage).
 */
public class ImgComponent extends Component implements ImgComponentIntf
{
  Container parent;
  Dimension prefSize = new Dimension(0, 0);
  Image img = null;
  // A width of -1 draws the image at its own size.
  int imgX, imgY, imgWidth = -1, imgHeight = -1;
  ShapeList shapeList = null;
  String errorMsg = null;
  Rectangle exclusion = new Rectangle();
  Image fitImg = null;
  Dimension fitDim;
  int border;

  /**
   * The caller adds the component to parent itself. It registers no listeners, so the mouse
   * events over it go to its container.
   */
  public ImgComponent(Container parent)
  {
    this.parent = parent;
  }

  /**
   * The size given here is also the preferred and minimum size, so pack() keeps it.
   */
  public void resize(int width, int height)
  {
    prefSize = new Dimension(width, height);
    super.resize(width, height);
  }

  public Dimension preferredSize() { return new Dimension(prefSize); }
  public Dimension getPreferredSize() { return preferredSize(); }
  public Dimension minimumSize() { return new Dimension(prefSize); }
  public Dimension getMinimumSize() { return minimumSize(); }

  /**
   * Shows img at fitDim size, centred in the size given to resize (where NavDialog expects it),
   * with a plain frame border pixels wide around it.
   */
  public void fitInImage(Image img, Dimension fitDim, int border)
  {
    fitImg = img;
    this.fitDim = fitDim;
    this.border = border;
    exclusion = new Rectangle((prefSize.width - fitDim.width) / 2 - border,
                              (prefSize.height - fitDim.height) / 2 - border,
                              fitDim.width + 2 * border, fitDim.height + 2 * border);
    repaint();
  }

  public void setBackgroundExclusion(int x, int y, int width, int height)
  {
    exclusion = new Rectangle(x, y, width, height);
  }

  // The draw methods only keep their arguments: the container's paint, which calls them, paints
  // this component afterwards; a repaint() here would start that paint again.
  public void drawImage(Image img, int x, int y)
  {
    drawImage(img, x, y, -1, -1, Image.SCALE_FAST);
  }

  public void drawImage(Image img, int x, int y, int width, int height, int scaleHint)
  {
    this.img = img;
    imgX = x;
    imgY = y;
    imgWidth = width;
    imgHeight = height;
    errorMsg = null;
  }

  public void drawShapes(ShapeList shapeList)
  {
    this.shapeList = shapeList;
  }

  public void drawError(String errorMsg)
  {
    this.errorMsg = errorMsg;
    img = null;
    shapeList = null;
  }

  public void checkFocus()
  {
    ImgCanvas.checkFocus(this);
  }

  public void paint(Graphics g)
  {
    // Only the area outside the exclusion rectangle is cleared.
    Dimension d = size();
    Rectangle r = exclusion;
    g.setColor(getBackground());
    g.fillRect(0, 0, d.width, r.y);
    g.fillRect(0, r.y + r.height, d.width, d.height - r.y - r.height);
    g.fillRect(0, r.y, r.x, r.height);
    g.fillRect(r.x + r.width, r.y, d.width - r.x - r.width, r.height);
    if (fitImg != null)
    {
      int x = (prefSize.width - fitDim.width) / 2, y = (prefSize.height - fitDim.height) / 2;
      g.setColor(Color.darkGray);
      for (int i = 1; i <= border; i++)
        g.drawRect(x - i, y - i, fitDim.width + 2 * i - 1, fitDim.height + 2 * i - 1);
      g.drawImage(fitImg, x, y, fitDim.width, fitDim.height, this);
    }
    if (errorMsg != null)
    {
      ImgCanvas.drawLines(g, errorMsg);
      return;
    }
    if (img != null)
    {
      if (imgWidth < 0)
        g.drawImage(img, imgX, imgY, this);
      else
        g.drawImage(img, imgX, imgY, imgWidth, imgHeight, this);
    }
    if (shapeList != null)
      shapeList.drawAll(g, true);
  }
}
