package ach;

/**
 * The page and zoom fields that ImagePanel drives: its own button panel or a JTiffyToolBar.
 */
public interface ToolbarController
{
  void setPageNumText(int pageNum);
  int getPageNum();
  void setNumPagesText(int numPages);
  void setZoomText(double zoomFactor);
  double getZoomFactor(double defaultZoom);
}
