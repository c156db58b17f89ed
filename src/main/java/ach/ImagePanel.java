/*
 * Shows one image, a multi-page image or a semicolon-separated list of slides in a scrolling panel
 * with zoom, rotation, mirroring, inversion, page navigation, a thumbnail catalog, annotations and
 * printing. Init must run (with dc already set) before any ImagePanelInit, which builds the panel,
 * parses options and the slide list, then calls loadImage; the loading thread reports back through
 * imageProducerUpdate, which wraps and transforms the pixels and repaints. paint derives zoom and
 * scroll state, caches the visible scaled region in tmpImg keyed by tmpImgRect, and draws image
 * and shapes. Slides plus the current document's pages form one combined page number used by
 * navigation and batch printing.
 */
package ach;

import ach.file.ParamUtil;
import ach.image.BatchPrinter;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;
import ach.image.PrintImage;
import ach.image.PrintImage2;
import ach.types.PRectangle;
import ach.vectorGraphics.AnnotationSaver;
import ach.vectorGraphics.Annotations;
import ach.vectorGraphics.GraphicEditor;
import ach.vectorGraphics.ShapeList;
import ach.vectorGraphics.XMLFilenameFilter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ImagePanel extends Panel implements ImgProdObserver,
	BatchPrinter, ToolbarController, Scrollable, AnnotationSaver {
    private Container parent;
    /**
     * Lexicographic string comparison, so a version such as "1.0.2" gives false and "1.1.8" gives
     * true.
     */
    private boolean versionEqualGreater1_1 = System.getProperty("java.version")
						.compareTo("1.1") >= 0;
    /**
     * Cleared by paint when getScaledInstance throws NoSuchMethodError, after which scaling falls
     * back to extractMemImgRegion.
     */
    private boolean scaledInstanceSupported = versionEqualGreater1_1;
    /**
     * When set, paint draws this text over a cleared canvas and cleanUp exits with status 1
     * instead of 0.
     */
    private String errorMsg;
    EMemImageSource imgSrc = null;
    ImageInfo imgInfo = new ImageInfo();
    SmartScrollPane sScrPane;
    /**
     * zoomIn, zoomOut and zoomToRect keep both factors equal; paint overwrites them on every call
     * while fitHoriz or fitInWindow is set.
     */
    private double xZoom = 1, yZoom = 1;
    private boolean fitHoriz = false, fitInWindow = false, cmdLinePrint =
	    false, paletteCorrected = false;
    /**
     * Hint passed to getScaledInstance and to the canvas's scaled drawImage; toggled by
     * toggleSmoothScaling or the -SMOOTH option.
     */
    private int scaleHint = Image.SCALE_FAST;
    /**
     * Scaled or cut image portion reused by paint while the visible region stays the same.
     */
    private Image tmpImg = null;
    /**
     * tmpImgRect is the image-coordinate region tmpImg was built from, and setting it to null
     * forces paint to rebuild tmpImg; newTmpImgRect is the visible region computed by the latest
     * paint, read by the navigation dialog and printCurrentView.
     */
    private Rectangle tmpImgRect = null, newTmpImgRect;
    /**
     * Set to true by paint once an image is drawn and reset by showPanel for each newly loaded
     * image.
     */
    public boolean frameUpdated = false;
    private boolean doInvert = false;
    /**
     * Quadrant count from the -R option (1, 2 or 3), applied to every image delivered to
     * imageProducerUpdate; other values are ignored there.
     */
    private int doRotate = 0;
    private boolean unskewAllowed = true;
    private boolean annotationsEditable = false, showAnnotations = false,
	    showCatalog = false;
    /**
     * Annotation XML held by setAnnotations until the next paint parses it into shape lists.
     */
    private String bufferedAnnotations;
    private CatalogPanel catPanel = null;
    /**
     * Names waiting to be added to the catalog panel; paint hands them over and clears the field
     * so they are added once.
     */
    private String[] catSlides = null;
    private int thumbNailWidth = 192, thumbNailHeight = 256;
    /**
     * Event id handled in handleEvent; its argument carries the catalog's slide name array.
     */
    static final int CATALOGFINISHED = 99993;
    private NavDialog navDialog = null;
    /**
     * Owner of every dialog opened here; cleanUp disposes it.
     */
    private Frame dummyFrame = new Frame("");
    /**
     * Persistent settings loaded in initPanel and written in cleanUp, holding margins, PAGERANGE,
     * STAMPS, SHAPEPROPS and, during printing, the ANNOTATIONS shape list.
     */
    private Hashtable props = new Hashtable();
    /**
     * printJob is either a java.awt.PrintJob or another job object handed to PrintImage2, in which
     * case book collects the pages until printBook is called.
     */
    private Object printJob = null, book = null;
    /**
     * Combined page number being printed during a batch print, advanced from each load callback.
     */
    private int printPageNum;
    private String printPageSelection = "";
    /**
     * Zero means autoPrintImage takes the PrintJob's own page resolution.
     */
    private int preferredResolution = 0;
    private String [] slides = null;
    /**
     * Index into slides; stays -1 until parseSlides or the catalog event sets it.
     */
    private int slideIdx = -1;
    private ImgComponentIntf imgCanvas = null;
    private Panel imgPanel = new Panel();
    protected DemoLocal dc;
    private boolean mouseDown = false;
    /**
     * Start and latest drag points in canvas coordinates, used for the rubber band, panning and
     * the annotation editor.
     */
    private Point mouseStart = new Point(0, 0), mouseMove = new Point(0, 0);
    Panel buttonPanel = new Panel();
    IconButton btnSave, btnZoomIn, btnZoomOut, btnNavigation;
    TextField tfZoom;
    IconButton btn1to1, btnFitHoriz, btnFitInWindow, btnPrevPage, btnNextPage,
	    btnThumbnails, btnRot090, btnRot180, btnRot270, btnMirror, btnFlip,
	    btnScaleSmooth, btnInvert, btnAnnotations, btnPrint, btnPrintView,
	    btnHelp, btnPointer, btnRectangle, btnOval, btnPolygon, btnText,
	    btnMemo, btnStamp, btnShapeProps, btnSaveAnnot;
    Label toolHelpLbl;
    TextField tfPageNum = new TextField("1", 1);
    MinLabel lNumPages = new MinLabel();
    Panel annotationPanel = new Panel();
    ButtonGroup annotationButtonGroup = new ButtonGroup();
    GraphicEditor graphEd = new GraphicEditor(dummyFrame);
    /**
     * Defaults to this panel and can be replaced through setAnnotationSaver; both save prompts go
     * through it.
     */
    private AnnotationSaver annotationSaver = this;
    /**
     * Components whose enabled state this panel controls; Init points them at the own buttons and
     * the add...Control methods replace them.
     */
    Component cSave, cPrint, cPrintView, cPrevPage, cNextPage, cThumbnails,
	    cAnnotations, cScaleSmooth;
    /**
     * Receives page and zoom text updates and supplies typed page and zoom values; defaults to
     * this panel.
     */
    ToolbarController tbc = this;

    //Transforms a rectangle in screen coordinates (excluding offset on
    //parent) to real image coordinates
    Rectangle getRealCoordinates(Rectangle r) {
	// The visible rectangle is shifted by the scroll offset and divided by the zoom; e.g. offset
	// (100,50), zoom 2 and r (10,10,40,30) give (55,30,20,15), with width and height rounded down.
	Point imgOffset = imageOffset();
	return new Rectangle((int) Math.round(
		(float) (imgOffset.x + r.x) / xZoom),
		(int) Math.round((float) (imgOffset.y + r.y) / yZoom),
		(int) Math.round(Math.floor((float) r.width / xZoom)),
		(int) Math.round(Math.floor((float) r.height / yZoom)));
    }

    void trackImage(Image img) {
	// Request image and wait for image to be loaded
	int id = 42;
	// Blocks the calling thread until the image finishes or fails; an interruption just ends the
	// wait.
	MediaTracker tracker = new MediaTracker(this);
	tracker.addImage(img, id);
	try {
	    tracker.waitForID(id);
	} catch (java.lang.InterruptedException ex) {
	}
    }

    void showOkBox(String title, String msg) {
	// After the box returns, keyboard focus is handed back to the image canvas so key navigation
	// keeps working.
	OkBox ok = new OkBox(dummyFrame, title, msg);
	ok.show();
	((Component) imgCanvas).requestFocus();
    }

    /**
     * Positions the visible portion at x, y coordinates of current
     * picture.
     *
     */
    public void scrollAbs(int x, int y) {
	// x and y are image coordinates, scaled by the zoom into scrollbar values; saveValues stores
	// them so the restoreValues call in paint does not undo the move.
	sScrPane.sbHoriz.setValue((int) (x * xZoom));
	sScrPane.sbVert.setValue((int) (y * yZoom));
	sScrPane.saveValues();
	repaint();
    }

    /**
     * Shows navDialog if already initialized or creates a new object
     * otherwise.
     *
     */
    public boolean navigation() {
	if ((navDialog != null) && navDialog.isShowing()) {
	    navDialog.toFront();
	} else {
	    int oldCursor = getCanvasCursor();
	    setCanvasCursor(Frame.WAIT_CURSOR);
	    // The dialog's thumbnail is fitted into a 256 by 256 box keeping the image's aspect ratio,
	    // with a wait cursor shown while it is built.
	    navDialog = new NavDialog(dummyFrame, this, imgSrc, NavDialog
		    .calcFitInDim(new Dimension(256, 256), new Dimension(
		            imgSrc.width, imgSrc.height)));
	    // The visible region as the last paint computed it.
	    navDialog.setViewRect(newTmpImgRect);
	    setCanvasCursor(oldCursor);
	}
	return true;
    }

    /**
     * Tries to get the previous slide if slide show is active or turns
     * page down.
     *
     */
    public boolean setPreviousPage() {
	// Pages inside the current multi-page document come first. Only on its first page, or from a
	// slide that names one page, does the slide index move back.
	if (imgInfo.page > 1 && (slides == null || !slides[slideIdx].endsWith("]"))) {
	    // The same ImageInfo is reloaded with the lower page number, so slide index and name stay
	    // unchanged.
	    imgInfo.page--;
	    loadImage(imgInfo);
	} else {
	    if (slides != null && slideIdx > 0) {
		slideIdx--;
		if (slides[slideIdx] != null) {
		    ImageInfo newImgInfo = slideToImageInfo();
		    loadImage(newImgInfo);
		} else {
		    // A null slide entry moves the index back to 0 without loading anything.
		    slideIdx = 0;
		}
	    }
	}
	return true;
    }

    /**
     * Tries to get the next slide if slide show is active or turns
     * page.
     *
     */
    public boolean setNextPage() {
	// A slide that names one page is left for the next slide, as in setPreviousPage.
	if (imgInfo.page < imgInfo.numPages
		&& (slides == null || !slides[slideIdx].endsWith("]"))) {
	    imgInfo.page++;
	    loadImage(imgInfo);
	} else {
	    if (slides != null && slideIdx < slides.length - 1) {
		slideIdx++;
		if (slides[slideIdx] != null) {
		    ImageInfo newImgInfo = slideToImageInfo();
		    // A plain slide opens at its first page; a bracketed one keeps the page
		    // slideToImageInfo read from the brackets.
		    if (!slides[slideIdx].endsWith("]"))
			newImgInfo.page = 1;
		    loadImage(newImgInfo);
		} else {
		    // A null slide entry pins the index at the last slide without loading.
		    slideIdx = slides.length - 1;
		}
	    } else {
		// Past the last page of the last slide, a pending batch print job is finished and
		// forgotten.
		if (printJob != null) {
		    if (printJob instanceof PrintJob)
			((PrintJob) printJob).end();
		    else {
			PrintImage2.printBook(printJob, book);
			book = null;
		    }
		    printJob = null;
		}
	    }
	}
	return true;
    }

    public void zoom(double zoom) {
	// Does nothing when the factor is unchanged; otherwise both fit modes are dropped so paint
	// keeps this factor instead of recomputing it.
	if (xZoom != zoom || yZoom != zoom) {
	    fitHoriz = false;
	    fitInWindow = false;
	    xZoom = zoom;
	    yZoom = zoom;
	    repaint();
	}
    }

    public void fitInWindow() {
	// paint computes the factors from the visible size while this flag stays set; fitHoriz and
	// fitInWindow exclude each other.
	if (!fitInWindow) {
	    fitInWindow = true;
	    fitHoriz = false;
	    repaint();
	}
    }

    /**
     * Knowing current page number and the printpage selection string
     * determines the next page that has to be selected automatically.
     *
     * @param printPageSelection a string with comma separated numbers
     *            or min-max values. Additionally "all" can be used
     * @param currentPage the current page number
     * @return the next printpage returns -1 if no more pages have
     *         to be printed
     */
    int nextPageFromPrintPageSelection(String printPageSelection,
	    int currentPage) {
	// Stays -1 when no token yields a page above currentPage.
	int nextNum = -1;
	String nextNumStr = "";
	StringTokenizer st = new StringTokenizer(printPageSelection, " ;,");
	// Scanning stops at the first token whose value exceeds currentPage, so tokens must be
	// ascending; e.g. "1,3-5" with currentPage 3 passes 1 and then stops at 4.
	while (st.hasMoreTokens() && nextNum <= currentPage) {
	    try {
		nextNumStr = st.nextToken();
		// "ALL" always proposes the page after the current one, later bounded by the page count.
		if (nextNumStr.equalsIgnoreCase("ALL"))
		    nextNum = currentPage + 1;
		else
		    nextNum = Integer.parseInt(nextNumStr);
	    } catch (NumberFormatException nfe) {
		try {
		    // A token that is not a plain number is read as low-high; an unreadable token or a
		    // range already passed leaves nextNum at the previous token's value.
		    StringTokenizer st2 = new StringTokenizer(nextNumStr, " -");
		    int numLow = Integer.parseInt(st2.nextToken());
		    int numHigh = Integer.parseInt(st2.nextToken());
		    if (numLow > currentPage)
			nextNum = numLow;
		    else if (numHigh > currentPage)
			nextNum = currentPage + 1;
		} catch (Exception ex) {
		}
	    }
	}
	// Combined page count: with the catalog shown each slide is one page, otherwise the current
	// document's pages plus one for each other slide.
	int numPages = imgInfo.numPages;
	if (slides != null) {
	    if (showCatalog && isAncestorOf(catPanel))
		numPages = slides.length;
	    else
		numPages += (slides.length - 1);
	}
	// A page beyond the count, or one that does not advance, ends the selection.
	if ((nextNum > numPages) || (nextNum <= currentPage))
	    nextNum = -1;
	return nextNum;
    }

    public void ImagePanelInit(Container parent, URL context, String fileName,
	    String options, boolean showButtonPanel) {
	this.parent = parent;
	imgInfo.imgURL = context;
	// Without an explicit file name the name is taken from the URL's last path segment.
	if (fileName != null && fileName.length() > 0) {
	    imgInfo.imgName = fileName;
	} else {
	    String name = context.toString();
	    int li;
	    if (name != null && name.charAt(name.length() - 1) == '/')
		name = name.substring(0, name.length() - 1);
	    int searchLen;
	    if ((searchLen = name.indexOf(';')) < 0)
		searchLen = name.length();
	    if ((li = name.substring(0, searchLen).lastIndexOf('/')) < 0)
		li = name.substring(0, searchLen).lastIndexOf('\\');
	    if (li >= 0)
		imgInfo.imgName = name.substring(li + 1);
	}
	System.out.println("imgInfo.imgName = " + imgInfo.imgName);
	// initPanel must come first because options touch the controlled components, and parseOptions
	// must precede parseSlides because -PAGE selects the starting slide.
	initPanel(showButtonPanel);
	parseOptions(options);
	parseSlides();
	loadImage(imgInfo);
    }

    public void ImagePanelInit(Container parent, String name, String options,
	    boolean showButtonPanel) {
	this.parent = parent;
	imgInfo.imgName = name;
	initPanel(showButtonPanel);
	parseOptions(options);
	parseSlides();
	loadImage(imgInfo);
    }

    public int getPageNum() {
	// Throws NumberFormatException for non-numeric text; handleActionEvent catches it and restores
	// the field via updatePageNum.
	return Integer.parseInt(tfPageNum.getText());
    }

    public void ImagePanelInit(Container parent, byte[] imgFileBA,
	    String options, boolean showButtonPanel) {
	this.parent = parent;
	imgInfo.imgName = "";
	// The image bytes are loaded from memory; an empty name leaves nothing for parseSlides to
	// split.
	imgInfo.imgFileBA = imgFileBA;
	initPanel(showButtonPanel);
	parseOptions(options);
	parseSlides();
	loadImage(imgInfo);
    }

    public void ImagePanelInit(Container parent, Image img, String options,
	    boolean showButtonPanel) {
	this.parent = parent;
	imgInfo.imgName = "";
	initPanel(showButtonPanel);
	parseOptions(options);
	parseSlides();
	// The image's producer is passed straight to the load callback, so no loading thread is
	// started.
	imageProducerUpdate(img.getSource(), null, imgInfo);
    }

    public boolean setPageNum(int pageNum) {
	//Don't allow pagination beyond extreme start/end
	if (pageNum < 1)
	    pageNum = 1;
	// Upper bound for the combined numbering: the current document's pages plus one page per other
	// slide.
	if (slides != null
	        && pageNum > slides.length + imgInfo.numPages - 1)
	    pageNum = slides.length + imgInfo.numPages - 1;
	if (slides == null && pageNum > imgInfo.numPages)
	    pageNum = imgInfo.numPages;

	if (slides != null) {
	    // When the target slide or the current slide carries a bracketed page, combined numbers
	    // map directly to slide indexes.
	    if (slides.length >= pageNum
		    && (slides[pageNum - 1].endsWith("]") || slides[slideIdx]
		            .endsWith("]"))) {
		slideIdx = pageNum - 1;
		ImageInfo newImgInfo = slideToImageInfo();
		loadImage(newImgInfo);
	    } else {
		// Nothing is loaded when the combined page (slide index plus page) is already shown.
		if ((slideIdx + imgInfo.page) != pageNum) {
		    //Determine new slide index and page number
		    if (((slideIdx + imgInfo.numPages) < pageNum)
			    || ((pageNum - slideIdx) < 1)) {
			// The target lies outside the current document's pages, so the slide index and page
			// are computed again. Only a target after the document moves by its extra pages.
			if (pageNum > slideIdx + imgInfo.numPages) {
			    // Worked example: three slides, slide 0 with 4 pages, target 5: 5 exceeds 0+4, so
			    // the target becomes 2 and slide index 1 is chosen, page 2-1 = 1. printPageNum is
			    // shifted by the same amount so a batch print stays in step.
			    pageNum -= (imgInfo.numPages - 1);
			    printPageNum -= (imgInfo.numPages - 1);
			}
			slideIdx = pageNum - imgInfo.numPages;
			imgInfo.page = 1;
			if (slides.length >= pageNum) {
			    slideIdx = pageNum - 1;
			    imgInfo.page = 1;
			} else {
			    // A target beyond the slide list lands on the last slide with the remainder as its
			    // page.
			    slideIdx = slides.length - 1;
			    imgInfo.page = pageNum - slides.length;
			}
		    }
		    ImageInfo newImgInfo = slideToImageInfo();
		    // The page within the chosen slide is the combined number minus the slide index; a
		    // bracketed slide keeps its own page.
		    if (!slides[slideIdx].endsWith("]"))
			newImgInfo.page = pageNum - slideIdx;
		    loadImage(newImgInfo);
		}
	    }
	} else {
	    // Without slides only the page of the current ImageInfo changes and the same document is
	    // reloaded.
	    if (imgInfo.page != pageNum) {
		imgInfo.page = pageNum;
		loadImage(imgInfo);
	    }
	}
	return true;
    }

    public boolean mirror() {
	// The wait cursor covers the pixel operation; the navigation dialog is closed because
	// navigation() builds it from imgSrc, so the next call creates it from the mirrored pixels.
	int oldCursor = getCanvasCursor();
	setCanvasCursor(Frame.WAIT_CURSOR);
	imgSrc.mirrorHorizontal();
	forceImageUpdate();
	setCanvasCursor(oldCursor);
	closeNavDialog();
	return true;
    }

    boolean controlAnnotationButton(IconButton btn, int mode) {
	// Modes as handleActionEvent passes them: 1 pointer, 2 rectangle, 3 oval, 4 polygon, 5 memo, 6
	// text, 7 stamp; only mode 4 and mode 1 show help text.
	annotationButtonGroup.setSelected(btn, true);
	setGraphEdMode(mode);
	if (mode == 4)
	    toolHelpLbl.setText(dc.getLngString(DemoLocal.s_PolygonHelp));
	else
	    toolHelpLbl.setText("");
	if (mode == 1) {
	    // Pointer mode uses the default cursor, every drawing mode the crosshair.
	    setCanvasCursor(Frame.DEFAULT_CURSOR);
	    toolHelpLbl.setText(dc.getLngString(DemoLocal.s_PointerHelp));
	} else
	    setCanvasCursor(Frame.CROSSHAIR_CURSOR);
	return true;
    }

    boolean handleKeyAction(Event evt) {
	switch (evt.key) {
	    // Delete removes the selected shapes of the current page only while annotations are active
	    // and something is tagged.
	    case Event.DELETE:
		if (annotationMode()
		        && imgInfo.shapeLists[imgInfo.page - 1].taggedCount() > 0) {
		    imgInfo.shapeLists[imgInfo.page - 1]
		            .removeTaggedShapes();
		    forceImageUpdate();
		}
		break;
	    case Event.HOME:
		if (sScrPane.isSbHenabled()) {
		    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMinimum());
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.END:
		if (sScrPane.isSbHenabled()) {
		    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getMaximum());
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.PGUP:
		if (sScrPane.isSbVenabled()) {
		    // Modifiers are compared for equality, so only Ctrl alone jumps to the first position.
		    if (evt.modifiers
		            == java.awt.Event.CTRL_MASK) {
			sScrPane.sbVert.setValue(sScrPane.sbVert.getMinimum());
		    }
		    else {
			sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
				- sScrPane.sbVert.getPageIncrement());
		    }
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.PGDN:
		if (sScrPane.isSbVenabled()) {
		    if (evt.modifiers
		            == java.awt.Event.CTRL_MASK) {
			sScrPane.sbVert.setValue(sScrPane.sbVert.getMaximum());
		    }
		    else {
			sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
				+ sScrPane.sbVert.getPageIncrement());
		    }
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.UP:
		if (sScrPane.isSbVenabled()) {
		    sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
			    - sScrPane.sbVert.getLineIncrement());
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.DOWN:
		if (sScrPane.isSbVenabled()) {
		    sScrPane.sbVert.setValue(sScrPane.sbVert.getValue()
			    + sScrPane.sbVert.getLineIncrement());
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.LEFT:
		if (sScrPane.isSbHenabled()) {
		    // Arrow keys move one line increment, or one page increment with Ctrl alone; each
		    // scroll key saves the values before repainting so paint restores the new position.
		    int offset = sScrPane.sbHoriz.getLineIncrement();
		    if (evt.modifiers
		            == java.awt.Event.CTRL_MASK) {
			offset = sScrPane.sbHoriz.getPageIncrement();
		    }
		    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue()
			    - offset);
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.RIGHT:
		if (sScrPane.isSbHenabled()) {
		    int offset = sScrPane.sbHoriz.getLineIncrement();
		    if (evt.modifiers
		            == java.awt.Event.CTRL_MASK) {
			offset = sScrPane.sbHoriz.getPageIncrement();
		    }
		    sScrPane.sbHoriz.setValue(sScrPane.sbHoriz.getValue()
			    + offset);
		    sScrPane.saveValues();
		    repaint();
		}
		break;
	    case Event.F1:
		showKeyHelp();
		break;
	    default:
		// Keys not listed here go to the default AWT handling and the method returns its result.
		return super.handleEvent(evt);
	}
	return true;
    }

    public void addNextPageControl(Component c) {
	cNextPage = c;
    }

    public void zoomIn() {
	fitHoriz = false;
	fitInWindow = false;
	Point oldImgOffset = imageOffset();
	double oldxZoom = xZoom, oldyZoom = yZoom;
	// Zoom steps: from 1 upward to the next integer, between 0.5 and 1 to exactly 1, at or below
	// 0.5 to the next larger unit fraction; e.g. 0.25 becomes 1/3 and 0.5 becomes 1.
	if (xZoom >= 1)
	    xZoom = Math.round(xZoom + 1);
	else if (xZoom > 0.5)
	    xZoom = 1;
	else
	    xZoom = 1.0 / Math.round(1 / xZoom - 1);
	yZoom = xZoom;
	// The old offset and factors let the view keep the same image point at its centre.
	setNewImageOffset(oldxZoom, oldyZoom, oldImgOffset);
	repaint();
    }

    public void setToolbarController(ToolbarController tbc) {
	this.tbc = tbc;
    }

    public void saveAnnotations() {
	if (imgInfo.shapeLists == null || imgInfo.shapeLists.length == 0)
	    return;
	// Default file name: the image name without path and extension plus the annotation extension,
	// offered in a save dialog.
	String name = stripPath(imgInfo.imgName);
	int li = name.lastIndexOf(".");
	if (li >= 0)
	    name = name.substring(0, li);
	name = name + imgInfo.annotationExtension;
	name = getFilename(new XMLFilenameFilter(), name, FileDialog.SAVE);
	if (name != null && name != "") {
	    try {
		// The XML is produced with the modified state reset; an exception shows its text together
		// with the chosen name.
		FileWriter fw = new FileWriter(name);
		try {
		    fw.write(getAnnotations(true));
		} finally {
		    fw.close();
		}
		//Reset the modified state of all shapelists
		for (int i = 0; i < imgInfo.shapeLists.length; i++)
		    imgInfo.shapeLists[i].resetModifiedState();
	    } catch (Exception e) {
		showOkBox(dc.getLngString(DemoLocal.s_error), e.toString()
		        + ": " + name);
		return;
	    }
	}
    }

    void enableAnnotations(ShapeList shapeList) {
	graphEd.setShapeList(shapeList);
	showAnnotations = true;
	// The annotation toolbar is added only when annotations are editable and it is not already in
	// the panel.
	if (annotationsEditable && !isAncestorOf(annotationPanel.getParent())) {
	    add("South", annotationPanel.getParent());
	    if (btnPointer.getToggleState())
		setCanvasCursor(Frame.DEFAULT_CURSOR);
	}
    }

    void disableAnnotations() {
	if (annotationsEditable) {
	    // Turning annotations off also returns the editor to pointer mode 1.
	    remove(annotationPanel.getParent());
	}
	showAnnotations = false;
	graphEd.setShapeList(null);
	annotationButtonGroup.setSelected(btnPointer, true);
	setGraphEdMode(1);
    }

    public String getAnnotations(boolean resetModifiedState) {
	if (resetModifiedState && imgInfo.shapeLists != null)
	    for (int i = 0; i < imgInfo.shapeLists.length; i++)
		imgInfo.shapeLists[i].resetModifiedState();
	// The XML carries the image name as a name attribute alongside all pages' shape lists.
	return Annotations.getXMLRepresentation(imgInfo.shapeLists, "name=\""
	        + imgInfo.imgName + "\"");
    }

    public void setAnnotations(String annotations) {
	// Parsing is left to the next paint, which reads bufferedAnnotations once and clears it.
	bufferedAnnotations = new String(annotations);
	forceImageUpdate();
    }

    public void toggleAnnotations() {
	// A disabled annotations button makes this a no-op.
	if (btnAnnotations.isEnabled()) {
	    showAnnotations = !showAnnotations;
	    if (annotationsEditable) {
		if (showAnnotations) {
		    add("South", annotationPanel.getParent());
		    if (btnPointer.getToggleState())
			setCanvasCursor(Frame.DEFAULT_CURSOR);
		    //Create a shapeList for every page
		    if (imgInfo.shapeLists == null) {
			// On first display one empty ShapeList is created per page and the editor is bound to
			// the current page's list.
			imgInfo.shapeLists = new ShapeList[imgInfo.numPages];
			for (int i = 0; i < imgInfo.numPages; i++)
			    imgInfo.shapeLists[i] = new ShapeList();
			graphEd
			        .setShapeList(imgInfo.shapeLists[imgInfo.page - 1]);
		    }
		} else {
		    if (isAncestorOf(annotationPanel.getParent())) {
			remove(annotationPanel.getParent());
			setCanvasCursor(Frame.CROSSHAIR_CURSOR);
		    }
		}
	    }
	    // validate lays out the added or removed toolbar before the image is redrawn into the new
	    // space.
	    validate();
	    forceImageUpdate();
	}
    }

    public void zoom1To1() {
	zoom(1);
    }

    // Sets the cursor. Any exception is ignored.
    void setCanvasCursor(int cursorType) {
	try {
	    ((Component) imgCanvas).setCursor(new Cursor(cursorType));
	} catch (Throwable e) {
	    try { // If an exception was thrown, try to set the cursor
		// with the Panel set method.
		setCursor(new Cursor(cursorType));
	    } catch (Throwable se) {
		// ignore this exception
	    }
	}
    }

    // Returns the cursor type. Any exception is ignored. Returns the
    // default cursor type if every attempt throws an exception.
    int getCanvasCursor() {
	try {
	    return ((Component) imgCanvas).getCursor().getType();
	} catch (Throwable e) {
	    try { // If an exception was thrown, try to get the cursor
		// with the Panel method and return the default if it fails.
		return getCursor().getType();
	    } catch (Throwable ne) {
		return Frame.DEFAULT_CURSOR;
	    }
	}
    }

    public void setZoomText(double zoomFactor) {
	// The factor becomes a whole percentage, e.g. 1.5 gives "150%"; the field is left untouched
	// when it already shows that text.
	String zoomText = Long.toString(Math.round(zoomFactor * 100)) + "%";
	if (!tfZoom.getText().equals(zoomText))
	    tfZoom.setText(zoomText);
    }

    void parseOptions(String options) {
	// Options are upper-cased before splitting, so every comparison below works on upper-case
	// text; tokens that do not start with '-' or '/' are skipped.
	String[] parameters = ParamUtil.retrieveParameters(options
	        .toUpperCase());
	for (int i = 0; i < parameters.length; i++) {
	    String ps = parameters[i];
	    if (!(ps.startsWith("-") || ps.startsWith("/")))
		continue;
	    // The second character picks the option family; longer options are matched by prefix after
	    // the leading sign.
	    switch (Character.toUpperCase(ps.charAt(1))) {
		case 'F':
		    if (ps.length() >= 3
			    && ps.substring(1, 3).equalsIgnoreCase("FH"))
			fitHoriz = true;
		    else if (ps.length() >= 3
			    && ps.substring(1, 3).equalsIgnoreCase("FW"))
			fitInWindow = true;
		    break;
		case 'I':
		    doInvert = true;
		    break;
		case 'N':
		    // -NOPRINT disables the controlled print components, which Init must already have set.
		    if (ps.length() >= 8
			    && ps.substring(1, 8).equalsIgnoreCase("NOGAUGE"))
			Gauge.visible = false;
		    else if (ps.length() >= 8
			    && ps.substring(1, 8).equalsIgnoreCase("NOPRINT")) {
			cPrint.disable();
			cPrintView.disable();
		    } else if (ps.length() >= 14
			    && ps.substring(1, 14)
		                    .equalsIgnoreCase("NOANNOTATIONS"))
			ImageInfo.annotationsAllowed = false;
		    else if (ps.length() >= 13
			    && ps.substring(1, 13)
		                    .equalsIgnoreCase("NOTHUMBNAILS"))
			showCatalog = false;
		    break;
		case 'P':
		    if (ps.length() >= 5
			    && ps.substring(1, 5).equalsIgnoreCase("PAGE")) {
			// -PAGE followed by a number selects the starting page or slide; a missing or
			// non-positive number gives 1, and non-numeric text throws NumberFormatException out
			// of this method.
			String pageStr = ps.substring(5);
			if (pageStr != null && pageStr.length() > 0) {
			    imgInfo.page = Long.valueOf(pageStr)
			            .intValue();
			    if (imgInfo.page <= 1)
				imgInfo.page = 1;
			} else {
			    imgInfo.page = 1;
			}
		    } else if (ps.length() == 6
			    && ps.substring(1, 6).equalsIgnoreCase("PRINT")) {
			cmdLinePrint = true;
		    }
		    break;
		case 'R':
		    // -R is followed by a quadrant count, e.g. "-R1" gives 1.
		    doRotate = Long.valueOf(ps.substring(2)).intValue();
		    break;
		case 'S':
		    // -SAVE enables the save control, which addButtonPanel disables.
		    if (ps.length() >= 5
			    && ps.substring(1, 5).equalsIgnoreCase("SAVE"))
			cSave.enable();
		    else if (ps.length() >= 7
			    && ps.substring(1, 7).equalsIgnoreCase("SMOOTH"))
			scaleHint = Image.SCALE_SMOOTH;
		    break;
	    }
	}
    }

    public void toggleSmoothScaling() {
	// Pixel size 1 is reported as smoothed by default, so only the message is shown and the hint
	// stays unchanged.
	if (imgSrc.calcPixelSize() == 1) {
	    showOkBox("Antialiasing", dc.getLngString(DemoLocal.s_scaleSmooth) + " "
		    + dc.getLngString(DemoLocal.s_activatedByDefault) + "\r\n"
	            + dc.getLngString(DemoLocal.s_forBilevelImages));
	    return;
	}
	if (!scaledInstanceSupported) {
	    showOkBox("Antialiasing", dc.getLngString(DemoLocal.s_scaleSmooth)
		    + dc.getLngString(DemoLocal.s_notSupportedByVM) + "\r\n"
		    + dc.getLngString(DemoLocal.s_java11required));
	    return;
	}

	if (scaleHint == Image.SCALE_FAST) {
	    scaleHint = Image.SCALE_SMOOTH;
	    btnScaleSmooth.setBackground(Color.gray);
	} else {
	    scaleHint = Image.SCALE_FAST;
	    btnScaleSmooth.setBackground(Color.lightGray);
	}
	// Clearing tmpImgRect makes paint rebuild the cached image with the new hint.
	tmpImgRect = null;
	repaint();
    }

    public void imageProducerUpdate(ImageProducer imgSrc, String errorMsg,
	    ImageInfo imgInfo) {
	boolean useGauge = true;
	// An error from the loader leaves no image source; paint then shows the message.
	if (errorMsg != null && errorMsg.length() > 0) {
	    this.errorMsg = dc.getLngString(DemoLocal.s_fileNotFoundOrError)
		    + "\r\n" + errorMsg;
	    this.imgSrc = null;
	} else {
	    try {
		// A producer that is already an EMemImageSource is used directly; any other one is copied
		// into a new source with a progress gauge.
		if (imgSrc instanceof EMemImageSource) {
		    this.imgSrc = (EMemImageSource) imgSrc;
		} else {
		    EMemImageSource tmpImgSrc = new EMemImageSource(imgSrc,
			    useGauge);
		    // Blocks until the copy is complete or reports an error; an error or a zero height
		    // discards the copy after a message box.
		    trackEMemImageSource(tmpImgSrc);
		    if (tmpImgSrc.errorMsg != null) {
			errorMsg = tmpImgSrc.errorMsg;
			showOkBox(dc.getLngString(DemoLocal.s_error), errorMsg
				+ ": " + imgInfo.imgName);
			tmpImgSrc = null;
		    }
		    else if (tmpImgSrc.height <= 0) {
			showOkBox(dc.getLngString(DemoLocal.s_error),
			          dc.getLngString(DemoLocal.s_fileNotFoundOrError) + " "
					+ imgInfo.imgName);
			tmpImgSrc = null;
		    }
		    this.imgSrc = tmpImgSrc;
		}
	    } catch (Throwable e) {
		showOkBox(dc.getLngString(DemoLocal.s_error),
		          dc.getLngString(DemoLocal.s_fileNotFoundOrError)
				+ " " + imgInfo.imgName);
	    }
	}
	// Transforms are applied in a fixed order: invert, quadrant rotation with matching shape
	// rotation, then unskew when horizontal and vertical resolution differ.
	if (this.imgSrc != null) {
	    if (doInvert)
		this.imgSrc.invert();
	    if (doRotate != 0) {
		switch(doRotate) {
		    case 1: this.imgSrc = this.imgSrc.getRotated090();
			    applyShapeListRotation(1);
			    break;
		    case 2: this.imgSrc.rotate180();
			    applyShapeListRotation(2);
			    break;
		    case 3: this.imgSrc = this.imgSrc.getRotated270();
			    applyShapeListRotation(3);
			    break;
		}
	    }
	    if (unskewAllowed) {
		if (this.imgSrc.horizDpi != this.imgSrc.vertDpi)
		    this.imgSrc = this.imgSrc.unskew();
	    }
	    // Page number and count come from the loaded source, so requests beyond the last page end
	    // up as whatever page the source reports.
	    this.imgInfo.page = this.imgSrc.page;
	    this.imgInfo.numPages = this.imgSrc.numPages;
	} else {
	    //Image could not be loaded
	    this.imgInfo.page = 1;
	    // A failed load counts as zero pages shown on page 1.
	    this.imgInfo.numPages = 0;
	}
	// The current page's shape list turns annotations on if present, otherwise off.
	if (this.imgInfo.shapeLists != null
	        && this.imgInfo.shapeLists.length >= imgInfo.page &&
	        this.imgInfo.shapeLists[this.imgInfo.page - 1] != null)
	    enableAnnotations(imgInfo.shapeLists[imgInfo.page - 1]);
	else
	    disableAnnotations();
	showPanel();
	// During a batch print, each loaded page is printed here and the next selected page requested
	// through setPageNum, whose load calls this method again; when no page remains the job is
	// ended.
	if (printJob != null) {
	    try {
		autoPrintImage(printJob);
	    } catch (Throwable e) {
	    }
	    printPageNum = nextPageFromPrintPageSelection(printPageSelection,
		    printPageNum);
	    if (printPageNum >= 0) {
		//More pages to print
		setPageNum(printPageNum);
	    } else {
		if (printJob instanceof PrintJob)
		    ((PrintJob) printJob).end();
		else {
		    PrintImage2.printBook(printJob, book);
		    book = null;
		}
		printJob = null;
	    }
	}
	// Command-line printing prints synchronously and then runs cleanUp, which exits the process
	// when not in an applet.
	if (cmdLinePrint) {
	    printImage(false);
	    cmdLinePrint = false;
	    cleanUp();
	}
    }

    int getIntProp(String key, int def) {
	Integer i;
	// Values stored under key must be Integer objects; any other type throws ClassCastException.
	if ((i = (Integer) props.get(key)) != null)
	    return i.intValue();
	else
	    return def;
    }

    public boolean rotate090() {
	int oldCursor = getCanvasCursor();
	setCanvasCursor(Frame.WAIT_CURSOR);
	// The rotated source replaces imgSrc, and the current page's shapes get the same quadrant
	// rotation.
	imgSrc = imgSrc.getRotated090();
	applyShapeListRotation(1);
	forceImageUpdate();
	setCanvasCursor(oldCursor);
	closeNavDialog();
	return true;
    }

    String getFilename(FilenameFilter filenameFilter, String nameMasks,
	    int mode) {
	try {
	    String imgPath;
	    // The name masks serve as start path only when they contain no wildcard and have a path
	    // separator after the first character; otherwise the current image name is used.
	    if (nameMasks.indexOf('*') < 0
		    && (nameMasks.indexOf('/') > 0 || nameMasks
		            .indexOf('\\') > 0))
		imgPath = nameMasks;
	    else
		imgPath = imgInfo.imgName;
	    return ParamUtil.getFilename(dummyFrame, filenameFilter, nameMasks,
		    imgPath, mode);
	} catch (Throwable e) {
	    // A failure, such as a denied file dialog, is reported with the exception text after its
	    // first colon, and null is returned.
	    String errStr = e.toString();
	    errStr = errStr.substring(errStr.indexOf(':') + 1);
	    showOkBox(dc.getLngString(DemoLocal.s_security), dc
		    .getLngString(DemoLocal.s_appletNoRightFor)
		    + dc.getLngString(DemoLocal.s_listingFiles) + "\r\n" + errStr);
	    return null;
	}
    }

    public boolean flip() {
	int oldCursor = getCanvasCursor();
	setCanvasCursor(Frame.WAIT_CURSOR);
	// Flipped in place, with cursor and navigation dialog handled as in mirror.
	imgSrc.flipVertical();
	forceImageUpdate();
	setCanvasCursor(oldCursor);
	closeNavDialog();
	return true;
    }

    boolean printImage(EMemImageSource imgSrc, boolean asynchronousFlag) {
	String pageRange = "";
	// A page range of ALL is set only for the full current source with several pages or slides; a
	// cut region from printCurrentView prints as a single image.
	if ((imgInfo.numPages > 1
	                || (slides != null && slides.length > 1))
	        && imgSrc == this.imgSrc)
	    pageRange = "ALL";
	props.put("PAGERANGE", pageRange);
	// The current page's shapes are passed to the printer through the properties, but not with a
	// region, which they would not fit; cleanUp removes them again before saving.
	if (annotationMode() && imgSrc == this.imgSrc)
	    props.put("ANNOTATIONS", imgInfo.shapeLists[imgInfo.page - 1]);
	else
	    props.remove("ANNOTATIONS");
	try {
	    // The PrintImage runs on its own thread when asynchronous, otherwise in the caller's
	    // thread.
	    PrintImage pi = new PrintImage(dummyFrame, imgSrc, props, this);
	    if (asynchronousFlag) {
		new Thread(pi).start();
	    } else {
		pi.run();
	    }
	} catch (NoClassDefFoundError e) {
	    showOkBox(dc.getLngString(DemoLocal.s_Printing),
		    dc.getLngString(DemoLocal.s_eventModel)
			+ dc.getLngString(DemoLocal.s_notSupportedByVM) + "\r\n"
		        + dc.getLngString(DemoLocal.s_java11required));
	} catch (Throwable e) {
	    showOkBox(dc.getLngString(DemoLocal.s_Printing), e.toString());
	}
	((Component) imgCanvas).requestFocus();
	return true;
    }

    void setNewImageOffset(double oldxZoom, double oldyZoom,
	    Point oldImgOffset) {
	// Scroll values are chosen so the image point that sat at the centre stays there; e.g. old
	// offset 100, half visible width 200 and zoom 1 to 2 give round(2*300/1)-200 = 400.
	int imgWidth = imgSrc.width, imgHeight = imgSrc.height;
	int halfVisiWidth = sScrPane.getVisibleWidth(imgPanel) / 2;
	int halfVisiHeight = sScrPane.getVisibleHeight(imgPanel) / 2;
	int hValue = (int) Math.round(xZoom
	                * (oldImgOffset.x + halfVisiWidth) / oldxZoom)
	        - halfVisiWidth;
	int vValue = (int) Math.round(yZoom
	                * (oldImgOffset.y + halfVisiHeight) / oldyZoom)
	        - halfVisiHeight;
	Dimension newZoomedImg = new Dimension((int) Math.round(xZoom
	        * imgWidth), (int) Math.round(yZoom * imgHeight));
	sScrPane.setHorizValue(hValue, imgPanel, newZoomedImg.width);
	sScrPane.setVertValue(vValue, imgPanel, newZoomedImg.height);
    }

    public boolean printImage(boolean asynchronousFlag) {
	return printImage(imgSrc, asynchronousFlag);
    }

    void addButtonPanel() {
	// Blank IconButtons serve as separators between tool groups; the wrapping BorderLayout panel
	// keeps the buttons at their preferred size on the left of the top edge.
	buttonPanel.setBackground(Color.lightGray);
	GridBagLayout gb = new GridBagLayout();
	GridBagConstraints gc = new GridBagConstraints();
	buttonPanel.setLayout(gb);
	gc.insets = new Insets(2, 2, 2, 2);
	gc.anchor = GridBagConstraints.WEST;
	buttonPanel.add(btnSave);
	btnSave.disable();
	buttonPanel.add(btnPrint);
	buttonPanel.add(btnPrintView);
	buttonPanel.add(new IconButton(null));
	buttonPanel.add(btnNavigation);
	buttonPanel.add(btnZoomIn);
	buttonPanel.add(btnZoomOut);
	buttonPanel.add(tfZoom);
	buttonPanel.add(btn1to1);
	buttonPanel.add(btnFitHoriz);
	buttonPanel.add(btnFitInWindow);
	buttonPanel.add(new IconButton(null));
	buttonPanel.add(btnPrevPage);
	buttonPanel.add(tfPageNum);
	buttonPanel.add(lNumPages);
	buttonPanel.add(btnNextPage);
	btnThumbnails.setToggleMode(true);
	buttonPanel.add(new IconButton(null));
	buttonPanel.add(btnRot090);
	buttonPanel.add(btnRot180);
	buttonPanel.add(btnRot270);
	buttonPanel.add(btnMirror);
	buttonPanel.add(btnFlip);
	buttonPanel.add(new IconButton(null));
	buttonPanel.add(btnScaleSmooth);
	btnScaleSmooth.setToggleMode(true);
	buttonPanel.add(btnInvert);
	btnAnnotations.setToggleMode(true);
	btnAnnotations.enable();
	buttonPanel.add(new IconButton(null));
	buttonPanel.add(btnHelp);
	Panel p = new Panel();
	p.setLayout(new BorderLayout());
	p.add("West", buttonPanel);
	add("North", p);
    }

    void initPanel(boolean showButtonPanel) {
	setBackground(Color.lightGray);
	setLayout(new BorderLayout());
	// Properties are loaded before any option or print setting can override them.
	props = ParamUtil.loadProps(parent);
	sScrPane = new SmartScrollPane(0, 100, 0, 100, 0, 100, 0, 100);
	if (this instanceof Panel)
	    imgCanvas = new ImgCanvas(imgPanel);
	else imgCanvas = new ImgComponent(imgPanel);
	// Without a toolbar the save button is disabled all the same, so -SAVE can still enable the
	// controlled save component.
	if (showButtonPanel)
	    addButtonPanel();
	else
	    btnSave.disable();
	if (annotationsEditable) addAnnotationPanel();
	// The canvas fills imgPanel, whose bounds the scroll pane uses to measure the visible area.
	imgPanel.setLayout(new BorderLayout());
	imgPanel.add("Center", (Component) imgCanvas);
	add("Center", imgPanel);
	validate();
	((Component) imgCanvas).requestFocus();
    }

    String stripPath(String filename) {
	// A forward slash is searched first and a backslash only when none is found; e.g.
	// "C:\dir\a.tif" gives "a.tif".
	int li = filename.lastIndexOf('/');
	if (li < 0)
	    li = filename.lastIndexOf('\\');
	if (li >= 0)
	    return filename.substring(li + 1);
	else
	    return filename;
    }

    public void toggleThumbnails() {
	// Showing the catalog reuses an existing panel; paint fills it from catSlides on its next
	// call.
	if (!isAncestorOf(catPanel)) {
	    showCatalog = true;
	    // A multi-page document loaded before shows its pages too (see showPanel).
	    if (slides == null && imgInfo.numPages > 1)
		catSlides = new String[] {imgInfo.imgName};
	    if (catPanel == null) {
		catPanel = new CatalogPanel(true, null, false);
	    }
	    add("West", catPanel);
	    // Catalog width is the thumbnail width plus 29 pixels.
	    catPanel.setSize(thumbNailWidth + 29, catPanel.getSize().height);
	} else {
	    remove(catPanel);
	    showCatalog = false;
	}
	validate();
	repaint();
    }

    /**
     * Starts asynchronous loading of the image described by imgInfo
     * and resets the properties used to display the image.
     *
     */
    public void loadImage(ImageInfo imgInfo) {
	setCanvasCursor(Frame.WAIT_CURSOR);
	// Modified annotations of the image being left may be saved before imgInfo is replaced.
	checkAnnotationsModified();
	errorMsg = null;
	Toolkit toolkit = getToolkit();
	// The new ImageInfo becomes current before its thread starts, and that thread reports through
	// imageProducerUpdate.
	this.imgInfo = imgInfo;
	System.gc();
	imgInfo.setAsynchronousTools(toolkit, this, false);
	new Thread(imgInfo).start();
	// The navigation dialog belongs to the old image, so it is discarded.
	if (navDialog != null) {
	    navDialog.dispose();
	    navDialog = null;
	}
    }

    void parseSlides() {
	// A ';' in the name marks a slide list, split from the URL text when a URL is set; e.g.
	// "a.tif;b.tif;c.tif" gives three slides.
	if (imgInfo.imgName != null && imgInfo.imgName.indexOf(";") >= 0) {
	    if (imgInfo.imgURL == null)
		slides = ParamUtil.retrieveParameters(imgInfo.imgName, ';');
	    else
		slides = ParamUtil.retrieveParameters(imgInfo.imgURL.toString(), ';');
	    if (slides != null) {
		catSlides = slides;
		// A -PAGE value above 1 picks the starting slide, e.g. page 2 opens "b.tif"; an index
		// beyond the list falls back to the first slide.
		if (imgInfo.page > 1) {
		    slideIdx = imgInfo.page - 1;
		    if (slideIdx >= slides.length)
			slideIdx = 0;
		} else {
		    slideIdx = 0;
		}
		// The current ImageInfo is replaced by one describing the chosen slide.
		imgInfo = slideToImageInfo();
	    }
	}
    }

    void zoomToRect(Rectangle r) {
	// A click without drag gives an empty rectangle and leaves the view unchanged.
	if (r.width == 0 || r.height == 0)
	    return;
	fitHoriz = false;
	fitInWindow = false;
	Point imgOffset = imageOffset();
	double oldxZoom = xZoom, oldyZoom = yZoom;
	// The smaller of the two fit factors wins so the whole rectangle stays visible; e.g. zoom 1,
	// visible 800x600, r 200x100 at (50,40): factors 4 and 6 give 4, scroll values 200 and 160.
	xZoom = ((xZoom * sScrPane.getVisibleWidth(imgPanel)) / r.width);
	yZoom = ((yZoom * sScrPane.getVisibleHeight(imgPanel)) / r.height);
	if (xZoom > yZoom)
	    xZoom = yZoom;
	else
	    yZoom = xZoom;
	int hValue = (int) Math.round((xZoom / oldxZoom) * (imgOffset.x + r.x));
	int vValue = (int) Math.round((yZoom / oldyZoom) * (imgOffset.y + r.y));
	int imgWidth = imgSrc.width, imgHeight = imgSrc.height;
	Dimension newZoomedImg = new Dimension((int) Math.round(xZoom
	        * imgWidth), (int) Math.round(yZoom * imgHeight));
	sScrPane.setHorizValue(hValue, imgPanel, newZoomedImg.width);
	sScrPane.setVertValue(vValue, imgPanel, newZoomedImg.height);
	repaint();
    }

    public boolean rotate270() {
	int oldCursor = getCanvasCursor();
	setCanvasCursor(Frame.WAIT_CURSOR);
	imgSrc = imgSrc.getRotated270();
	// Rotating by 270 degrees is matched by quadrant 3 for the shapes.
	applyShapeListRotation(3);
	forceImageUpdate();
	setCanvasCursor(oldCursor);
	closeNavDialog();
	return true;
    }

    public boolean action(Event evt, Object arg) {
	// Actions are dispatched in handleEvent, so anything reaching this method is only logged.
	System.err.println("Unexpected action: " + evt.toString());
	return super.action(evt, arg);
    }

    public void addPrevPageControl(Component c) {
	cPrevPage = c;
    }

    public void addAnnotationsControl(Component c) {
    }

    protected void Init() {
	// Creates every button, the zoom field and the help label; dc must be set before this call and
	// it must run before ImagePanelInit, whose initPanel and parseOptions use these buttons.
	btnSave = new IconButton("save.gif", dc.getLngString(DemoLocal.s_Save)
		+ " (" + dc.getLngString(DemoLocal.s_Download) + ")");
	btnZoomIn = new IconButton("zoomplus.gif", dc
	        .getLngString(DemoLocal.s_zoomIn));
	btnZoomOut = new IconButton("zoominus.gif", dc
	        .getLngString(DemoLocal.s_zoomOut));
	btnNavigation = new IconButton("grabhand.gif", dc
	        .getLngString(DemoLocal.s_navigation));
	tfZoom = new TextField("100%", 3);
	btn1to1 = new IconButton("1to1.gif", dc
	        .getLngString(DemoLocal.s_origSize));
	btnFitHoriz = new IconButton("horscale.gif", dc
	        .getLngString(DemoLocal.s_fitHorizWindow));
	btnFitInWindow = new IconButton("winscale.gif", dc
	        .getLngString(DemoLocal.s_fitInWindow));
	btnPrevPage = new IconButton("pgback.gif", dc
	        .getLngString(DemoLocal.s_pageBack));
	btnNextPage = new IconButton("pgfwd.gif", dc
	        .getLngString(DemoLocal.s_pageFwd));
	btnThumbnails = new IconButton("thumbnails.gif", dc
	        .getLngString(DemoLocal.s_preview));
	btnRot090 = new IconButton("turnrght.gif", dc
	        .getLngString(DemoLocal.s_rot090));
	btnRot180 = new IconButton("turn180.gif", dc
	        .getLngString(DemoLocal.s_rot180));
	btnRot270 = new IconButton("turnleft.gif", dc
	        .getLngString(DemoLocal.s_rot270));
	btnMirror = new IconButton("mirror.gif", dc
	        .getLngString(DemoLocal.s_mirror));
	btnFlip = new IconButton("flip.gif", dc.getLngString(DemoLocal.s_flip));
	btnScaleSmooth = new IconButton("antialia.gif", dc
	        .getLngString(DemoLocal.s_scaleSmooth));
	btnInvert = new IconButton("invert.gif", dc
	        .getLngString(DemoLocal.s_invert));
	btnAnnotations = new IconButton("annotation.gif", dc
	        .getLngString(DemoLocal.s_annotations));
	btnPrint = new IconButton("printer.gif", dc
	        .getLngString(DemoLocal.s_print));
	btnPrintView = new IconButton("printview.gif", dc
	        .getLngString(DemoLocal.s_printView));
	btnHelp = new IconButton("help.gif", dc.getLngString(DemoLocal.s_help));
	btnPointer = new IconButton("pointer.gif", dc
	        .getLngString(DemoLocal.s_Annotations)
		+ " " + dc.getLngString(DemoLocal.s_select));
	btnRectangle = new IconButton("filledrect.gif", dc
	        .getLngString(DemoLocal.s_Rectangle));
	btnOval = new IconButton("filledoval.gif", dc
	        .getLngString(DemoLocal.s_Oval));
	btnPolygon = new IconButton("freehand.gif", dc
	        .getLngString(DemoLocal.s_Polygon)
		+ "/" + dc.getLngString(DemoLocal.s_Freehand));
	btnText = new IconButton("text.gif", dc.getLngString(DemoLocal.s_Text));
	btnMemo = new IconButton("memo.gif", dc.getLngString(DemoLocal.s_Memo));
	btnStamp = new IconButton("stamp.gif", dc
	        .getLngString(DemoLocal.s_Stamp));
	btnShapeProps = new IconButton("config.gif", dc
	        .getLngString(DemoLocal.s_Settings));
	btnSaveAnnot = new IconButton("save.gif", dc
	        .getLngString(DemoLocal.s_Save)
		+ " " + dc.getLngString(DemoLocal.s_Annotations));
	toolHelpLbl = new Label(dc.getLngString(DemoLocal.s_PointerHelp));
	//Initialize the controlled components with the own buttons
	cSave = btnSave;
	cPrint = btnPrint;
	cPrintView = btnPrintView;
	cPrevPage = btnPrevPage;
	cNextPage = btnNextPage;
	cThumbnails = btnThumbnails;
	cAnnotations = btnAnnotations;
	cScaleSmooth = btnScaleSmooth;
	// The print dialog texts are localised through the same dc.
	PrintDialogLocal.Init(dc);
    }

    boolean handleScrollbarEvent(Event evt) {
	// Focus returns to the canvas so key navigation keeps working after a scrollbar click.
	final boolean PAGESTEP = true, LINESTEP = false;
	((Component) imgCanvas).requestFocus();
	switch (evt.id) {
	    case Event.SCROLL_LINE_UP:
		if (evt.target == sScrPane.sbHoriz) {
		    // needStepAdjust records whether the scrollbar moved less than one step since the
		    // saved value, as happens at either end; doScrollStep reads it.
		    sScrPane.needStepAdjust = (sScrPane.oldHvalue
			    - sScrPane.sbHoriz.getValue() < sScrPane.sbHoriz
			    .getLineIncrement());
		} else {
		    sScrPane.needStepAdjust = (sScrPane.oldVvalue
			    - sScrPane.sbVert.getValue() < sScrPane.sbVert
			    .getLineIncrement());
		}
		doScrollStep(evt.target, -1, LINESTEP);
		return true;
	    case Event.SCROLL_LINE_DOWN:
		if (evt.target == sScrPane.sbHoriz) {
		    sScrPane.needStepAdjust = (sScrPane.sbHoriz.getValue()
			    - sScrPane.oldHvalue < sScrPane.sbHoriz
			    .getLineIncrement());
		} else {
		    sScrPane.needStepAdjust = (sScrPane.sbVert.getValue()
			    - sScrPane.oldVvalue < sScrPane.sbVert
			    .getLineIncrement());
		}
		doScrollStep(evt.target, 1, LINESTEP);
		return true;
	    case Event.SCROLL_PAGE_UP:
		if (evt.target == sScrPane.sbHoriz) {
		    sScrPane.needStepAdjust = (sScrPane.oldHvalue
			    - sScrPane.sbHoriz.getValue() < sScrPane.sbHoriz
			    .getPageIncrement());
		} else {
		    sScrPane.needStepAdjust = (sScrPane.oldVvalue
			    - sScrPane.sbVert.getValue() < sScrPane.sbVert
			    .getPageIncrement());
		}
		doScrollStep(evt.target, -1, PAGESTEP);
		return true;
	    case Event.SCROLL_PAGE_DOWN:
		if (evt.target == sScrPane.sbHoriz) {
		    sScrPane.needStepAdjust = (sScrPane.sbHoriz.getValue()
			    - sScrPane.oldHvalue < sScrPane.sbHoriz
			    .getPageIncrement());
		} else {
		    sScrPane.needStepAdjust = (sScrPane.sbVert.getValue()
			    - sScrPane.oldVvalue < sScrPane.sbVert
			    .getPageIncrement());
		}
		doScrollStep(evt.target, 1, PAGESTEP);
		return true;
	    case Event.SCROLL_ABSOLUTE:
		// Dragging the thumb just stores the new values and repaints.
		sScrPane.saveValues();
		repaint();
		return true;
	}
	return super.handleEvent(evt);
    }

    void addAnnotationPanel() {
    }

    void showPanel() {
	// With thumbnails on, a single multi-page document gets a one-entry catalog list so its pages
	// are shown.
	if (showCatalog && (slides != null || imgInfo.numPages > 1)) {
	    if (slides == null) {
		catSlides = new String[1];
		catSlides[0] = imgInfo.imgName;
	    }
	    if (!isAncestorOf(catPanel)) {
		catPanel = new CatalogPanel(true, null, false);
		add("West", catPanel);
		catPanel.setSize(thumbNailWidth + 29, catPanel.getSize().height);
	    }
	}
	// A new image invalidates the cached portion.
	tmpImgRect = null;
	frameUpdated = false;
	updatePageNum();
	validate();
	repaint();
	if (!annotationMode())
	    setCanvasCursor(Frame.CROSSHAIR_CURSOR);
	else
	    setCanvasCursor(Frame.DEFAULT_CURSOR);
    }

    public void updatePageNum() {
	// Combined numbering: a bracketed slide counts as slideIdx+1 of slides.length, otherwise page
	// plus slide index; e.g. three slides, index 1, page 2 of 5 gives 3 of 7.
	int pageNum = 0, numPages = 0;
	if (imgInfo != null) {
	    pageNum = imgInfo.page;
	    numPages = imgInfo.numPages;
	}
	if (slides != null) {
	    if (slides[slideIdx].endsWith("]")) {
		pageNum = slideIdx + 1;
		numPages = slides.length;
	    } else {
		pageNum += slideIdx;
		numPages += slides.length - 1;
	    }
	}
	tbc.setPageNumText(pageNum);
	tbc.setNumPagesText(numPages);
	// A single page leaves nothing to type into the page field; more pages enable it again.
	if (numPages == 1)
	    tfPageNum.disable();
	else
	    tfPageNum.enable();
	// The catalog highlights exactly the current slide.
	if (showCatalog && isAncestorOf(catPanel)) {
	    catPanel.setSelectedAll(false);
	    catPanel.setSelected(slideIdx, true);
	}
    }

    public boolean handleEvent(Event evt) {
	// While an OkBox is open, mouse, key and action events only bring that box to the front.
	if (!((evt.id == Event.MOUSE_DOWN || evt.id == Event.ACTION_EVENT
	        || evt.id == Event.KEY_ACTION || evt.id == Event.KEY_PRESS) && OkBox.currentOkBox != null)) {
	    switch (evt.id) {
		case Event.WINDOW_DESTROY:
		    cleanUp();
		    return true;
		case Event.KEY_ACTION:
		    // Key events from child components other than the canvas keep their default handling.
		    if (evt.target != this && evt.target != imgCanvas)
			return super.handleEvent(evt);
		    return handleKeyAction(evt);
		case Event.KEY_PRESS:
		    if (evt.target != this && evt.target != imgCanvas)
			return super.handleEvent(evt);
		    return handleKeyPress(evt);
		case Event.MOUSE_DRAG:
		case Event.MOUSE_DOWN:
		case Event.MOUSE_UP:
		    return handleMouseEvent(evt);
		case Event.ACTION_EVENT:
		    return handleActionEvent(evt);
		// The catalog reports its final entries, which replace the slide list.
		case CATALOGFINISHED:
		    slides = (String[]) evt.arg;
		    // The pages of a document without a slide list: the slide index takes the shown page.
		    if (slideIdx < 0)
			slideIdx = imgInfo.page - 1;
		    // Thumbnail mode counts one page per slide.
		    tbc.setNumPagesText(slides.length);
		    return true;
		default:
		    {
			// Scrollbar events update the view here and are then also passed to default handling.
			if ((evt.target instanceof Scrollbar)
			        || (evt.target instanceof ScrollComponent)) {
			    handleScrollbarEvent(evt);
			    return super.handleEvent(evt);
			}
			return super.handleEvent(evt);
		    }
		}
	}
	OkBox.showCurrentOkBox();
	return super.handleEvent(evt);
    }

    ImageInfo slideToImageInfo() {
	ImageInfo newImgInfo = new ImageInfo();
	// A trailing "[n]" selects page n and is removed from the name, e.g. "doc.tif[3]" gives page 3
	// of "doc.tif"; the '[' must not be the first character, and a non-numeric n keeps the default
	// page.
	String slideName = slides[slideIdx];
	newImgInfo.imgFileBA = null;
	if (slideName.endsWith("]")) {
	    int li = slideName.lastIndexOf('[');
	    if (li > 0) {
		String pageStr = slideName.substring(li + 1,
			slideName.length() - 1);
		try {
		    //The page number is given in brackets
		    newImgInfo.page = Integer.parseInt(pageStr);
		} catch (Exception e) {
		    //Ignore an invalid page number
		}
		slideName = slideName.substring(0, li);
	    }
	}
	boolean convertToURL = false;
	// A URL is built when the slide looks absolute and no base URL exists, when a base URL exists,
	// or when the parent applet has a document base; a ClassCastException from a non-applet parent
	// turns the check false.
	try {
	    convertToURL = ((imgInfo.imgURL == null)
		    && (slideName.indexOf("://") > 0))
		    || (imgInfo.imgURL != null)
		    || (((Applet) parent).getDocumentBase() != null);
	} catch (Exception e) {
	    convertToURL = false;
	}
	if (convertToURL) {
	    try {
		// The slide is resolved against the applet's document base; if that fails, it is parsed as
		// an absolute URL, and a malformed one leaves the URL unset.
		newImgInfo.imgName = slideName;
		newImgInfo.imgURL = new URL(((Applet) parent).getDocumentBase(),
		                        slideName);
	    } catch (Throwable e) {
		try {
		    newImgInfo.imgName = slideName;
		    newImgInfo.imgURL = new URL(slideName);
		} catch (MalformedURLException me) {
		    //Ignore and leave the URL unset
		}
	    }
	} else {
	    newImgInfo.imgName = slideName;
	}
	return newImgInfo;
    }

    public void addSaveControl(Component c) {
	cSave = c;
    }

    public void addPrintControl(Component c) {
	cPrint = c;
    }

    public void addThumbnailsControl(Component c) {
	cThumbnails = c;
	btnThumbnails.mapComponent(c);
    }

    public void addScaleSmoothControl(Component c) {
	cScaleSmooth = c;
	btnScaleSmooth.mapComponent(c);
    }

    void showSelected() {
	if (showCatalog) {
	    // The first selected catalog entry is looked up by name; when absent the index runs one
	    // past the list and setPageNum clamps it.
	    String[] selectedSlides = catPanel.getSelected();
	    if (selectedSlides != null && selectedSlides.length > 0) {
		String firstSlide = selectedSlides[0];
		int page = 1;
		while (page <= slides.length
		        && !slides[page - 1].equals(firstSlide))
		    page++;
		setPageNum(page);
	    }
	}
    }

    boolean handleMouseEvent(Event evt) {
	// For ImgCanvas only the canvas's own events are handled; coordinates are shifted by
	// imgPanel's position so they are relative to the visible image area.
	if ((imgCanvas instanceof ImgCanvas) && (evt.target != imgCanvas)) {
	    return super.handleEvent(evt);
	} else {
	    Rectangle r = imgPanel.bounds();
	    evt.translate(-r.x, -r.y);
	}
	switch (evt.id) {
	    case Event.MOUSE_DOWN:
		// Presses outside this panel go to default handling.
		if (inside(evt.x, evt.y)) {
		    mouseDown = true;
		    mouseStart.move(evt.x, evt.y);
		    mouseMove.move(evt.x, evt.y);
		    Graphics g = ((Component) imgCanvas).getGraphics();
		    // With the meta modifier a drag pans the image instead of drawing a zoom rectangle.
		    if (((evt.modifiers & java.awt.Event.META_MASK) != 0)) {
			setCanvasCursor(Frame.MOVE_CURSOR);
		    } else {
			// The annotation editor gets the press first; if it does not take it, an XOR rubber
			// band of zero size is started.
			if (!annotationMode()
				|| !graphEd.handleMouseDown(evt.x, evt.y,
				        evt.modifiers, evt.clickCount, g)) {
			    setCanvasCursor(Frame.CROSSHAIR_CURSOR);
			    drawMouseRect(g);
			    // On a pre-1.1 VM with an indexed colour model, the first press repaints once in
			    // XOR mode and then redraws the rubber band.
			    if (!versionEqualGreater1_1
				    && (getToolkit().getColorModel() instanceof IndexColorModel)
				    && !paletteCorrected) {
				g.setColor(Color.black);
				g.setXORMode(Color.white);
				update(g);
				paletteCorrected = true;
				drawMouseRect(g);
			    }
			}
		    }
		    g.dispose();
		    return true;
		}
		return super.handleEvent(evt);
	    case Event.MOUSE_UP:
		if (mouseDown) {
		    // Moving tagged shapes with the pointer only needs a redraw on release.
		    if (annotationMode()
			    && imgInfo.shapeLists != null
			    && imgInfo.shapeLists[imgInfo.page - 1]
			            .taggedCount() > 0
			    && !mouseMove.equals(mouseStart)) {
			forceImageUpdate();
		    } else {
			if (((evt.modifiers & java.awt.Event.META_MASK) != 0)) {
			    setCanvasCursor(Frame.CROSSHAIR_CURSOR);
			} else {
			    Graphics g = ((Component) imgCanvas).getGraphics();
			    if (annotationMode()
			            && graphEd.handleMouseUp(evt.x, evt.y,
			                    evt.modifiers, g))
				forceImageUpdate();
			    else {
				// Drawing the rubber band again in XOR mode erases it before zooming into the
				// dragged rectangle.
				drawMouseRect(g);
				mouseMove.move(evt.x, evt.y);
				mouseDown = false;
				zoomToRect(new PRectangle(mouseStart, mouseMove));
			    }
			    g.dispose();
			}
		    }
		    return true;
		}
		return super.handleEvent(evt);
	    case Event.MOUSE_DRAG:
		if (mouseDown) {
		    Graphics g = ((Component) imgCanvas).getGraphics();
		    // The editor gets the drag first; only an unconsumed drag pans or stretches the rubber
		    // band.
		    if (!annotationMode()
			    || !graphEd.handleMouseDrag(mouseMove.x,
			            mouseMove.y, evt.x, evt.y, evt.modifiers,
			            g)) {
			if (((evt.modifiers & java.awt.Event.META_MASK) != 0)) {
			    Point p = imageOffset();
			    // Panning scrolls against the mouse motion; e.g. offset x 200 at zoom 2 and a drag
			    // of 30 pixels to the right scroll to image x 85, scrollbar value 170.
			    scrollAbs(
				    (int) ((p.x + mouseMove.x - evt.x) / xZoom),
				    (int) ((p.y + mouseMove.y - evt.y) / yZoom));
			    mouseMove.move(evt.x, evt.y);
			} else {
			    // The old band is erased and the new one drawn, both in XOR mode.
			    drawMouseRect(g);
			    mouseMove.move(evt.x, evt.y);
			    drawMouseRect(g);
			}
		    } else {
			// Drags consumed by the editor still update the last point so its next call gets the
			// right start.
			mouseMove.move(evt.x, evt.y);
		    }
		    g.dispose();
		    return true;
		}
		return super.handleEvent(evt);
	    default:
		return super.handleEvent(evt);
	}
    }

    public void showKeyHelp() {
	System.gc();
	OkBox ok = new OkBox(dummyFrame,
	        dc.getLngString(DemoLocal.s_keyMap),
	        DemoLocal.s_keyHelpTitle, dc
	                .getLngString(DemoLocal.s_keyHelpInfoText), null,
	        null, null);
	ok.show();
	requestFocus();
	((Component) imgCanvas).requestFocus();
    }

    public void fitHoriz() {
	if (!fitHoriz) {
	    fitHoriz = true;
	    fitInWindow = false;
	    repaint();
	}
    }

    synchronized void doScrollStep(Object target, int direction,
	    boolean pageStep) {
	// Synchronized so that overlapping scroll steps update the scroll pane one after another.
	sScrPane.doScrollStep(target, this, direction, pageStep);
	repaint();
    }

    public boolean rotate180() {
	int oldCursor = getCanvasCursor();
	setCanvasCursor(Frame.WAIT_CURSOR);
	// Rotated in place; the navigation dialog is left open here.
	imgSrc.rotate180();
	applyShapeListRotation(2);
	forceImageUpdate();
	setCanvasCursor(oldCursor);
	return true;
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	// On an aborted image a repaint is requested and false stops further notifications.
	if ((flags & ABORT) != 0) {
	    repaint();
	    return false;
	}
	return super.imageUpdate(img, flags, x, y, w, h);
    }

    public void update(Graphics g) {
	// Calls paint directly, without clearing the background first, and ignores a
	// NullPointerException from a partly built panel.
	try {
	    paint(g);
	} catch (NullPointerException npe) {
	}
    }

    public void cleanUp() {
	if (OkBox.currentOkBox != null)
	    OkBox.currentOkBox.cleanUp();
	boolean isRunningAsApplet = false;
	// An applet parent with a document base counts as applet mode; a non-applet parent fails the
	// cast and counts as not.
	try {
	    isRunningAsApplet = ((Applet) this.parent)
		    .getDocumentBase() != null;
	} catch (Exception e) {
	    isRunningAsApplet = false;
	}
	//check if user wants to save annotations
	if (!isRunningAsApplet)
	    checkAnnotationsModified();
	//Annotations are not stored with the properties
	props.remove("ANNOTATIONS");
	//Store properties
	ParamUtil.saveProps(props, this.parent);
	//Free native window system resources
	dummyFrame.dispose();
	//Check if demo was started in standalone mode
	boolean isStandalone = true;
	// The container chain is walked up to the first Applet; without one, or without a document
	// base, the process is treated as standalone.
	Container parent = this;
	while (parent.getParent() != null && !(parent instanceof Applet)) {
	    parent = parent.getParent();
	}
	try {
	    if (parent != null && parent instanceof Applet) {
		isStandalone = (((Applet) parent).getDocumentBase() == null);
	    }
	} catch (Throwable e) {
	    //use default setting for isStandalone
	}
	// A standalone run ends the process, with status 1 if an error message is pending.
	if (isStandalone) {
	    if (errorMsg == null)
		System.exit(0);
	    else
		System.exit(1);
	}
    }

    public double getZoomFactor(double defaultZoom) {
	String zoomStr = tfZoom.getText();
	double zoomFactor = defaultZoom;
	try {
	    // Text up to the first '%' is read as a percentage, e.g. "150%" gives 1.5; unreadable text
	    // returns defaultZoom.
	    if (zoomStr.indexOf('%') >= 0)
		zoomStr = zoomStr.substring(0, zoomStr.indexOf('%'));
	    zoomFactor = ((Double.valueOf(zoomStr)).doubleValue() / 100);
	} catch (Exception e) {
	}
	return zoomFactor;
    }

    public boolean invert() {
	imgSrc.invert();
	forceImageUpdate();
	return true;
    }

    void downloadImage() {
	if (imgSrc == null)
	    return;
	String name = getFilename(null, stripPath(imgInfo.imgName),
	        FileDialog.SAVE);
	if (name != null && name != "") {
	    // The image is copied from its URL, or from a file: URL built from the name, to the chosen
	    // local file.
	    URL context = imgInfo.imgURL;
	    try {
		if (context == null) {
		    context = new URL("file:" + imgInfo.imgName);
		}
		ParamUtil.netFileToLocalFile(context, name, true);
	    } catch (Exception e) {
		showOkBox(dc.getLngString(DemoLocal.s_error), e
		        .toString()
			+ ": " + context.toString());
		return;
	    }
	}
    }

    /**
     * Prints the current image into the given print job.
     *
     * @return true if a print job was given, false otherwise
     */
    boolean autoPrintImage(Object printJob) {
	if (printJob != null) {
	    Image img = parent.createImage(imgSrc);
	    Dimension d;
	    if (printJob instanceof PrintJob)
		d = ((PrintJob) printJob).getPageDimension();
	    else
	    	d = PrintImage2.getPageDimension(printJob);
	    // Non-PrintJob jobs are laid out in 72-per-inch units; PrintJob uses preferredResolution
	    // or, when that is 0, the job's own resolution.
	    int res = 72;
	    if (printJob instanceof PrintJob) {
	    	res = preferredResolution;
	    	if (res == 0)
	        res = ((PrintJob) printJob).getPageResolution();
	    }
	    // Margin properties are in units of which 2540 make one inch; e.g. the default 500 at
	    // resolution 72 gives 14 pixels, and at 300 gives 59.
	    int inchFak = 2540;
	    int lMargin = getIntProp("LEFTMARGIN", 500) * res / inchFak;
	    int hMargins = lMargin + ((getIntProp("RIGHTMARGIN", 500) * res)
		    / inchFak);
	    int tMargin = getIntProp("TOPMARGIN", 500) * res / inchFak;
	    int vMargins = tMargin + ((getIntProp("BOTTOMMARGIN", 1000) * res)
		    / inchFak);
	    // Swap margins for a landscape page
	    if (d.width > d.height) {
		int temp = hMargins;
		hMargins = vMargins;
		vMargins = temp;
		temp = lMargin;
		lMargin = tMargin;
		tMargin = temp;
	    }
	    int pWidth = (d.width - hMargins);
	    int pHeight = (d.height - vMargins);
	    //Handle landscape/portrait orientations
	    if ((pHeight > pWidth && imgSrc.width > imgSrc.height) ||
		    (pHeight < pWidth && imgSrc.width < imgSrc.height)) {
		// When page and image orientation differ, the source itself is turned by 270 degrees, so
		// the view stays rotated afterwards, and the shapes are turned to match.
		imgSrc = imgSrc.getRotated270();
		applyShapeListRotation(3);
		img = createImage(imgSrc);
	    }
	    // The image is fitted into the printable area keeping its aspect ratio; e.g. area 540x700
	    // and image 1000x2000 give 350x700. Long arithmetic keeps the products from overflowing
	    // int.
	    if ((long) pWidth * imgSrc.height / imgSrc.width > pHeight) {
		pWidth = (int) ((long) pHeight * imgSrc.width / imgSrc.height);
	    } else {
		pHeight = (int) ((long) pWidth * imgSrc.height / imgSrc.width);
	    }
	    // The image is centred inside the area left between the margins.
	    int pX = (d.width - hMargins - pWidth) / 2 + lMargin;
	    int pY = (d.height - vMargins - pHeight) / 2 + tMargin;
	    // Non-PrintJob sizes are converted from 72-per-inch units to preferredResolution pixels.
	    if (!(printJob instanceof PrintJob)) {
	    	int newWidth = (pWidth * preferredResolution) / 72;
	    	int newHeight = (pHeight * preferredResolution) / 72;
	    	
	    	if (newWidth < imgSrc.width) {
	    	    // Available width is smaller than image-width -
	    	    // Reduce the printed copy's size; the view keeps its image
	    	    img = createImage(new EMemImageSource(imgSrc.extractMemImgRegion(0, 0,
	    	            imgSrc.width, imgSrc.height, newWidth, newHeight), true));
	    	}
	     }
	    // The current page's shapes travel to PrintImage2 through the properties.
	    if (annotationMode())
		props.put("ANNOTATIONS", imgInfo.shapeLists[imgInfo.page - 1]);
	    else
		props.remove("ANNOTATIONS");
	    try {
		if (printJob instanceof PrintJob) {
		    PrintJob pj = (PrintJob) printJob;
		    Graphics pg = pj.getGraphics();
		    if (pg != null) {
			PrintImage.removePrintDialog(pj);
			pg.drawImage(img, pX, pY, pWidth, pHeight, this);
			// If active, print also annotations
			if (btnAnnotations.isEnabled() && showAnnotations) {
			    // The shapes are mapped onto the printed image rectangle before drawing; the next
			    // paint maps them back to the screen.
			    imgInfo.shapeLists[imgInfo.page - 1]
		                    .applyBounds(new Rectangle(pX, pY, pWidth,
		                            pHeight));
			    imgInfo.shapeLists[imgInfo.page - 1].drawAll(pg,
			            false);
			}
			pg.dispose();
		    }
		} else {
		    book = PrintImage2.printImage(printJob, book, img, imgSrc.width,
		           imgSrc.height, new Dimension(pWidth, pHeight), pX, pY, 
		           pWidth, pHeight, props);
		}
	    } catch (Throwable e) {
		// Print failures are shown in a message box; the method still returns true.
		showOkBox(dc.getLngString(DemoLocal.s_Printing), e.toString());
	    }
	    System.gc();
	    return true;
	} else
	    return false;
    }

    /**
     * Closes navDialog if it exists and resets it.
     *
     */
    void closeNavDialog() {
	if (navDialog != null) {
	    navDialog.dispose();
	    navDialog = null;
	}
    }

    public boolean printCurrentView(boolean asynchronousFlag) {
	// Prints the image region visible at the last paint, without zoom, as a separate source.
	Rectangle r = newTmpImgRect;
	return printImage(imgSrc.extractMemImgRegion(r.x, r.y, r.width,
			r.height), asynchronousFlag);
    }

    void trackEMemImageSource(EMemImageSource imgSrc) {
	// Wait for image to be loaded
	while (!imgSrc.isInitialized() && imgSrc.errorMsg == null) {
	    try {
		Thread.sleep(50); // milliseconds
	    } catch (InterruptedException ie) {
		imgSrc.abort();
	    }
	}
	while (!imgSrc.isComplete() && imgSrc.errorMsg == null) {
	    try {
		Thread.sleep(100); // milliseconds
	    } catch (InterruptedException ie) {
		imgSrc.abort();
	    }
	}
    }

    /**
     * Applies an additional quadrant rotation to the shapelist of the
     * current page.
     *
     */
    void applyShapeListRotation(int rotationIndex) {
	// Only the current page's list is rotated, and only when it exists.
	if (imgInfo.shapeLists != null &&
		imgInfo.shapeLists.length >= imgInfo.page &&
		imgInfo.shapeLists[imgInfo.page - 1] != null)
	    imgInfo.shapeLists[imgInfo.page - 1]
	            .applyQuadrantRotation(rotationIndex);
    }

    /**
     * Draws rubber band rectangle. XOR on currently used graphic context
     *
     */
    void drawMouseRect(Graphics g) {
    	// XOR drawing means a second call with the same points erases the rectangle.
    	g.setColor(Color.black);
    	g.setXORMode(Color.white);
    	PRectangle rect = new PRectangle(mouseStart, mouseMove);
    	g.drawRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Returns a Point that represents the upper-left corner of the
     * current (excluding panel offset) visible area on image.
     *
     * The return value is also used as horizontal and vertical
     * scrollbar values.
     *
     * @return the upper-left corner of the area visible to user
     */
    Point imageOffset() {
	// The offset is measured in zoomed pixels of the full image, the same units as the scrollbar
	// values.
	return new Point(sScrPane.getHorizValue(imgPanel, (int) Math
	        .round(xZoom * imgSrc.width)), sScrPane.getVertValue(imgPanel,
	        (int) Math.round(yZoom * imgSrc.height)));
    }

    public void batchPrint(Object printJob, int preferredResolution,
	    String printPageSelection) {
	// A null job is ignored.
	if (printJob != null) {
	    this.printJob = printJob;
	    this.preferredResolution = preferredResolution;
	    // The current combined page decides whether printing starts right away; e.g. selection
	    // "2-3" from page 1 first loads page 2, and each load callback prints and advances until
	    // the selection is exhausted.
	    int pageNum = imgInfo.page;
	    if (slides != null)
		pageNum += slideIdx;
	    this.printPageSelection = printPageSelection;
	    printPageNum = nextPageFromPrintPageSelection(printPageSelection, 0);
	    // If the first selected page is already shown, it is printed now and the next one
	    // requested; a single page ends the job immediately.
	    if (pageNum == printPageNum) {
		autoPrintImage(printJob);
		printPageNum = nextPageFromPrintPageSelection(
		        printPageSelection, printPageNum);
		if (printPageNum >= 0) {
		    setPageNum(printPageNum);
		} else {
		    if (printJob instanceof PrintJob)
			((PrintJob) printJob).end();
		    else {
		    	PrintImage2.printBook(printJob, book);
		    	book = null;
		    }
		    printJob = null;
		}
	    } else {
		setPageNum(printPageNum);
	    }
	}
    }

    boolean handleActionEvent(Event evt) {
	if (evt.target == btnSave) {
	    downloadImage();
	    return true;
	}
	if (evt.target == btnZoomIn) {
	    zoomIn();
	    return true;
	}
	if (evt.target == btnZoomOut) {
	    zoomOut();
	    return true;
	}
	if (evt.target == btnNavigation)
	    return navigation();
	if (evt.target == btn1to1) {
	    zoom1To1();
	    return true;
	}
	if (evt.target == btnFitHoriz) {
	    fitHoriz();
	    return true;
	}
	if (evt.target == btnFitInWindow) {
	    fitInWindow();
	    return true;
	}
	if (evt.target == btnScaleSmooth) {
	    toggleSmoothScaling();
	    return true;
	}
	if (evt.target == btnAnnotations) {
	    toggleAnnotations();
	    return true;
	}
	if (evt.target == btnNextPage)
	    return setNextPage();
	if (evt.target == btnThumbnails) {
	    toggleThumbnails();
	    return true;
	}
	if (evt.target == btnPrevPage)
	    return setPreviousPage();
	if (evt.target == btnRot090)
	    return rotate090();
	if (evt.target == btnRot180)
	    return rotate180();
	if (evt.target == btnRot270)
	    return rotate270();
	if (evt.target == btnMirror)
	    return mirror();
	if (evt.target == btnFlip)
	    return flip();
	if (evt.target == btnInvert)
	    return invert();
	if (evt.target == btnPrint)
	    return printImage(true);
	if (evt.target == btnPrintView)
	    return printCurrentView(true);
	if (evt.target == btnHelp) {
	    showKeyHelp();
	    return true;
	}
	if (evt.target == tfPageNum) {
	    try {
		// Invalid page text throws, and the field then shows the current page again.
		return setPageNum(tbc.getPageNum());
	    } catch (Exception e) {
		updatePageNum();
		return true;
	    }
	}
	if (evt.target == tfZoom) {
	    // The current zoom serves as default, so unreadable text leaves the zoom as is.
	    zoom(tbc.getZoomFactor(xZoom));
	    return true;
	}
	if (evt.target == btnPointer)
	    return controlAnnotationButton(btnPointer, 1);
	if (evt.target == btnRectangle)
	    return controlAnnotationButton(btnRectangle, 2);
	if (evt.target == btnOval)
	    return controlAnnotationButton(btnOval, 3);
	if (evt.target == btnPolygon)
	    return controlAnnotationButton(btnPolygon, 4);
	if (evt.target == btnMemo)
	    return controlAnnotationButton(btnMemo, 5);
	if (evt.target == btnText)
	    return controlAnnotationButton(btnText, 6);
	if (evt.target == btnStamp)
	    return controlAnnotationButton(btnStamp, 7);
	if (evt.target == btnShapeProps) {
	    // The editor's settings dialog updates stamps and shape properties, which go into the
	    // persistent properties; the previously selected tool is selected again afterwards.
	    IconButton tmpBtn = annotationButtonGroup.getSelected();
	    graphEd.requestShapeProps();
	    props.put("STAMPS", graphEd.getStamps());
	    props.put("CURRENTSTAMP", new Integer(
		    graphEd.currentStampIdx));
	    props.put("SHAPEPROPS", graphEd.currentShapeProps);
	    annotationButtonGroup.setSelected(tmpBtn, true);
	    return true;
	}
	if (evt.target == btnSaveAnnot) {
	    // Saving goes through the configured annotation saver, and the selected tool is restored
	    // afterwards.
	    IconButton tmpBtn = annotationButtonGroup.getSelected();
	    annotationSaver.saveAnnotations();
	    annotationButtonGroup.setSelected(tmpBtn, true);
	    return true;
	}
	((Component) imgCanvas).requestFocus();
	return super.handleEvent(evt);
    }

    void checkAnnotationsModified() {
	boolean annotationsModified = false;
	// Any page with modified shapes triggers a single yes/no prompt for all pages.
	if (imgInfo.shapeLists != null) {
	    for (int i = 0; i < imgInfo.shapeLists.length; i++)
		if (imgInfo.shapeLists[i].isModified())
		    annotationsModified = true;
	}
	if (annotationsModified) {
	    YesNoBox yn = new YesNoBox(dummyFrame, dc
		    .getLngString(DemoLocal.s_Annotations), dc
		    .getLngString(DemoLocal.s_Save)
		    + "?");
	    yn.show();
	    if (yn.getAnswer() == YesNoBox.YES) {
		annotationSaver.saveAnnotations();
	    }
	    yn.dispose();
	}
    }

    public void paint(Graphics g) {
	// ImgCanvas content is painted by the container before the image is drawn; ImgComponent
	// children are painted at the end, over the image.
	if (!(imgCanvas instanceof ImgComponent))
	    super.paint(g);
	try {
	    if (imgSrc != null && imgCanvas != null && imgSrc.height > 0) {
		frameUpdated = true;
		// Buffered annotation XML is turned into shape lists here, and showPanel refreshes page
		// display and cursor.
		if (bufferedAnnotations != null) {
		    imgInfo.shapeLists = new Annotations()
		            .createShapeLists(bufferedAnnotations);
		    bufferedAnnotations = null;
		    if (imgInfo.shapeLists.length >= imgInfo.page)
			enableAnnotations(imgInfo.shapeLists[imgInfo.page - 1]);
		    else
			disableAnnotations();
		    showPanel();
		}
		// Pending names are added to the catalog as thumbnails of the configured size.
		if (showCatalog && (catSlides != null)
		        && (catSlides.length > 0)) {
		    catPanel.addImageList(catSlides, new Dimension(
		            thumbNailWidth, thumbNailHeight), 4);
		    catSlides = null;
		}

		int imgWidth = imgSrc.width, imgHeight = imgSrc.height;
		int visiWidth, visiHeight;
		int zoomedWidth, zoomedHeight;
		// Fit to width: e.g. visible width 800 and image width 1600 give 0.5 for both axes.
		if (fitHoriz) {
		    if (imgCanvas instanceof ImgComponent)
			validate();
		    visiWidth = sScrPane.getVisibleWidth(imgPanel);
		    visiHeight = sScrPane.getVisibleHeight(imgPanel);
		    xZoom = visiWidth / (double) imgWidth;
		    yZoom = xZoom;
		} else if (fitInWindow) {
		    // Scrollbars are turned off first so the visible size is measured without them; the
		    // width factor is used unless the image would then be too tall, e.g. 800x600 visible
		    // and a 1000x1000 image give 0.6.
		    sScrPane.disableScrollPane();
		    if (imgCanvas instanceof ImgComponent)
			validate();
		    xZoom = sScrPane.getVisibleWidth(imgPanel)
			    / (double) imgWidth;
		    if (xZoom * imgHeight <= sScrPane
		            .getVisibleHeight(imgPanel))
			yZoom = xZoom;
		    else {
			yZoom = sScrPane.getVisibleHeight(imgPanel)
				/ (double) imgHeight;
			xZoom = yZoom;
		    }
		}
		// Zoomed sizes are truncated toward zero.
		zoomedWidth = (int) (xZoom * imgWidth);
		zoomedHeight = (int) (yZoom * imgHeight);
		// Scroll values saved by the event handlers are restored before the scrollbars are resized
		// to the new zoomed image.
		sScrPane.restoreValues();
		sScrPane.updateScrollbars(imgPanel, new Dimension(
		        zoomedWidth, zoomedHeight));
		// Negated scroll values give the position of the image's corner relative to the visible
		// area.
		int x = -sScrPane.getHorizValue(imgPanel, zoomedWidth);
		int y = -sScrPane.getVertValue(imgPanel, zoomedHeight);

		// Shapes are mapped onto the zoomed image rectangle at its scrolled position.
		if (imgInfo.shapeLists != null &&
			imgInfo.shapeLists.length >= imgInfo.page &&
			imgInfo.shapeLists[imgInfo.page - 1] != null) {
		    imgInfo.shapeLists[imgInfo.page - 1].applyBounds(
		            new Rectangle(x, y, zoomedWidth, zoomedHeight));
		}

		//resize imgCanvas if necessary
		visiWidth = sScrPane.getVisibleWidth(imgPanel);
		// The canvas is resized to the visible area when it differs.
		visiHeight = sScrPane.getVisibleHeight(imgPanel);
		if ((((Component) imgCanvas).size().width != visiWidth)
		    || (((Component) imgCanvas).size().height != visiHeight)) {
		    imgCanvas.resize(visiWidth, visiHeight);
		}
		imgCanvas.checkFocus();

		// Transform coordinates to real coordinates
		newTmpImgRect = getRealCoordinates(new Rectangle(0, 0,
		        visiWidth, visiHeight));
		// The new rect may be partially outside the image
		// rectangle: cut it
		newTmpImgRect = newTmpImgRect.intersection(new Rectangle(0, 0,
		        imgWidth, imgHeight));

		// If the visible image is partially outside the visible
		// area, another off-screen image will be used later to
		// get the right image portion
		boolean useTmpImg = false;
		// Magnified or unscaled and only partly visible: just the visible region is cut out and,
		// on 1.1 or later with zoom other than 1, scaled to the visible size; e.g. zoom 2 and a
		// visible 800x600 cut a 400x300 region.
		if ((xZoom >= 1 || yZoom >= 1)
		    && (newTmpImgRect.width < imgWidth ||
			newTmpImgRect.height < imgHeight)
		) {
		    useTmpImg = true;
		    // The cut is rebuilt only when the visible region changed or the cache was
		    // invalidated.
		    if (!newTmpImgRect.equals(tmpImgRect)) {
			// Limit drawing to biggest visible rectangle
			tmpImgRect = newTmpImgRect;
			int oldCursor = getCanvasCursor();
			setCanvasCursor(Frame.WAIT_CURSOR);
			try {
			    if (versionEqualGreater1_1
				&& (xZoom != 1.0 || yZoom != 1.0)) {
			        tmpImg = createImage(
  		                    imgSrc.extractMemImgRegion(
                                    tmpImgRect.x, tmpImgRect.y,
                                    tmpImgRect.width,
                                    tmpImgRect.height, visiWidth,
                                    visiHeight));
			    } else {
				tmpImg = createImage(
				    imgSrc.extractMemImgRegion(tmpImgRect.x,
					tmpImgRect.y, tmpImgRect.width,
					tmpImgRect.height));
			    }
			} finally {
			    setCanvasCursor(oldCursor);
			}
		    }
		    // Determine real draw offsets
		    if (newTmpImgRect.width < imgWidth)
			x = 0;
		    else
			visiWidth = zoomedWidth;
		    // A partly visible axis is drawn from 0 since the cut already starts at the offset; a
		    // fully visible axis keeps its offset and the whole zoomed length.
		    if (newTmpImgRect.height < imgHeight)
			y = 0;
		    else
			visiHeight = zoomedHeight;
		}

		// When scaling down, the scaled image portion is cached
		// in tmpImg and reused as long as the visible area does
		// not change.
                if (xZoom < 1 || yZoom < 1) {
		    // When shrinking, the cache is also rebuilt for a one-bit full-width cache whose width
		    // no longer matches the zoomed width.
		    useTmpImg = true;
		    if (!newTmpImgRect.equals(tmpImgRect)
			|| (imgSrc.calcPixelSize() == 1
			    && tmpImgRect.width == imgSrc.width
			    && tmpImg.getWidth(this) != zoomedWidth)) {
			tmpImgRect = newTmpImgRect;
			int oldCursor = getCanvasCursor();
			setCanvasCursor(Frame.WAIT_CURSOR);
			try {
			    // This image can be used multiple times when
			    // scrollbar is moved
			    if (newTmpImgRect.width < imgWidth
				&& newTmpImgRect.height < imgHeight) {
				// Images with more than one bit per pixel are smoothed with getScaledInstance and
				// copied into a new source; a VM without that method falls back to
				// extractMemImgRegion scaling and is not asked again.
				if (scaledInstanceSupported
					&& imgSrc.calcPixelSize() > 1) {
				    try {
					EMemImageSource tmpImgSrc =
					   new EMemImageSource(createImage(
						imgSrc.extractMemImgRegion(
						tmpImgRect.x, tmpImgRect.y,
						tmpImgRect.width,
				                tmpImgRect.height)).getScaledInstance(
						visiWidth, visiHeight,
						scaleHint).getSource(), false);
					trackEMemImageSource(tmpImgSrc);
					tmpImg = createImage(tmpImgSrc);
				    } catch (NoSuchMethodError e) {
					tmpImg = createImage(imgSrc
						.extractMemImgRegion(
						tmpImgRect.x, tmpImgRect.y,
						tmpImgRect.width,
						tmpImgRect.height, visiWidth,
						visiHeight));
					scaledInstanceSupported = false;
					showOkBox("Antialiasing",
					        dc.getLngString(DemoLocal.s_scaleSmooth) +
					             dc.getLngString(
					             DemoLocal.s_notSupportedByVM));
				    }
				} else {
				    tmpImg = createImage(imgSrc
					    .extractMemImgRegion(tmpImgRect.x,
						tmpImgRect.y, tmpImgRect.width,
						tmpImgRect.height, visiWidth,
						visiHeight));
				}
			    } else {
				// When the whole image fits on at least one axis, the entire image is scaled to
				// its zoomed size instead of cutting a region.
				if (scaledInstanceSupported
					&& imgSrc.calcPixelSize() > 1) {
				    try {
					EMemImageSource tmpImgSrc =
					    new EMemImageSource(createImage(
					        imgSrc).getScaledInstance(
					        zoomedWidth, zoomedHeight,
						scaleHint).getSource(), false);
					trackEMemImageSource(tmpImgSrc);
					tmpImg = createImage(tmpImgSrc);
				    } catch (NoSuchMethodError e) {
					tmpImg = createImage(imgSrc
						.extractMemImgRegion(0, 0,
						imgWidth, imgHeight, zoomedWidth,
					        zoomedHeight));
					scaledInstanceSupported = false;
					showOkBox("Antialiasing",
					        dc.getLngString(DemoLocal.s_scaleSmooth) +
					             dc.getLngString(
					             DemoLocal.s_notSupportedByVM));
				    }
				} else {
				    tmpImg = createImage(imgSrc
					    .extractMemImgRegion(0, 0, imgWidth,
						imgHeight, zoomedWidth,
						zoomedHeight));
				}
			    }
			} finally {
			    setCanvasCursor(oldCursor);
			}
		    }
		    // Determine real draw offsets
		    if (newTmpImgRect.width < imgWidth
			&& newTmpImgRect.height < imgHeight)
			x = y = 0;
		    else {
			// A scaled full image keeps its scroll offsets and is drawn at its zoomed size.
			visiWidth = zoomedWidth;
			visiHeight = zoomedHeight;
		    }
		}
		// The canvas keeps the drawn area free of background; the unscaled image size is used
		// unless the zoom is not 1.
		imgCanvas.setBackgroundExclusion(x, y, imgWidth, imgHeight);
		// If image is scaled smaller or bigger outside
		// visible area, create clipping rectangle
		if (xZoom != 1 || yZoom != 1) {
		    // A buffered image covers the visible portion, while a directly drawn one covers the
		    // full zoomed size.
		    if (useTmpImg) {
			// Image part is in a buffer (scaled or not..)
			imgCanvas.setBackgroundExclusion(x, y, visiWidth,
			        visiHeight);
		    } else {
			// Original image will be used and clipped
			imgCanvas.setBackgroundExclusion(x, y, zoomedWidth,
			        zoomedHeight);
		    }
		}

		// In this cases the previous interpolated image source in
		// 'tmpImg' can be used or the actual one in 'imgSrc'
		// Do not scale, just draw
		if (xZoom == 1 && yZoom == 1) {
		    // At zoom 1 nothing is scaled: the cut or the full source is drawn as is.
		    if (useTmpImg) {
			imgCanvas.drawImage(tmpImg, x, y);
		    } else {
			imgCanvas.drawImage(createImage(imgSrc), x, y);
		    }
		} else {
		    // Scale down or up
		    if (useTmpImg) {
			// Draw scrolled portion of precalculated tmpImg
			if ((tmpImg.getWidth(this) == visiWidth &&
                                tmpImg.getHeight(this) == visiHeight)) {
			    // A cache already at the target size is drawn directly; otherwise the canvas
			    // scales it with the current hint.
			    imgCanvas.drawImage(tmpImg, x, y);
			} else {
			    imgCanvas.drawImage(tmpImg, x, y, visiWidth,
			        visiHeight, scaleHint);
			}
		    } else {
			// Scale the memory or file source
			imgCanvas.drawImage(createImage(imgSrc), x, y,
			        zoomedWidth, zoomedHeight, scaleHint);
		    }
		}
		if (useTmpImg) {
		    System.gc();
		}
		// Shapes are drawn only in annotation mode; null clears them.
		if (annotationMode()
			&& imgInfo.shapeLists.length >= imgInfo.page) {
		    imgCanvas.drawShapes(imgInfo.shapeLists[imgInfo.page - 1]);
		} else {
		    imgCanvas.drawShapes(null);
		}
		// Next is disabled on the last page of the last slide and previous on the first page of
		// the first slide; 1.1 or later uses setEnabled, older VMs enable and disable.
		if (imgInfo.numPages <= imgInfo.page
		        && (slides == null || slideIdx >= slides.length - 1)) {
		    if (cNextPage.isEnabled())
			if (versionEqualGreater1_1)
			    cNextPage.setEnabled(false);
			else
			    cNextPage.disable();
		} else if (!cNextPage.isEnabled()) {
		    if (versionEqualGreater1_1)
			cNextPage.setEnabled(true);
		    else
			cNextPage.enable();
		}
		if (imgInfo.page <= 1 && (slides == null || slideIdx <= 0)) {
		    if (cPrevPage.isEnabled())
			if (versionEqualGreater1_1)
			    cPrevPage.setEnabled(false);
			else
			    cPrevPage.disable();
		} else if (!cPrevPage.isEnabled()) {
		    if (versionEqualGreater1_1)
			cPrevPage.setEnabled(true);
		    else
			cPrevPage.enable();
		}
		// Toolbar zoom text and the smooth-scaling button follow the current state.
		tbc.setZoomText(xZoom);
		if (scaleHint == Image.SCALE_SMOOTH)// synchronize button
		    btnScaleSmooth.setToggleState(true);
		// An open navigation dialog gets the new visible region; a closed one is dropped so
		// navigation() builds a new one.
		if (navDialog != null) {
		    if (navDialog.isShowing())
			navDialog.setViewRect(newTmpImgRect);
		    else
			navDialog = null;
		}
	    }
	} catch (NullPointerException ne) {
	}
	// An error clears the canvas and prints the message on it and to standard error.
	if (errorMsg != null) {
	    imgCanvas.setBackgroundExclusion(0, 0, size().width, size().height);
	    Graphics cg = ((Component) imgCanvas).getGraphics();
	    cg.clearRect(0, 0, size().width, size().height);
	    cg.dispose();
	    imgCanvas.drawError(errorMsg);
	    System.err.println(errorMsg);
	}
	if (imgCanvas instanceof ImgComponent)
	    super.paint(g);
    }

    public void setAnnotationSaver(AnnotationSaver as) {
	annotationSaver = as;
    }

    public void addPrintViewControl(Component c) {
	cPrintView = c;
    }

    public void zoomOut() {
	fitHoriz = false;
	fitInWindow = false;
	Point oldImgOffset = imageOffset();
	double oldxZoom = xZoom, oldyZoom = yZoom;
	// Zoom steps: from 2 upward one integer less, otherwise the next smaller unit fraction; e.g. 1
	// becomes 1/2, 0.5 becomes 1/3, and 1.4 becomes 1/2.
	if (Math.round(xZoom) >= 2)
	    xZoom = Math.round(xZoom - 1);
	else {
	    xZoom = 1.0 / Math.round(1 / xZoom + 1);
	}
	yZoom = xZoom;
	setNewImageOffset(oldxZoom, oldyZoom, oldImgOffset);
	repaint();
    }

    boolean annotationMode() {
	// Annotations are active only while shown, the toggle button is enabled and the page has a
	// shape list.
	return btnAnnotations.isEnabled() && showAnnotations && imgInfo.shapeLists != null
		&& imgInfo.shapeLists.length >= imgInfo.page && imgInfo.shapeLists[imgInfo.page - 1] != null;
    }

    void setGraphEdMode(int mode) {
	// The editor mode is set with the panel's graphics, which can be null before the panel is
	// shown.
	Graphics g = getGraphics();
	graphEd.setMode(mode, g);
	// Before the panel is on the screen there is nothing to update yet.
	if (g != null) {
	    update(g);
	    g.dispose();
	}
    }

    // -- ToolbarController section
    public void setNumPagesText(int numPages) {
	// Shown after the page field, e.g. " / 7".
	lNumPages.setText(" / " + String.valueOf(numPages));
    }

    /**
     * After this call, image will be forced to redraw.
     *
     */
    void forceImageUpdate() {
	// Clearing the cached region makes paint rebuild tmpImg from the current pixels.
	tmpImgRect = null;
	repaint();
    }

    boolean handleKeyPress(Event evt) {
	// Keys are upper-cased first, so 'p' and 'i' also work; '0' enters fit-in-window mode, and
	// Enter opens the first selected thumbnail.
	char key = Character.toUpperCase((char) evt.key);
	switch (key) {
	    case '+':
		zoomIn();
		return true;
	    case '-':
		zoomOut();
		return true;
	    case '#':
		toggleSmoothScaling();
		return true;
	    case '0':
		if (!fitInWindow) {
		    fitInWindow = true;
		    fitHoriz = false;
		    repaint();
		}
		return true;
	    case '1':
		zoom1To1();
		return true;
	    case '<':
		return setPreviousPage();
	    case '>':
		return setNextPage();
	    case 'P':
		return printImage(true);
	    case 'I':
		imgSrc.invert();
		forceImageUpdate();
		return true;
	    case '\n':
		showSelected();
		return true;
	    default:
		// Anything else, including arrow keys and function keys, goes to handleKeyAction.
		return handleKeyAction(evt);
	}
    }

    public void setPageNumText(int pageNum) {
	tfPageNum.setText(String.valueOf(pageNum));
    }
}
