package ach;

import java.awt.image.RGBImageFilter;

/**
 * Turns an icon into the light grey one of a disabled IconButton, keeping its transparency.
 */
public class DisabledImageFilter extends RGBImageFilter
{
  public DisabledImageFilter()
  {
    canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb)
  {
    int gray = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    // Halfway to white: black becomes mid grey, white stays white
    gray = (gray + 255) / 2;
    return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | gray;
  }
}
