package ach.image.tiff;

import ach.file.ParamUtil;
import ach.image.EMemImageSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * One page of a TIFF file in memory, decoded by the javax.imageio TIFF reader (uncompressed,
 * CCITT G3/G4, LZW, PackBits, JPEG), with the page count and the dpi of that page.
 */
public class TiffImageProducer extends EMemImageSource {

	/**
	 * Pages count from 1; a page past the end gives the last one, below 1 the first.
	 */
	public TiffImageProducer(byte[] data, int page) throws IOException {
		this(getImageProducer(data, page));
	}

	/**
	 * Reads the URL, or the local file name when url is null.
	 */
	public TiffImageProducer(URL url, String name, int page) throws IOException {
		this(getImageProducer(url, name, page));
	}

	private TiffImageProducer(EMemImageSource s) {
		super(s, false);
		page = s.page;
		numPages = s.numPages;
		horizDpi = s.horizDpi;
		vertDpi = s.vertDpi;
	}

	public static EMemImageSource getImageProducer(URL url, String name, int page) throws IOException {
		return getImageProducer(ParamUtil.netFileToRam(url != null ? url : new File(name).toURI().toURL(), false), page);
	}

	public static EMemImageSource getImageProducer(byte[] data, int page) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try {
			reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
			int numPages = reader.getNumImages(true);
			if (page > numPages) page = numPages;
			if (page < 1) page = 1;
			EMemImageSource s = new EMemImageSource(reader.read(page - 1).getSource(), false);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(page - 1));
			s.page = page;
			s.numPages = numPages;
			float x = value(dir, BaselineTIFFTagSet.TAG_X_RESOLUTION);
			float y = value(dir, BaselineTIFFTagSet.TAG_Y_RESOLUTION);
			TIFFField unit = dir.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
			int u = unit != null ? unit.getAsInt(0) : BaselineTIFFTagSet.RESOLUTION_UNIT_INCH;
			// Without a unit the resolutions give only the aspect: the lower one is taken as 96 dpi.
			float f = u == BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER ? 2.54f
					: u == BaselineTIFFTagSet.RESOLUTION_UNIT_NONE && x > 0 && y > 0 ? 96 / Math.min(x, y) : 1;
			s.horizDpi = x > 0 ? Math.round(x * f) : 96;
			s.vertDpi = y > 0 ? Math.round(y * f) : 96;
			return s;
		} finally {
			reader.dispose();
		}
	}

	static float value(TIFFDirectory dir, int tag) {
		TIFFField f = dir.getTIFFField(tag);
		return f != null ? f.getAsFloat(0) : 0;
	}
}
