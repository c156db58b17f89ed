/*
 * Paints a splash image at the origin and, when a title is set, overlays shadowed edition, title
 * and subtitle text at fixed pixel positions; a missing or not yet sized image gets an error
 * message instead.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

class SplashCanvas extends Canvas
{
  Image image;
  String title, subtitle;

  public SplashCanvas(Image image, String title, String description)
  {
    this.image = image;
    this.title = title;
    this.subtitle = description;
  }

  /**
   * A gray copy one pixel right and down, then white on top, forms the shadow.
   */
  void drawShadowedText(Graphics g, String text, int x, int y)
  {
    g.setColor(Color.gray);
    g.drawString(text, x + 1, y + 1);
    g.setColor(Color.white);
    g.drawString(text, x, y);
  }

  public void paint(Graphics g)
  {
    if (image == null || image.getWidth(this) <= 0)
    {
      g.drawString("Error: Image not found", 0, 15);
      return;
    }
    g.drawImage(image, 0, 0, this);

    if (title != null)
    {
      g.setFont(new Font("Helvetica", Font.ITALIC, 14));
      drawShadowedText(g, "Java Edition", 106, 59);

      g.setFont(new Font("Helvetica", Font.PLAIN, 18));
      drawShadowedText(g, title, 130, 83);

      g.setFont(new Font("Helvetica", Font.PLAIN, 12));
      drawShadowedText(g, subtitle, 120, 124);
    }
  }
}
