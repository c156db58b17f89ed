package ach;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Panel with a raised 3D border of the given width around its one child (added in the centre).
 */
public class BevelPanel extends Panel
{
  int bevelWidth;

  public BevelPanel(int width)
  {
    bevelWidth = width;
    setLayout(new BorderLayout());
  }

  public Insets insets()
  {
    return new Insets(bevelWidth, bevelWidth, bevelWidth, bevelWidth);
  }

  public void paint(Graphics g)
  {
    Dimension d = size();
    g.setColor(getBackground());
    for (int i = 0; i < bevelWidth; i++)
      g.draw3DRect(i, i, d.width - 1 - 2 * i, d.height - 1 - 2 * i, true);
    super.paint(g);
  }
}
