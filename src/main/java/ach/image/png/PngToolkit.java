/*
 * Decodes a PNG image with javax.imageio, from a URL fetched into memory first or from a local
 * file, and wraps its pixels in an EMemImageSource.
 */
package ach.image.png;

import ach.file.ParamUtil;
import ach.image.EMemImageSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Decodes PNG images with javax.imageio into an EMemImageSource.
 */
public class PngToolkit {

	public static EMemImageSource getImageProducer(URL url) throws IOException {
		return source(ImageIO.read(new ByteArrayInputStream(ParamUtil.netFileToRam(url, false))));
	}

	public static EMemImageSource getImageProducer(String name) throws IOException {
		return source(ImageIO.read(new File(name)));
	}

	/**
	 * ImageIO.read gives null when no reader accepts the data, and that is turned into an
	 * IOException.
	 */
	static EMemImageSource source(BufferedImage img) throws IOException {
		if (img == null) throw new IOException("Not a readable PNG image");
		return new EMemImageSource(img.getSource(), false);
	}
}
