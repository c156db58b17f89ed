package ach.vectorGraphics;

import java.awt.Color;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads and writes the annotations of a document as XML, one ShapeList per page:
 * <pre>
 * &lt;annotations name="scan.tif"&gt;
 *   &lt;page number="1"&gt;
 *     &lt;shape kind="memo" color="#ff0000" filled="true" points="0.1,0.2 0.4,0.3"&gt;Text&lt;/shape&gt;
 * </pre>
 * Points are relative to the image (0..1); a polygon has closed="true" when it is closed.
 */
public class Annotations
{
  /**
   * One list per page in page order, none null; text that holds no page gives an empty array.
   */
  public ShapeList[] createShapeLists(String xml)
  {
    Vector pages = new Vector();
    try
    {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Unreadable text simply holds no page; the parser should not print it as well.
      db.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e) {}
        public void error(SAXParseException e) {}
        public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
      });
      Document doc = db.parse(new InputSource(new StringReader(xml)));
      Node p = doc.getDocumentElement().getFirstChild();
      for (; p != null; p = p.getNextSibling())
      {
        if (!(p instanceof Element) || !p.getNodeName().equals("page"))
          continue;
        Element page = (Element) p;
        int number = pages.size() + 1;
        if (page.hasAttribute("number"))
          number = Integer.parseInt(page.getAttribute("number").trim());
        while (pages.size() < number)
          pages.addElement(new ShapeList());
        ShapeList list = (ShapeList) pages.elementAt(number - 1);
        for (Node s = page.getFirstChild(); s != null; s = s.getNextSibling())
          if (s instanceof Element && s.getNodeName().equals("shape"))
            readShape((Element) s, list);
      }
    }
    catch (Exception e)
    {
      pages.removeAllElements();
    }
    ShapeList[] lists = new ShapeList[pages.size()];
    pages.copyInto(lists);
    return lists;
  }

  static void readShape(Element e, ShapeList list)
  {
    int kind = -1;
    for (int k = 0; k < ShapeList.KIND_NAMES.length; k++)
      if (e.getAttribute("kind").equals(ShapeList.KIND_NAMES[k]))
        kind = k;
    if (kind < 0)
      return;
    StringTokenizer st = new StringTokenizer(e.getAttribute("points"), " ,\t\r\n");
    int n = st.countTokens() / 2;
    double[] x = new double[n], y = new double[n];
    for (int i = 0; i < n; i++)
    {
      x[i] = Double.parseDouble(st.nextToken());
      y[i] = Double.parseDouble(st.nextToken());
    }
    if (n == 0 || (kind != ShapeList.POLYGON && n != 2))
      return;
    ShapeList.Shape s = new ShapeList.Shape(kind, x, y);
    if (e.hasAttribute("color"))
      s.color = Color.decode(e.getAttribute("color"));
    s.filled = e.getAttribute("filled").equals("true");
    s.closed = e.getAttribute("closed").equals("true");
    if (s.text != null)
      s.text = e.getTextContent();
    list.addShape(s);
  }

  /**
   * The XML of all pages; rootAttributes go into the root element as they are.
   */
  public static String getXMLRepresentation(ShapeList[] lists, String rootAttributes)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n<annotations");
    if (rootAttributes != null && rootAttributes.length() > 0)
      sb.append(' ').append(escape(rootAttributes, false));
    sb.append(">\n");
    for (int i = 0; lists != null && i < lists.length; i++)
    {
      sb.append("  <page number=\"").append(i + 1).append("\">\n");
      for (int j = 0; lists[i] != null && j < lists[i].shapes.size(); j++)
      {
        ShapeList.Shape s = (ShapeList.Shape) lists[i].shapes.elementAt(j);
        sb.append("    <shape kind=\"").append(ShapeList.KIND_NAMES[s.kind]);
        sb.append("\" color=\"#").append(Integer.toHexString((s.color.getRGB() & 0xffffff)
                                                            | 0x1000000).substring(1));
        sb.append("\" filled=\"").append(s.filled);
        if (s.kind == ShapeList.POLYGON)
          sb.append("\" closed=\"").append(s.closed);
        sb.append("\" points=\"");
        for (int k = 0; k < s.x.length; k++)
          sb.append(k > 0 ? " " : "").append(decimal(s.x[k])).append(',').append(decimal(s.y[k]));
        sb.append('"');
        if (s.text != null)
          sb.append('>').append(escape(s.text, true)).append("</shape>\n");
        else
          sb.append("/>\n");
      }
      sb.append("  </page>\n");
    }
    sb.append("</annotations>\n");
    return sb.toString();
  }

  /**
   * Plain decimal notation that reads back to the same double.
   */
  static String decimal(double d)
  {
    return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
  }

  /**
   * Keeps the output ASCII: characters outside printable ASCII become &amp;#n;, and with
   * escapeSpecials the XML special characters are escaped too (rootAttributes, markup already,
   * pass false).
   */
  static String escape(String s, boolean escapeSpecials)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
    {
      int c = s.codePointAt(i);
      if (escapeSpecials && c == '&')
        sb.append("&amp;");
      else if (escapeSpecials && c == '<')
        sb.append("&lt;");
      else if (escapeSpecials && c == '>')
        sb.append("&gt;");
      else if (escapeSpecials && c == '"')
        sb.append("&quot;");
      else if (c < 32 || c > 126)
        sb.append("&#").append(c).append(';');
      else
        sb.append((char) c);
    }
    return sb.toString();
  }
}
