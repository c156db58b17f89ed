package ach.file;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Loads images that lie beside a class as resources (the toolbar icons).
 */
public class ImageLoader
{
  /**
   * A missing resource gives an image that reports an error to its observers.
   */
  public static Image loadImage(String name, Class c)
  {
    try
    {
      return Toolkit.getDefaultToolkit().createImage(ParamUtil.getResourceAsByteArray(name, c));
    }
    catch(Exception e)
    {
      System.err.println("Resource not found: " + name);
      return Toolkit.getDefaultToolkit().createImage(new byte[0]);
    }
  }
}
