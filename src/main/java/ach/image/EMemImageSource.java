package ach.image;

import ach.Gauge;
import ach.file.ParamUtil;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * An image held in memory, as palette bytes or as ARGB ints, which can be turned, mirrored,
 * inverted and cut out. It produces its pixels through a MemoryImageSource.
 */
public class EMemImageSource implements ImageProducer {

	public int width = 0;
	public int height = 0;
	public int page = 1;
	public int numPages = 1;
	public int horizDpi = 96;
	public int vertDpi = 96;
	public volatile String errorMsg = null;

	/**
	 * An IndexColorModel while the pixels are kept in bytePixels, else the default RGB model
	 * with the pixels in intPixels.
	 */
	private ColorModel model = null;
	private byte[] bytePixels = null;
	private int[] intPixels = null;
	private MemoryImageSource memSource = null;

	private ImageProducer src = null;
	private Grabber grabber = null;
	private ColorModel hintModel = null;
	private volatile boolean initialized = false, complete = false;
	private boolean finished = false;
	private volatile Gauge gauge = null;
	private int rowsDone = 0;

	/**
	 * Copies the pixels src sends. A memory producer has finished on return; a toolkit decoder
	 * delivers later on its own thread, which isInitialized and isComplete tell.
	 */
	public EMemImageSource(ImageProducer src, boolean useGauge) {
		this.src = src;
		grabber = new Grabber();
		src.startProduction(grabber);
		if (useGauge && Gauge.visible && !complete && errorMsg == null) {
			Gauge g = new Gauge("Image", "Loading image ...");
			synchronized (this) {
				if (finished) g.dispose();
				else gauge = g;
			}
		}
	}

	private EMemImageSource(int w, int h, ColorModel cm, byte[] b, int[] i) {
		width = w;
		height = h;
		model = cm;
		bytePixels = b;
		intPixels = i;
		initialized = complete = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Stops the copy; errorMsg tells that it was aborted.
	 */
	public void abort() {
		if (!complete) failed("Image loading aborted");
	}

	/**
	 * Same rule as ImageInfo.calcPixelSize: floor(log2(map size)) for a palette, so a bilevel
	 * image gives 1, else the model's pixel size.
	 */
	public int calcPixelSize() {
		if (model instanceof IndexColorModel) {
			int colors = ((IndexColorModel)model).getMapSize();
			int pixelSize = 0;
			while (colors > 1) {
				pixelSize++;
				colors /= 2;
			}
			return pixelSize;
		}
		return model.getPixelSize();
	}

	// ImageProducer: the current pixels go out through a MemoryImageSource, rebuilt after a change.

	private synchronized MemoryImageSource memSource() {
		if (memSource == null) {
			if (bytePixels != null)
				memSource = new MemoryImageSource(width, height, model, bytePixels, 0, width);
			else
				memSource = new MemoryImageSource(width, height, model, intPixels, 0, width);
		}
		return memSource;
	}

	public void addConsumer(ImageConsumer ic) {
		memSource().addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return memSource().isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		memSource().removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		memSource().startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		memSource().requestTopDownLeftRightResend(ic);
	}

	private synchronized void changed() {
		memSource = null;
	}

	// In-place changes

	/**
	 * A palette image gets the inverted palette; RGB pixels are inverted, alpha is kept.
	 */
	public void invert() {
		if (bytePixels != null) {
			IndexColorModel icm = (IndexColorModel)model;
			int n = icm.getMapSize();
			byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
			icm.getReds(r);
			icm.getGreens(g);
			icm.getBlues(b);
			icm.getAlphas(a);
			for (int i = 0; i < n; i++) {
				r[i] = (byte)~r[i];
				g[i] = (byte)~g[i];
				b[i] = (byte)~b[i];
			}
			model = new IndexColorModel(8, n, r, g, b, a);
		} else {
			for (int i = 0; i < intPixels.length; i++) intPixels[i] ^= 0x00ffffff;
		}
		changed();
	}

	public void rotate180() {
		Object p = pixels();
		for (int i = 0, j = width * height - 1; i < j; i++, j--) swap(p, i, j);
		changed();
	}

	/**
	 * Left and right change places.
	 */
	public void mirrorHorizontal() {
		Object p = pixels();
		for (int y = 0; y < height; y++) {
			for (int i = y * width, j = i + width - 1; i < j; i++, j--) swap(p, i, j);
		}
		changed();
	}

	/**
	 * Top and bottom change places.
	 */
	public void flipVertical() {
		Object p = pixels();
		Object row = bytePixels != null ? new byte[width] : new int[width];
		for (int t = 0, b = height - 1; t < b; t++, b--) {
			System.arraycopy(p, t * width, row, 0, width);
			System.arraycopy(p, b * width, p, t * width, width);
			System.arraycopy(row, 0, p, b * width, width);
		}
		changed();
	}

	// New sources

	/**
	 * Turned a quarter clockwise.
	 */
	public EMemImageSource getRotated090() {
		return rotated(true);
	}

	/**
	 * Turned a quarter counter-clockwise.
	 */
	public EMemImageSource getRotated270() {
		return rotated(false);
	}

	private EMemImageSource rotated(boolean clockwise) {
		int w = height, h = width;
		Object p = pixels(), d = newPixels(w * h);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int di = clockwise ? x * w + (height - 1 - y) : (width - 1 - x) * w + y;
				copy(p, y * width + x, d, di);
			}
		}
		EMemImageSource s = create(w, h, d);
		s.horizDpi = vertDpi;
		s.vertDpi = horizDpi;
		return s;
	}

	/**
	 * The axis with the lower dpi is resampled to the higher, so a 204x98 dpi fax page of height h
	 * becomes 204x204 dpi with height h*204/98.
	 */
	public EMemImageSource unskew() {
		int w = width, h = height;
		if (horizDpi > vertDpi) h = (int)Math.round((double)height * horizDpi / vertDpi);
		else w = (int)Math.round((double)width * vertDpi / horizDpi);
		Object p = pixels(), d = newPixels(w * h);
		for (int y = 0; y < h; y++) {
			int sy = (int)((long)y * height / h) * width;
			for (int x = 0; x < w; x++) copy(p, sy + (int)((long)x * width / w), d, y * w + x);
		}
		EMemImageSource s = create(w, h, d);
		s.horizDpi = s.vertDpi = Math.max(horizDpi, vertDpi);
		return s;
	}

	/**
	 * A source of the region, in the same pixel form.
	 */
	public EMemImageSource extractMemImgRegion(int x, int y, int w, int h) {
		Object p = pixels(), d = newPixels(w * h);
		for (int r = 0; r < h; r++) System.arraycopy(p, (y + r) * width + x, d, r * w, w);
		return create(w, h, d);
	}

	/**
	 * The region scaled to destW x destH. Each target pixel averages the source pixels it covers
	 * (or takes the nearest one when enlarging); a bilevel image so comes out in 256 levels
	 * between its two colours, smoothed when made smaller.
	 */
	public EMemImageSource extractMemImgRegion(int x, int y, int w, int h, int destW, int destH) {
		int[] x0 = new int[destW], x1 = new int[destW];
		for (int i = 0; i < destW; i++) {
			x0[i] = x + (int)((long)i * w / destW);
			x1[i] = Math.max(x + (int)((long)(i + 1) * w / destW), x0[i] + 1);
		}
		boolean bilevel = bytePixels != null && ((IndexColorModel)model).getMapSize() == 2;
		int[] lut = new int[256];
		if (bytePixels != null) ((IndexColorModel)model).getRGBs(lut);
		byte[] db = bilevel ? new byte[destW * destH] : null;
		int[] di = bilevel ? null : new int[destW * destH];
		int[] sa = new int[destW], sr = new int[destW], sg = new int[destW], sb = new int[destW];
		for (int dy = 0; dy < destH; dy++) {
			int y0 = y + (int)((long)dy * h / destH);
			int y1 = Math.max(y + (int)((long)(dy + 1) * h / destH), y0 + 1);
			for (int i = 0; i < destW; i++) sa[i] = sr[i] = sg[i] = sb[i] = 0;
			for (int sy = y0; sy < y1; sy++) {
				int row = sy * width;
				for (int i = 0; i < destW; i++) {
					if (bilevel) {
						int n = 0;
						for (int sx = x0[i]; sx < x1[i]; sx++) n += bytePixels[row + sx] & 1;
						sa[i] += n;
					} else {
						for (int sx = x0[i]; sx < x1[i]; sx++) {
							int c = intPixels != null ? intPixels[row + sx]
									: lut[bytePixels[row + sx] & 0xff];
							sa[i] += c >>> 24;
							sr[i] += (c >> 16) & 0xff;
							sg[i] += (c >> 8) & 0xff;
							sb[i] += c & 0xff;
						}
					}
				}
			}
			for (int i = 0; i < destW; i++) {
				int n = (y1 - y0) * (x1[i] - x0[i]), o = dy * destW + i;
				if (bilevel) db[o] = (byte)((sa[i] * 255 + n / 2) / n);
				else di[o] = ((sa[i] + n / 2) / n) << 24 | ((sr[i] + n / 2) / n) << 16
						| ((sg[i] + n / 2) / n) << 8 | (sb[i] + n / 2) / n;
			}
		}
		EMemImageSource s;
		if (bilevel) {
			// 256 steps from the colour of index 0 to that of index 1
			byte[][] c = new byte[4][256];
			for (int k = 0; k < 256; k++) {
				for (int j = 0; j < 4; j++) {
					int c0 = (lut[0] >>> (24 - 8 * j)) & 0xff, c1 = (lut[1] >>> (24 - 8 * j)) & 0xff;
					c[j][k] = (byte)(c0 + (c1 - c0) * k / 255);
				}
			}
			s = new EMemImageSource(destW, destH, new IndexColorModel(8, 256, c[1], c[2], c[3], c[0]),
					db, null);
		} else {
			s = new EMemImageSource(destW, destH, ColorModel.getRGBdefault(), null, di);
		}
		s.page = page;
		s.numPages = numPages;
		s.horizDpi = (int)Math.round((double)horizDpi * destW / w);
		s.vertDpi = (int)Math.round((double)vertDpi * destH / h);
		return s;
	}

	/**
	 * GIF or JPEG from the URL, or from the local file name when url is null, decoded by the
	 * toolkit. A missing file throws.
	 */
	public static ImageProducer getToolkitImageProducer_VerGreater12(Toolkit tk, String name, URL url)
			throws IOException {
		return tk.createImage(ParamUtil.netFileToRam(url != null ? url : new File(name).toURI().toURL(),
				false)).getSource();
	}

	// Helpers

	private Object pixels() {
		return bytePixels != null ? bytePixels : intPixels;
	}

	private Object newPixels(int n) {
		return bytePixels != null ? new byte[n] : new int[n];
	}

	private static void copy(Object s, int si, Object d, int di) {
		if (s instanceof byte[]) ((byte[])d)[di] = ((byte[])s)[si];
		else ((int[])d)[di] = ((int[])s)[si];
	}

	private static void swap(Object p, int i, int j) {
		if (p instanceof byte[]) {
			byte[] b = (byte[])p;
			byte t = b[i]; b[i] = b[j]; b[j] = t;
		} else {
			int[] a = (int[])p;
			int t = a[i]; a[i] = a[j]; a[j] = t;
		}
	}

	/**
	 * A new source of the same pixel form with this one's page and dpi.
	 */
	private EMemImageSource create(int w, int h, Object d) {
		EMemImageSource s = d instanceof byte[] ? new EMemImageSource(w, h, model, (byte[])d, null)
				: new EMemImageSource(w, h, model, null, (int[])d);
		s.page = page;
		s.numPages = numPages;
		s.horizDpi = horizDpi;
		s.vertDpi = vertDpi;
		return s;
	}

	private void failed(String msg) {
		if (errorMsg == null) errorMsg = msg;
		finish();
	}

	private void finish() {
		src.removeConsumer(grabber);
		synchronized (this) {
			finished = true;
			if (gauge != null) gauge.dispose();
			gauge = null;
		}
	}

	/**
	 * Bytes stay bytes while they come with one IndexColorModel; anything else turns the store
	 * into ARGB ints.
	 */
	private void toInt() {
		int[] lut = new int[256];
		if (bytePixels != null) ((IndexColorModel)model).getRGBs(lut);
		int[] p = new int[width * height];
		if (bytePixels != null)
			for (int i = 0; i < p.length; i++) p[i] = lut[bytePixels[i] & 0xff];
		intPixels = p;
		bytePixels = null;
		model = ColorModel.getRGBdefault();
	}

	private void allocate(ColorModel cm) {
		if (bytePixels != null || intPixels != null) return;
		if (cm instanceof IndexColorModel && ((IndexColorModel)cm).getMapSize() <= 256) {
			bytePixels = new byte[width * height];
			model = cm;
		} else toInt();
	}

	private boolean sameModel(ColorModel cm) {
		return bytePixels != null && (cm == model || cm.equals(model));
	}

	/**
	 * Receives the pixels of the producer handed to the constructor.
	 */
	private class Grabber implements ImageConsumer {

		public void setDimensions(int w, int h) {
			width = w;
			height = h;
			if (hintModel != null) initialized = true;
		}

		public void setProperties(Hashtable props) {
		}

		public void setColorModel(ColorModel cm) {
			hintModel = cm;
			if (width > 0) initialized = true;
		}

		public void setHints(int hints) {
		}

		public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] p, int off, int scan) {
			if (errorMsg != null) return;
			allocate(cm);
			if (!sameModel(cm) && bytePixels != null) toInt();
			for (int r = 0; r < h; r++) {
				int s = off + r * scan, d = (y + r) * width + x;
				if (bytePixels != null) System.arraycopy(p, s, bytePixels, d, w);
				else for (int i = 0; i < w; i++) intPixels[d + i] = cm.getRGB(p[s + i] & 0xff);
			}
			progress(y + h);
		}

		public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] p, int off, int scan) {
			if (errorMsg != null) return;
			allocate(cm);
			if (!sameModel(cm) && bytePixels != null) toInt();
			boolean rgb = cm.equals(ColorModel.getRGBdefault());
			for (int r = 0; r < h; r++) {
				int s = off + r * scan, d = (y + r) * width + x;
				if (bytePixels != null) for (int i = 0; i < w; i++) bytePixels[d + i] = (byte)p[s + i];
				else if (rgb) System.arraycopy(p, s, intPixels, d, w);
				else for (int i = 0; i < w; i++) intPixels[d + i] = cm.getRGB(p[s + i]);
			}
			progress(y + h);
		}

		public void imageComplete(int status) {
			if (status == IMAGEERROR) failed("Image error");
			else if (status == IMAGEABORTED) failed("Image aborted");
			else if (errorMsg == null) {
				if (width <= 0 || height <= 0) failed("Empty image");
				else {
					allocate(hintModel);
					initialized = true;
					finish();
					complete = true;
				}
			}
		}

		/**
		 * Moves the gauge on by the rows delivered; its Cancel aborts.
		 */
		void progress(int rows) {
			if (rows > rowsDone) rowsDone = rows;
			Gauge g = gauge;
			if (g != null) {
				if (g.cancelled) abort();
				else g.setValue(100 * rowsDone / height);
			}
		}
	}
}
