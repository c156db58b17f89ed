package ach;

import ach.vectorGraphics.ShapeList;

import java.awt.Image;

/**
 * The surface ImagePanel.paint draws on: it keeps what it is handed and paints it.
 */
public interface ImgComponentIntf
{
  void resize(int width, int height);
  void checkFocus();
  void setBackgroundExclusion(int x, int y, int width, int height);
  void drawImage(Image img, int x, int y);
  void drawImage(Image img, int x, int y, int width, int height, int scaleHint);
  void drawShapes(ShapeList shapeList);
  void drawError(String errorMsg);
}
