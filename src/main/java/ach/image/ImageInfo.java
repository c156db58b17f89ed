/*
 * Holds the metadata and pixel fields of one image and builds an AWT ImageProducer for it. A
 * caller sets imgName or imgURL (and page for TIFF), may call setAsynchronousTools, then calls
 * createImageProducer directly or through run on its own thread. That method picks a format from
 * the file extension and builds a BMP, TIFF, PNG or toolkit producer. It then reloads the
 * annotation file that sits beside the image and passes the producer and any error to the
 * observer, if one is set, before throwing on error. TIFF bytes stay cached in imgFileBA across
 * calls for the same URL, so other pages need no new download.
 */
package ach.image;

import ach.file.ParamUtil;
import ach.image.bmp.BmpImageProducer;
import ach.image.png.PngToolkit;
import ach.image.tiff.TiffImageProducer;
import ach.types.Rational;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.ShapeList;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

public class ImageInfo implements Runnable {

	char psc = File.pathSeparatorChar;
	/**
	 * Masks are joined with the platform path separator, giving "*.bmp:*.gif:..." where that
	 * separator is ':' and "*.bmp;*.gif;..." where it is ';'.
	 */
	public String imageNameMasks = "*.bmp"+psc+"*.gif"+psc+"*.jpg"+psc+"*.jpeg"+psc+
			"*.tif"+psc+"*.tiff"+psc+"*.fob"+psc+"*.eps"+psc+"*.png";
	public String annotationExtension = ".xml";

	/**
	 * Format codes; detectImageFormat sets one of the five known codes whenever imgName is
	 * non-null, so ifUNKNOWN remains only if the name is null.
	 */
	public static final byte ifUNKNOWN = 0;
	public static final byte ifGIF = 1;
	public static final byte ifJPG = 2;
	public static final byte ifBMP = 3;
	public static final byte ifTIF = 4;
	public static final byte ifPNG = 5;

	public static final byte sfUNKNOWN = 0;
	public static final byte INTEL = 1;
	public static final byte MOTOROLA = 2;
	public static final byte GIF87 = 3;
	public static final byte GIF89A = 4;

	public static final int UNCOMPRESSED = 1;
	public static final int CCITTG3 = 2;
	public static final int CCITTFAXG3 = 3;
	public static final int CCITTFAXG4 = 4;
	public static final int LZW = 5;
	public static final int JPEG = 6;
	public static final int PACKBITS = 32773;

	public static final byte GRAYWHITE0 = 0;
	public static final byte GRAYBLACK0 = 1;
	public static final byte RGB = 2;
	public static final byte PALETTECOL = 3;
	public static final byte TRANSPARMASK = 4;
	public static final byte CMYK = 5;
	public static final byte YCBCR = 6;

	public static final byte REDIDX = 0;
	public static final byte GREENIDX = 1;
	public static final byte BLUEIDX = 2;


	public String imgName = "";
	public URL imgURL = null;
	public byte[] imgFileBA = null;//content of file
	private URL imgFileBAURL = null;//where the TIFF branch fetched imgFileBA from

	/**
	 * Chooses the branch of the switch in createImageProducer.
	 */
	public byte imgFormat = ifUNKNOWN;
	public byte subFormat = sfUNKNOWN;
	/**
	 * page is the requested page handed to the TIFF producer; in synchronous mode both fields are
	 * overwritten with the values the producer reports.
	 */
	public int numPages = 1;
	public int page = 1;

	public boolean hasChanged = false;

	public int width = 0;
	public int height = 0;
	/**
	 * The default is 96/1, which toString prints as "96 / 1 dpi".
	 */
	public Rational xResolution = new Rational(96, 1);
	public Rational yResolution = new Rational(96, 1);
	public short maxGrayLevel = 1;
	public int bytesPerRow = 0;
	public short bitsPerSample = 1;
	public short samplesPerPixel = 1;
	public short samplePlanes = 1;


	public int compression = UNCOMPRESSED;
	public short predictor = 1;
	public short photometricInt = GRAYWHITE0;
	public short planarConfig = 1;
	public short grayRespUnit = 3;
	public short[] grayRespCurve = new short[256];
	/**
	 * Holds 256 entries of three bytes each, 768 bytes in all; setDefaults does not reset this
	 * array or grayRespCurve.
	 */
	public byte[] rgbPalette = new byte[256*3];

	public String artist = "";
	public String software = "";
	public String imageDescription = "";
	/**
	 * Static, so one switch covers every instance; when false, createImageProducer skips
	 * getAnnotations.
	 */
	public static boolean annotationsAllowed = true;
	public String annotations = "";
	public ShapeList[] shapeLists = null;
	public short orientation = 1;

	public ColorModel colorModel = null;
	public byte[] bytePixels = null;
	public int[] intPixels = null;
	public byte[] packedPixels = null;

	/**
	 * Reset to null at the start of createImageProducer; a non-empty value at the end makes that
	 * method throw an AWTException carrying this text.
	 */
	public String errorMsg = null;

	/**
	 * The version strings are compared character by character: "1.8.0" against "1.1" differs first
	 * at '8' versus '1' and yields true, and "17" against "1.1" differs at '7' versus '.' and also
	 * yields true.
	 */
	private boolean versionEqualGreater1_1 =
			System.getProperty("java.version").compareTo("1.1") >= 0;
	private boolean versionEqualGreater1_2 =
			System.getProperty("java.version").compareTo("1.2") >= 0;
	private Toolkit toolkit = null;
	private ImageProducer imageProducer = null;
	private ImgProdObserver imgProdObserver = null;
	/**
	 * When true, producers are built with constructors; when false, with the static
	 * getImageProducer factories, and the TIFF page data is read back at once.
	 */
	private boolean asynchronous = true;

	/**
	 * The toolkit must be set for GIF and JPEG; without it the default branch records "Toolkit not
	 * set" as the error.
	 */
	public void setAsynchronousTools(Toolkit toolkit, ImgProdObserver imgProdObserver, boolean asyncMode) {

		this.toolkit = toolkit;
		this.imgProdObserver = imgProdObserver;
		asynchronous = asyncMode;

	}

	/**
	 * Lines are separated by CR LF; any code without a name in a switch is printed as its number.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("Name: " + imgName);
		sb.append("\r\n" + "URL: " + imgURL);
		sb.append("\r\n" + "Format: " + imgFormat);
		sb.append("\r\n" + "SubFormat: ");
		switch(subFormat) {
			case INTEL:
				sb.append("Intel"); break;
			case MOTOROLA:
				sb.append("Motorola"); break;
			case GIF87:
				sb.append("GIF87"); break;
			case GIF89A:
				sb.append("GIF89a"); break;
			default:
				sb.append(subFormat);
		}

		sb.append("\r\n" + "Changed: " + hasChanged);
		sb.append("\r\n" + "Width: " + width);
		sb.append("\r\n" + "Height: " + height);
		sb.append("\r\n" + "X-Resolution: " +
				xResolution.numerator + " / " + xResolution.denominator + " dpi");
		sb.append("\r\n" + "Y-Resolution: " +
				yResolution.numerator + " / " + yResolution.denominator + " dpi");
		sb.append("\r\n" + "Max. Palette-Index / Graylevel: " + maxGrayLevel);
		sb.append("\r\n" + "Bytes per Row: " + bytesPerRow);
		sb.append("\r\n" + "Bits per Sample: " + bitsPerSample);
		sb.append("\r\n" + "Samples per Pixel: " + samplesPerPixel);
		sb.append("\r\n" + "Sample planes: " + samplePlanes);
		sb.append("\r\n" + "Compression: ");
		switch(compression) {
			case UNCOMPRESSED:
				sb.append("uncompressed"); break;
			case CCITTG3:
				sb.append("CCITT Group 3"); break;
			case CCITTFAXG3:
				sb.append("CCITT Fax Group 3"); break;
			case CCITTFAXG4:
				sb.append("CCITT Fax Group 4"); break;
			case LZW:
				sb.append("LZW"); break;
			case PACKBITS:
				sb.append("Packbits"); break;
			case JPEG:
				sb.append("JPEG"); break;
			default:
				sb.append(compression);
		}
		sb.append("\r\n" + "Predictor: " + predictor);
		sb.append("\r\n" + "Photometric interpretation: ");
		switch(photometricInt) {
			case GRAYWHITE0:
				sb.append("Graylevel (white=0)"); break;
			case GRAYBLACK0:
				sb.append("Graylevel (black=0)"); break;
			case RGB:
				sb.append("RGB true color"); break;
			case PALETTECOL:
				sb.append("Color palette"); break;
			case TRANSPARMASK:
				sb.append("Transparency mask"); break;
			case CMYK:
				sb.append("CMYK true color"); break;
			case YCBCR:
				sb.append("YcBcR"); break;
			default:
				sb.append(photometricInt);
		}
		sb.append("\r\n" + "Planar configuration: " + planarConfig);
		sb.append("\r\n" + "Artist: " + artist);
		sb.append("\r\n" + "Software: " + software);
		sb.append("\r\n" + "Image description: " + imageDescription);
		sb.append("\r\n" + "Orientation: " + orientation);
		return sb.toString();
	}

	public ImageInfo() {
	}

	/**
	 * Leaves imgFileBA, shapeLists, rgbPalette and grayRespCurve unchanged, so the cached TIFF
	 * bytes survive a reset.
	 */
	public void setDefaults(){
		imgName = "";
		imgURL = null;
		imgFormat= ifUNKNOWN;
		subFormat = sfUNKNOWN;
		hasChanged = false;
		width = 0;
		height = 0;
		xResolution = new Rational(96, 1);
		yResolution = new Rational(96, 1);
		maxGrayLevel = 1;
		bytesPerRow = 0;
		bitsPerSample = 1;
		samplesPerPixel = 1;
		samplePlanes = 1;
		compression = UNCOMPRESSED;
		predictor = 1;
		photometricInt = GRAYBLACK0;
		planarConfig = 1;
		grayRespUnit = 3;
		artist = "";
		software = "";
		imageDescription = "";
		annotations = "";
		orientation = 1;
		colorModel = null;
		bytePixels = null;
		intPixels = null;
		packedPixels = null;
		page = 1;
		numPages = 1;
	}

	/**
	 * For an IndexColorModel the result is the floor of log2 of the map size: 256 gives 8, and 100
	 * halves through 50, 25, 12, 6, 3, 1 to give 6. colorModel must be non-null, since any other
	 * case calls getPixelSize on it.
	 */
	public int calcPixelSize() {
		if(colorModel instanceof IndexColorModel) {
			int colors = ((IndexColorModel)colorModel).getMapSize();
			int pixelSize = 0;
			while (colors > 1) {
				pixelSize++;
				colors /= 2;
			}
			return pixelSize;
		}
		else {
			return colorModel.getPixelSize();
		}
	}

	public void createImageProducer() throws AWTException {
		errorMsg = null;
		// The format comes from imgName before the name is converted, so a URL string is matched
		// by its trailing extension.
		detectImageFormat();
		if(imgURL==null) {
			if(imgName == null)return;
			try {
				// A name that does not parse as a URL is kept as an absolute file path, and imgURL
				// stays null.
				imgURL = new URL(imgName);
			}
			catch(Exception e1) {
				imgName = new File(imgName).getAbsolutePath();
			}
		}
		// Bytes fetched for another URL belong to the image loaded before.
		if (imgFileBAURL != null && imgFileBAURL != imgURL) { imgFileBA = null; imgFileBAURL = null; }
		try {
			switch (imgFormat) {
				case ifBMP:
					// Both BMP variants fall back to imgName when imgURL is null.
					if (asynchronous) {
						imageProducer = new BmpImageProducer(imgURL, imgName);
					} else {
						if (imgURL != null) imageProducer =
								BmpImageProducer.getImageProducer(imgURL);
						else imageProducer = BmpImageProducer.getImageProducer(imgName);
					}
					break;
				case ifTIF:
					// The whole TIFF is fetched into memory once. Later calls for the same URL, for
					// example for another page, reuse imgFileBA while it is non-null.
					if ((imgURL != null) && (imgFileBA == null)) {
						imgFileBA = ParamUtil.netFileToRam(imgURL, !asynchronous);
						imgFileBAURL = imgURL;
					}
					// Cached bytes win over the URL, so the TIFF file is parsed from memory rather
					// than fetched again.
					if(asynchronous) {
						if(imgFileBA != null) {imageProducer =
								new TiffImageProducer(imgFileBA, page);}
						else { imageProducer =
								new TiffImageProducer(imgURL, imgName, page);	}
					} else {
						if (imgFileBA != null) imageProducer =
								TiffImageProducer.getImageProducer(imgFileBA, page);
						else imageProducer =
								TiffImageProducer.getImageProducer(imgURL, imgName, page);
						// Synchronous: page count and actual page are taken here, else from the producer.
						numPages = ((EMemImageSource)imageProducer).numPages;
						page = ((EMemImageSource)imageProducer).page;
					}
					break;
				case ifPNG:
					// The PNG path needs ZIP support, so on a VM older than 1.1 it throws, and the
					// catch below turns that into errorMsg.
					if(!versionEqualGreater1_1) {
						throw new AWTException("This Java Virtual Machine does "
								+ "not support ZIP compression for PNG format");
					}
					if(imgURL != null) {
						imageProducer = PngToolkit.getImageProducer(imgURL);
					} else { imageProducer = PngToolkit.getImageProducer(imgName); }
					break;
				default:
					// Covers GIF and JPEG, and any other code left in imgFormat.
					if (toolkit == null) errorMsg = "Toolkit not set";
					else {
						// Cached bytes come from an earlier TIFF load for this same URL or were
						// set directly by a caller.
						if (imgFileBA != null) {
							imageProducer = toolkit.createImage(imgFileBA).getSource();
						} else {
							if(!versionEqualGreater1_2/*backwards compatibility*/) {
								if (imgURL == null) {imageProducer = toolkit.getImage(imgName).getSource();}
								else {imageProducer = toolkit.getImage(imgURL).getSource();}
							} else {
								imageProducer = EMemImageSource.getToolkitImageProducer_VerGreater12
										(toolkit, imgName, imgURL);
							}

						}
					}
			}
		} //try
		catch(OutOfMemoryError oe) {
			errorMsg = oe.toString()+" other Java VM recommended " +
					"- please view the readme file.";
		}
		catch(AWTException ae) {
			// Keeps only the text after the last "Exception: ", without the exception's class name.
			String searchStr = "Exception: ";
			errorMsg = ae.toString();
			// For "java.awt.AWTException: Toolkit not set" the last match is found after the class
			// name, so only "Toolkit not set" remains.
			int li = errorMsg.lastIndexOf(searchStr);
			if(li>=0)errorMsg = errorMsg.substring(li+searchStr.length());
		}
		catch(Throwable te) {
			errorMsg = te.toString();
		}
		// Annotations of the previous image are cleared first, so a failed load leaves nothing
		// stale behind.
		annotations = "";
		if(shapeLists != null) {
			for(int i=0; i<shapeLists.length; i++) {
				shapeLists[i] = null;
			}
			shapeLists = null;
		}
		if(annotationsAllowed) getAnnotations();
		// The observer hears about the producer and error message before the throw, which lets run
		// ignore the exception.
		if(imgProdObserver != null) {
			imgProdObserver.imageProducerUpdate(imageProducer, errorMsg, this);
		}
		if(errorMsg != null && errorMsg.length() > 0) {
			throw new AWTException(errorMsg);
		}
	}

	/**
	 * The annotation name replaces the text after the last dot with annotationExtension, so
	 * "/scans/page.tif" becomes "/scans/page.xml". For a URL the path is taken from getFile and
	 * reopened with the same protocol, host and port.
	 */
	public void getAnnotations() {
		String xmlFileName = imgName;
		if(imgURL != null) xmlFileName = imgURL.getFile();
		int li = xmlFileName.lastIndexOf(".");
		if(li >= 0) xmlFileName = xmlFileName.substring(0,li);
		xmlFileName += annotationExtension;
		BufferedInputStream br = null;
		try{
			if(imgURL != null) {
				URL xmlURL = new URL(imgURL.getProtocol(), imgURL.getHost(),
						imgURL.getPort(), xmlFileName);
				br = new BufferedInputStream(xmlURL.openStream());
			} else {
				br = new BufferedInputStream(new FileInputStream(xmlFileName));
			}
			StringBuffer sb = new StringBuffer();
			int c;
			// Skips leading spaces, CR and LF only; a tab or any other character stops the loop.
			while( ((c = br.read()) != -1) &&
					( ((char)c == ' ') || ((char)c == '\r') || ((char)c == '\n') ) ) {}
			if(c != -1) {
				// Content that does not start with '<' leaves sb empty, and the empty string is
				// still passed to createShapeLists.
				if((char)c == '<') {
					sb.append((char)c);
					while((c = br.read()) != -1) {
						sb.append((char)c);
					}
				}
				else {System.err.println("Annotations not XML-formatted");}
			}
			br.close();
			annotations = sb.toString();
			// Freshly loaded shape lists are marked unmodified, so only later edits count as
			// changes.
			shapeLists = (new Annotations()).createShapeLists(annotations);
			for(int i=0; i<shapeLists.length; i++) {
				shapeLists[i].resetModifiedState();
			}
		}
		catch(Exception e) {
			// Any failure, including a missing file, leaves annotations null rather than the empty
			// string set before the load.
			annotations = null;
			try { if(br != null) br.close(); } catch(Exception ce) {}
		}
	}

	/**
	 * Entry point for running the load on another thread; errors reach the caller through errorMsg
	 * and the observer.
	 */
	public void run() {
		try{createImageProducer();}
		catch(AWTException ae){/*theoretically handled by imageProducerUpdate()*/}
	}

	/**
	 * The extension is the text from the last dot and is matched without regard to case:
	 * "photo.JPEG" gives ifJPG, "scan.fob" gives ifTIF, and a name with no dot or an unknown
	 * extension also gives ifTIF. A null name leaves imgFormat unchanged.
	 */
	public void detectImageFormat() {
		if(imgName == null) return;
		String imgExt = "";
		int index;
		if((index = imgName.lastIndexOf('.')) >= 0) imgExt = imgName.substring(index);
		if	(imgExt.equalsIgnoreCase(".bmp")) imgFormat = ifBMP;
		else if	(imgExt.equalsIgnoreCase(".gif")) imgFormat = ifGIF;
		else if (imgExt.equalsIgnoreCase(".jpg") ||
				imgExt.equalsIgnoreCase(".jpeg")) imgFormat = ifJPG;
		else if (imgExt.equalsIgnoreCase(".png")) imgFormat = ifPNG;
		else if (imgExt.equalsIgnoreCase(".tif") ||
				imgExt.equalsIgnoreCase(".tiff") ||
				imgExt.equalsIgnoreCase(".fob") ||
				imgExt.equalsIgnoreCase(".eps")) imgFormat = ifTIF;
		else imgFormat = ifTIF;
	}

}
