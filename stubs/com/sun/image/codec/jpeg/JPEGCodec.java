package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * STAND-IN for the JPEG codec factory that older JDKs shipped (removed since); ThumbnailSaver calls it.
 */
public class JPEGCodec
{
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
  {
    return new JPEGImageEncoder(out);
  }
}
