package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the JPEG encoder that older JDKs shipped (removed since); ThumbnailSaver calls it.
 * It writes the JPEG through javax.imageio.
 */
public class JPEGImageEncoder
{
  private OutputStream out;

  JPEGImageEncoder(OutputStream out)
  {
    this.out = out;
  }

  public void encode(BufferedImage bi) throws IOException
  {
    if(!ImageIO.write(bi, "jpg", out))
      throw new IOException("No JPEG writer");
  }
}
