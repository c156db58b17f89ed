/*
 * open reads the tag's attributes with ATTR, sets this host as the applet's stub and context, and
 * ties stop, destroy and dispose to window closing. main exits once the window is closed.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the web browser that hosts the applet: none runs on this JDK. It reads the page's
 * first applet tag and its params, and plays the browser's part: stub, context, a window,
 * init/start, and stop/destroy when the window is closed.
 * Usage: java host.AppletHost http://127.0.0.1:8080/tiffy.html
 */
public class AppletHost implements AppletStub, AppletContext
{
  private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  private URL page, codeBase;
  private Map<String, String> params = new HashMap<String, String>();
  private Map<String, InputStream> streams = new HashMap<String, InputStream>();
  private Applet applet;

  public static void main(String[] args) throws Exception
  {
    Frame frame = open(new URL(args[0]));
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent e)
      {
        System.exit(0);
      }
    });
  }

  /**
   * Shows the page's applet in a new window and starts it; the applet is the window's only child.
   */
  public static Frame open(URL page) throws Exception
  {
    InputStream is = page.openStream();
    String html = new String(is.readAllBytes(), "ISO-8859-1");
    is.close();
    Matcher tag = Pattern.compile("<applet([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
    if(!tag.find())
      throw new IllegalArgumentException("No applet tag in " + page);
    Map<String, String> attrs = attributes(tag.group(1));
    AppletHost host = new AppletHost();
    host.page = page;
    host.codeBase = new URL(page, attrs.containsKey("codebase") ? attrs.get("codebase") : "./");
    Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
    while(param.find())
    {
      Map<String, String> p = attributes(param.group(1));
      host.params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    String code = attrs.get("code").replaceAll("\\.class$", "");
    host.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    host.applet.setStub(host);

    final Frame frame = new Frame(page.toString());
    frame.add("Center", host.applet);
    frame.pack();
    frame.setSize(Integer.parseInt(attrs.get("width")) + frame.getInsets().left + frame.getInsets().right,
                  Integer.parseInt(attrs.get("height")) + frame.getInsets().top + frame.getInsets().bottom);
    frame.setVisible(true);
    host.applet.init();
    host.applet.start();
    frame.validate();
    final Applet a = host.applet;
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        a.stop();
        a.destroy();
        frame.dispose();
      }
    });
    return frame;
  }

  static Map<String, String> attributes(String s)
  {
    Map<String, String> m = new HashMap<String, String>();
    Matcher a = ATTR.matcher(s);
    while(a.find())
      m.put(a.group(1).toLowerCase(), a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5));
    return m;
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  /**
   * The request is ignored, unlike in a browser, which resizes the applet's area; the size stays
   * the one set from the tag's width and height.
   */
  public void appletResize(int width, int height) { }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  /**
   * Gives null for every name, unlike a browser, which returns the page's applet of that name.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
  public void showDocument(URL url) { System.out.println("showDocument: " + url); }
  public void showDocument(URL url, String target) { showDocument(url); }
  public void showStatus(String status) { System.out.println(status); }
  public void setStream(String key, InputStream stream) { streams.put(key, stream); }
  public InputStream getStream(String key) { return streams.get(key); }
  public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
}
