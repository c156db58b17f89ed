/*
 * Reads applet parameters, asks both browser security APIs for privileges, and builds one
 * TCImagePanel inside a bevelled border. Lifecycle methods manage that panel: stop() cleans it up
 * and nulls it, start() rebuilds it through init(), and destroy() cleans it up once more.
 * GetParameters must run before the panel is built, since the constructor takes the parameter
 * fields.
 */
package ach;

import ach.file.ParamUtil;
import ach.image.ImageInfo;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.security.PrivilegeManager;

/**
 * Applet that hosts one TCImagePanel; the public zoom, thumbnail, annotation and loadImage methods
 * only forward to it, so they need a panel created by init() or by start() after a stop().
 */
public class TiffyApplet extends Applet
{
  /**
   * Null before init(), after stop(), or when init() hit a malformed URL; the forwarding methods
   * then throw NullPointerException.
   */
  TCImagePanel imagePanel;

  private String m_Filename   = "";
  private String m_Options    = "";
  private String m_UserID     = "";
  private String m_MsgID      = "";
  private String m_ASP        = "";
  private String m_LNG        = "";
  /**
   * Must hold an integer text, since init() passes it to Integer.parseInt.
   */
  private String m_LngOffset  = "0";

  private final String PARAM_Filename = "Filename";
  private final String PARAM_Options  = "Options";
  private final String PARAM_UserID   = "UserId";
  private final String PARAM_MsgID    = "MsgId";
  private final String PARAM_ASP      = "ASP";
  private final String PARAM_LNG      = "LNG";
  private final String PARAM_LngOffset= "LngOffset";


  public void stop()
  {
    // stop() closes any open OkBox and drops the panel; start() builds it again and shows the
    // OkBox again.
    if(OkBox.currentOkBox != null)
      OkBox.currentOkBox.cleanUp();

    if (imagePanel != null)
      imagePanel.cleanUp();

    imagePanel = null;

    // Requests a collection so the released panel can be reclaimed before any restart.
    System.gc();
}

  public void zoomTo(double zoomFactor)
  {
    imagePanel.zoom(zoomFactor);
  }

  /**
   * A parameter overwrites its field only when present, so absent ones keep the empty-string
   * defaults, or "0" for the offset.
   */
  void GetParameters()
  {
    String paramVal = getParameter( PARAM_Filename );
    if( paramVal != null )
      m_Filename = paramVal;

    paramVal = getParameter( PARAM_Options );
    if( paramVal != null )
      m_Options = paramVal;

    paramVal = getParameter( PARAM_UserID );
    if( paramVal != null )
      m_UserID = paramVal;

    paramVal = getParameter( PARAM_MsgID );
    if( paramVal != null )
      m_MsgID = paramVal;

    paramVal = getParameter( PARAM_ASP );
    if( paramVal != null )
      m_ASP = paramVal;

    paramVal = getParameter( PARAM_LNG );
    if( paramVal != null )
      m_LNG = paramVal;

    paramVal = getParameter( PARAM_LngOffset );
    if( paramVal != null )
      m_LngOffset = paramVal;
  }

  public void destroy()
  {

     if (imagePanel != null) {
         try {
             imagePanel.cleanUp();
         } catch (Throwable t) {
         }
     }
     // Only when the version string is exactly "1.1.5" does destroy() wait two seconds after
     // cleanup.
     if (System.getProperty("java.version").equals("1.1.5")) {
         try {
             Thread.currentThread().sleep(2000); // Wait for 2 seconds
         } catch (InterruptedException e) {
         }
     }
  }

  /**
   * The first block catches Throwable, so a class or privilege error there is printed and init()
   * goes on.
   */
  private void CheckSecurity()
     {
     System.out.println("IE Check");
     try
       {
        System.out.println("IE should work");

        PermissionID pid = PermissionID.SYSTEM;

        PolicyEngine.assertPermission(pid);

        PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
       }
     catch(Throwable cnfe)
       {
        System.out.print(cnfe.getMessage());
       }

     System.out.println("Netscape Check");

     try
       {
       PrivilegeManager.enablePrivilege("UniversalFileAccess");

       PrivilegeManager.enablePrivilege("UniversalDialogModality");
       PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");
       }
     catch(Exception ex)
       {
       System.out.print(ex.getMessage());
       }
    }

  /**
   * The name resolves against the page's document base; if malformed, the error is printed and the
   * panel gets an info whose imgURL was never set.
   */
  public void loadImage(String name)
  {
    ImageInfo imgInfo = new ImageInfo();
    imgInfo.imgName = name;

    try
    {
      imgInfo.imgURL = new URL(getDocumentBase(), name);
    }
    catch(MalformedURLException mue)
    {
      System.err.println(mue.toString());
    }

    imagePanel.loadImage(imgInfo);
  }

  public void zoomOut()
  {
    imagePanel.zoomOut();
  }

  public void toggleThumbnails()
  {
    imagePanel.toggleThumbnails();
  }

  public void start()
  {
    // A panel that stop() dropped is built again.
    if(imagePanel == null)
    {
      // Clears the old bevel panel or error label before init() adds new children; validate() then
      // lays them out.
      removeAll();
      init();
      validate();
    }

    if(OkBox.currentOkBox != null)
      OkBox.showCurrentOkBox();
  }

  public void zoomIn()
  {
    imagePanel.zoomIn();
  }

  public void setAnnotations(String anns)
  {
    imagePanel.setAnnotations(anns);
  }

  public String getAnnotations(boolean unsetModified)
  {
    return imagePanel.getAnnotations(unsetModified);
  }

  public void init()
  {
    CheckSecurity();

    GetParameters();

    setBackground(Color.lightGray);

    setLayout(new BorderLayout());

    ParamUtil.retrieveCodeBase(this);

   try
    {
     URL documentBase = getDocumentBase();

     // A name containing ';' goes as text to the panel's string constructor; any other name is
     // resolved against the document base into one image URL.
     if(m_Filename.indexOf(';') >= 0)
      {
        imagePanel = new TCImagePanel(this, m_Filename, m_Options, true, m_UserID, m_MsgID, documentBase, m_LNG, Integer.parseInt(m_LngOffset), m_ASP);
       }
      else
      {
         System.out.println("m_Filename = " + m_Filename + " m_LNG = " + m_LNG);
         System.out.println("URL = " + getDocumentBase().toString());

         URL imageURL = new URL(getDocumentBase(), m_Filename);
         imagePanel = new TCImagePanel(this, imageURL, m_Filename, m_Options, true, m_UserID, m_MsgID, documentBase, m_LNG, Integer.parseInt(m_LngOffset), m_ASP);
         }

      BevelPanel bPanel = new BevelPanel(2);
      bPanel.add(imagePanel);

      add("Center", bPanel);
    }
    catch(MalformedURLException mue)
    {
      // Shown instead of the viewer when that URL cannot be formed; imagePanel then stays null.
      add(new Label("Can not access image URL \"" +
          m_Filename + "\""));
    }
  }
}
