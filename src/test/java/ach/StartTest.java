package ach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest
{
  @Test
  public void appletShowsServedTiffWithLanguageTooltips() throws Exception
  {
    Viewer.tiff("start.tif", "LZW", 96, 96, Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB),
                Viewer.picture(300, 200, BufferedImage.TYPE_INT_RGB));
    TCImagePanel panel = Viewer.open("start.tif", "-NOGAUGE");
    assertEquals(300, panel.imgSrc.width);
    assertEquals(2, panel.imgInfo.numPages);
    assertEquals(" / 2", panel.lNumPages.getText());
    assertEquals("Zoom in", panel.btnZoomIn.tooltipText);
    Viewer.close(panel);
  }
}
