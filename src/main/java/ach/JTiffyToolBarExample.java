package ach;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

/**
 * Example of a program that embeds the viewer: a TCImagePanel without its own button panel, driven
 * by a JTiffyToolBar. The language file and the report page are looked up beside the image.
 * Usage: java ach.JTiffyToolBarExample http://127.0.0.1:8080/sample.tif
 */
public class JTiffyToolBarExample
{
  public static void main(String[] args) throws Exception
  {
    URL image = new URL(new File(".").toURI().toURL(), args[0]);
    Frame frame = new Frame(args[0]);
    frame.setLayout(new BorderLayout());
    final TCImagePanel panel = new TCImagePanel(frame, image, args[0], "-SAVE", false, "user1", "msg1",
                                                image, "english.lng", 0, "report.asp?");
    // Closing the window ends the program through the panel's cleanUp. A listener, because once a
    // file dialog has put one on the frame the 1.0 WINDOW_DESTROY no longer comes.
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        panel.cleanUp();
      }
    });
    JTiffyToolBar toolBar = new JTiffyToolBar(panel.dc);
    toolBar.setImagePanel(panel);
    frame.add("North", toolBar);
    frame.add("Center", panel);
    frame.setSize(900, 700);
    frame.show();
    // An image loaded before the window showed had its repaint dropped, and no expose reaches the
    // panel under its canvas: paint it now.
    panel.repaint();
    panel.updatePageNum();
  }
}
