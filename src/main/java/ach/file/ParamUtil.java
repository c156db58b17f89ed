package ach.file;

import ach.Gauge;

import java.applet.Applet;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Static helpers for parameters, downloads, file dialogs and the settings kept between runs.
 */
public class ParamUtil
{
  /**
   * The applet that hosts the viewer, or null when it runs on its own.
   */
  public static Container hostContainer = null;

  /**
   * The settings file in the user's home folder.
   */
  static String propsFileName = System.getProperty("user.home") + File.separator + ".tiffy.properties";

  public static void retrieveCodeBase(Applet a)
  {
    hostContainer = a;
  }

  public static String[] retrieveParameters(String s)
  {
    return retrieveParameters(s, ' ');
  }

  /**
   * Splits s at sep; empty pieces are dropped, so "a;;b" gives {"a", "b"}.
   */
  public static String[] retrieveParameters(String s, char sep)
  {
    StringTokenizer st = new StringTokenizer(s, String.valueOf(sep));
    String[] params = new String[st.countTokens()];
    for(int i = 0; i < params.length; i++)
      params[i] = st.nextToken();
    return params;
  }

  public static byte[] netFileToRam(URL u, boolean useGauge) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    copy(u, bos, useGauge);
    return bos.toByteArray();
  }

  public static void netFileToLocalFile(URL u, String fileName, boolean useGauge) throws IOException
  {
    OutputStream os = new FileOutputStream(fileName);
    try
    {
      copy(u, os, useGauge);
    }
    finally
    {
      os.close();
    }
  }

  /**
   * Copies the resource; the gauge shows the share read so far, and its Cancel stops the copy.
   */
  static void copy(URL u, OutputStream os, boolean useGauge) throws IOException
  {
    URLConnection uc = u.openConnection();
    int length = uc.getContentLength();
    InputStream is = uc.getInputStream();
    Gauge gauge = null;
    if(useGauge && Gauge.visible && length > 0)
      gauge = new Gauge("Download", u.toString());
    try
    {
      byte[] buffer = new byte[8192];
      int n, total = 0;
      while((n = is.read(buffer)) > 0)
      {
        os.write(buffer, 0, n);
        total += n;
        if(gauge != null)
        {
          if(gauge.cancelled)
            throw new IOException("Download cancelled");
          gauge.setValue((int) (100L * total / length));
        }
      }
    }
    finally
    {
      is.close();
      if(gauge != null)
        gauge.dispose();
    }
  }

  /**
   * Returns the chosen full path, or null when the dialog is cancelled.
   */
  public static String getFilename(Frame f, FilenameFilter filter, String nameMasks, String path, int mode)
  {
    FileDialog fd = new FileDialog(f, "", mode);
    // A name without a folder starts in the working folder.
    fd.setDirectory(new File(path).getAbsoluteFile().getParent());
    fd.setFile(nameMasks);
    if(filter != null)
      fd.setFilenameFilter(filter);
    fd.show();
    String file = fd.getFile();
    String chosenDir = fd.getDirectory();
    fd.dispose();
    if(file == null)
      return null;
    return chosenDir == null ? file : new File(chosenDir, file).getPath();
  }

  public static Hashtable loadProps(Container parent)
  {
    try
    {
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(propsFileName));
      try
      {
        return (Hashtable) ois.readObject();
      }
      finally
      {
        ois.close();
      }
    }
    catch(Exception e)
    {
      return new Hashtable();
    }
  }

  public static void saveProps(Hashtable props, Container parent)
  {
    try
    {
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(propsFileName));
      try
      {
        oos.writeObject(props);
      }
      finally
      {
        oos.close();
      }
    }
    catch(Exception e)
    {
      System.err.println("Settings not saved: " + e);
    }
  }

  public static byte[] getResourceAsByteArray(String name, Class c) throws IOException
  {
    InputStream is = c.getResourceAsStream(name);
    if(is == null)
      throw new IOException("Resource not found: " + name);
    try
    {
      return is.readAllBytes();
    }
    finally
    {
      is.close();
    }
  }
}
