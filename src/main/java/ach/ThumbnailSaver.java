package ach;

import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ThumbnailSaver
{
  /**
   * Each call takes the next id, starting at 36.
   */
  private static int trackerId = 36;

  /** Stores away the given image. In the directory of the given file it
   *  creates a sub-directory of the given name and places a .jpg file
   *  in it, named after the given file.
   *
   *  This method depends on:
   *      com.sun.image.codec.jpeg.JPEGImageEncoder,
   *      java.awt.image.BufferedImage and
   *      com.sun.image.codec.jpeg.JPEGCodec
   *
   *  @param image The image to save.
   *  @param filePath The file next to which the sub-directory is created.
   *  @param thumbnailDirName The name of the sub-directory.
   *
   *  @return The name built for the .jpg file so far, or null if the
   *          directory name is null.
   */
  public static String saveAsJpeg(Image image, String filePath, String thumbnailDirName)
  {
    // Stays null if anything fails before the directory path is built, so the catch-all then
    // returns null.
    String thumbnailFilename = null;

    if(thumbnailDirName == null)
      return null;

    try
    {
      //Look for the right classes and abort if not present.
      Class.forName("com.sun.image.codec.jpeg.JPEGImageEncoder");
      Class.forName("java.awt.image.BufferedImage");

      File f = new File(filePath);

      // getParent() is null for a name without a directory; the resulting exception is swallowed
      // and null is returned.
      thumbnailFilename = f.getParent();
      if (thumbnailFilename.endsWith(File.separator) != true)
        thumbnailFilename += File.separatorChar;

      // Example: filePath "/a/b/doc.tif" with "thumbs" gives "/a/b/thumbs/doc.tif.jpg".
      thumbnailFilename += thumbnailDirName;

      File dir = new File(thumbnailFilename);
      // mkdir() creates one level only; if it fails, the isDirectory() check skips the save and
      // the directory path is returned.
      if (!dir.exists())
        dir.mkdir();

      if (dir.isDirectory())
      {
        //Create the JPG name.
        thumbnailFilename += File.separatorChar;
        thumbnailFilename += f.getName();
        thumbnailFilename += ".jpg";

        //Make sure the image is loaded
        int id = trackerId++;
        MediaTracker mt = new MediaTracker(new Panel());
        mt.addImage(image, id);
        try
        {
          // An interrupt is ignored, so the image may be incomplete. A width or height of -1 then
          // makes BufferedImage throw, and the catch-all swallows it.
          mt.waitForID(id);
        }
        catch(InterruptedException ie)
        {
        }

        int w = image.getWidth(null);
        int h = image.getHeight(null);
        BufferedImage bufferedImage =
          new BufferedImage(w, h,
          BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(image, new AffineTransform(), null);
        g2d.dispose();

        //Attempt to save the jpeg to the specified file.
        try
        {
          OutputStream outstream = new FileOutputStream(thumbnailFilename);
          try
          {
            JPEGCodec.createJPEGEncoder(outstream).encode(bufferedImage);
          }
          finally
          {
            outstream.close();
          }
        }
        catch(IOException ioe)
        {
        }
      }
    }
    catch(Throwable t) //Catches all, classnotfound, errornotfound, etc.
    {
    }

    // The name is returned even when encoding failed and no file was written.
    return thumbnailFilename;
  }
}
