package ach;

import ach.image.EMemImageSource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;

/**
 * Dialog showing a scaled copy of the source image, with an XOR-drawn rectangle marking the
 * current view.
 */
public class NavDialog extends Dialog implements WindowListener, MouseListener, MouseMotionListener {
	private boolean ready = false;
	
	private Frame frame;
	private ImgComponent imgComponent;
	private ImageProducer imageProducer;
	private Dimension fitDim, sourceDim, viewDim;
	private Rectangle viewRect = null;
	
	private Point hoverPoint, dragPoint;
	
	private Scrollable scroller;
		
	public NavDialog(Frame frame, Scrollable scroller, EMemImageSource source, Dimension dim) {
		super(frame,"Navigation");
		this.frame = frame;
		this.scroller = scroller;
		
		try {
			// imgComponent is created here and must exist before fitInImage is called below.
			initLayout(dim.width, dim.height);
		} catch (Exception x) {
			x.printStackTrace();
		}

		sourceDim = new Dimension(source.width, source.height);
		viewDim = dim;		
		fitDim = calcFitInDim(viewDim, sourceDim);
		imageProducer = source.extractMemImgRegion(0,0, source.width, source.height, fitDim.width, fitDim.height);
		imgComponent.fitInImage(createImage(imageProducer), fitDim, 2);
		
		ready = true;
	}

	void initLayout(int w, int h) throws Exception  {
		setResizable(false);
		addWindowListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// show() comes before resize so that insets() reflects the real window decorations when
		// sizing.
		show();
		resize(w+insets().left+insets().right, h+insets().top+insets().bottom);

		add(imgComponent = new ImgComponent(this));
		imgComponent.resize(w,h);
		pack();
	}

	/** Calculate the fit-in dimensions for a source image/window combination.
	 *  This method should be used to determine dimensions for extraction based
	 *  on a desired target quality, and then pass those dimensions to the
	 *  extractMemImgRegion function.
	 *
	 *  @param windowDim the dimensions of the area where the image is displayed
	 *  @param sourceDim the dimensions of the source image
	 */
	public static Dimension calcFitInDim(Dimension windowDim, Dimension sourceDim) {
		int w = windowDim.width;
		// Integer math keeps the aspect ratio; a zero source width or height throws
		// ArithmeticException. Example: window 200x150 with source 1000x500 gives 200x100. With
		// source 500x1000 the height 400 exceeds 150, so the result is 75x150.
		int h = sourceDim.height * w/sourceDim.width;
		if (h > windowDim.height) {
			h = windowDim.height;
			w = sourceDim.width * h/sourceDim.height;
		}
		return new Dimension(w,h);
	}

	/** Convert a point on the dialog into source image coordinates. */
	Point toSourcePoint(Point p) {
		// Mutates and returns the given Point. It removes the insets and the centering offset,
		// then scales from fitDim to sourceDim.
		p.x -= insets().left + (viewDim.width - fitDim.width)/2;
		p.y -= insets().top + (viewDim.height - fitDim.height)/2;
		p.x = p.x*sourceDim.width/fitDim.width;
		p.y = p.y*sourceDim.height/fitDim.height;
		return p;
	}

	public void setViewRect(Rectangle r) {
		Graphics g = getGraphics();
		// XOR drawing the old rectangle again erases it.
		if (viewRect != null) drawViewRect(g);
		Rectangle intersect = new Rectangle(new Point(), sourceDim).intersection(r);
		// The new rectangle is kept only when it lies wholly inside the source. Otherwise the old
		// one is drawn back.
		if (intersect.equals(r)) viewRect = r;
		drawViewRect(g);
		g.dispose();
	}
	
	void drawViewRect(Graphics g) {
		// Nothing to mark before setViewRect is given a rectangle inside the source.
		if (viewRect == null) return;
		g.setColor(Color.black);
		// XOR mode makes a second identical draw undo the first, which setViewRect relies on.
		g.setXORMode(Color.white);
		int x = viewRect.x*fitDim.width/sourceDim.width;
		int y = viewRect.y*fitDim.height/sourceDim.height;
		int w = viewRect.width*fitDim.width/sourceDim.width;
		int h = viewRect.height*fitDim.height/sourceDim.height;
		g.drawRect(x + (viewDim.width - fitDim.width)/2 + insets().left, 
				y + (viewDim.height - fitDim.height)/2 + insets().top, w, h);
		if (!frame.isVisible()) toFront();
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		drawViewRect(g);
	}
	
	public void update(Graphics g) {
		// Calls paint directly instead of the default update, which would clear the background
		// first.
		paint(g);
	}
	
	// MouseListener stuff -----------------------------------------------------------------------
	public void mouseClicked(MouseEvent evt) {
	}
	public void mousePressed(MouseEvent evt) {
	}
	public void mouseReleased(MouseEvent evt) {
		if (viewRect == null) return;
		Point pt = evt.getPoint();
		pt = toSourcePoint(pt);
		if (viewRect.contains(pt))
			scroller.scrollAbs(viewRect.x, viewRect.y);
	}
	public void mouseEntered(MouseEvent evt) {
	}
	public void mouseExited(MouseEvent evt) {
	}
	
	// MouseMotionListener stuff -----------------------------------------------------------------
	public void mouseMoved(MouseEvent evt) {
		if (viewRect == null) return;
		int curShape = getCursor().getType();
		Point pt = evt.getPoint();
		pt = toSourcePoint(pt);

		if (viewRect.contains(pt)) {
			if (curShape != Cursor.MOVE_CURSOR) setCursor(new Cursor(Cursor.MOVE_CURSOR));
		} else {
			if (curShape != Frame.DEFAULT_CURSOR) setCursor(new Cursor(Frame.DEFAULT_CURSOR));
		}
		hoverPoint = pt;
		// The drag start is reset on every move, so the first drag delta is measured from the last
		// hover position.
		dragPoint = pt;
	}

	public void mouseDragged(MouseEvent evt) {
		if (viewRect == null) return;
		Point pt = evt.getPoint();
		pt = toSourcePoint(pt);
		if (viewRect.contains(pt)) {
			Rectangle moveTo = new Rectangle(viewRect);
			moveTo.translate(pt.x - dragPoint.x, pt.y - dragPoint.y);
			// dragPoint advances only while the pointer stays inside the rectangle.
			dragPoint = pt;
			setViewRect(moveTo);
		}
	}
	
	// WindowListener stuff ----------------------------------------------------------------------
  	/** Listener method for windowActivated event */
   	public void windowActivated(WindowEvent e)   {}
  	/** Listener method for windowClosed event */
  	public void windowClosed(WindowEvent e)  {}
  	/** Dispose the dialog when it is closing */
  	public void windowClosing(WindowEvent e)  {	dispose(); }
	/** Listener method for windowDeactivated event */
  	public void windowDeactivated(WindowEvent e) {}
  	/** Listener method for windowDeiconified event */
  	public void windowDeiconified(WindowEvent e)  {	}
  	/** Listener method for windowIconified event */
  	public void windowIconified(WindowEvent e)  {}
  	/** Listener method for windowOpened event */
  	public void windowOpened(WindowEvent e)  {}
}
