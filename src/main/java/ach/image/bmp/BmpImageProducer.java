/*
 * Decodes a BMP image from a URL or a local file with javax.imageio and holds its pixels as an
 * EMemImageSource. Both factories and the constructor go through read.
 */
package ach.image.bmp;

import ach.file.ParamUtil;
import ach.image.EMemImageSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * A BMP image in memory, decoded by javax.imageio.
 */
public class BmpImageProducer extends EMemImageSource {

	/**
	 * Reads the URL, or the local file name when url is null.
	 */
	public BmpImageProducer(URL url, String name) throws IOException {
		super(read(url, name).getSource(), false);
	}

	public static EMemImageSource getImageProducer(URL url) throws IOException {
		return new BmpImageProducer(url, null);
	}

	public static EMemImageSource getImageProducer(String name) throws IOException {
		return new BmpImageProducer(null, name);
	}

	static BufferedImage read(URL url, String name) throws IOException {
		// A URL is first fetched whole into memory by ParamUtil.netFileToRam and decoded from that
		// byte array, while a file name is read directly.
		BufferedImage img = url != null
				? ImageIO.read(new ByteArrayInputStream(ParamUtil.netFileToRam(url, false)))
				: ImageIO.read(new File(name));
		// ImageIO.read gives null when no installed reader accepts the data, and here that becomes
		// an IOException.
		if (img == null) throw new IOException("Not a readable BMP image");
		return img;
	}
}
