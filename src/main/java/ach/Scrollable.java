package ach;

/**
 * A view that can be positioned at image coordinates (NavDialog moves ImagePanel through it).
 */
public interface Scrollable
{
  void scrollAbs(int x, int y);
}
