package ach.vectorGraphics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Shows only annotation files (*.xml) in the file dialog.
 */
public class XMLFilenameFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    return name.toLowerCase().endsWith(".xml");
  }
}
