/*
 * Builds a Swing toolbar of icon buttons, a zoom field and a page field, and routes every click or
 * Enter to an ImagePanel. The constructor sizes and lays out the controls through jbInit, and this
 * class listens to every button. setImagePanel must run before any action is handled, because
 * actionPerformed calls straight into imagePanel. After that the panel holds the toolbar as its
 * ToolbarController and pushes page count, page number and zoom text back through the setter
 * methods. The zoom and page fields are read back through the getter methods.
 */
package ach;

import ach.file.ParamUtil;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class JTiffyToolBar extends JToolBar implements ActionListener, MouseListener, ToolbarController {
	/**
	 * Null until setImagePanel stores it; every branch of actionPerformed calls through it.
	 */
	ImagePanel imagePanel;

	// declare and load icons
	ImageIcon saveIcon = loadImageIcon("save.gif");
	/**
	 * Icons are loaded as field initializers, which run before the constructor body. Each is null
	 * when its resource can't be read (see loadImageIcon).
	 */
	ImageIcon navigationIcon = loadImageIcon("grabhand.gif");
	ImageIcon zoomInIcon = loadImageIcon("zoomplus.gif");
	ImageIcon zoomOutIcon = loadImageIcon("zoominus.gif");
	ImageIcon zoom1To1Icon = loadImageIcon("1to1.gif");
	ImageIcon horizScaleIcon = loadImageIcon("horscale.gif");
	ImageIcon winScaleIcon = loadImageIcon("winscale.gif");
	ImageIcon antialiasIcon = loadImageIcon("antialia.gif");
	ImageIcon pgBackIcon = loadImageIcon("pgback.gif");
	ImageIcon pgFwdIcon = loadImageIcon("pgfwd.gif");
	ImageIcon thumbnailIcon = loadImageIcon("thumbnails.gif");
	ImageIcon turnleftIcon = loadImageIcon("turnleft.gif");
	ImageIcon turn180Icon = loadImageIcon("turn180.gif");
	ImageIcon turnrghtIcon = loadImageIcon("turnrght.gif");
	ImageIcon mirrorIcon = loadImageIcon("mirror.gif");
	ImageIcon flipIcon = loadImageIcon("flip.gif");
	ImageIcon invertIcon = loadImageIcon("invert.gif");
	ImageIcon annotationIcon = loadImageIcon("annotation.gif");
	ImageIcon printIcon = loadImageIcon("printer.gif");
	ImageIcon printViewIcon = loadImageIcon("printview.gif");
	ImageIcon helpIcon = loadImageIcon("help.gif");

	// declare tool bar buttons and controls
    JButton saveBtn = new JButton();	
    JButton navigationBtn = new JButton();		
    JButton zoomOutBtn = new JButton();
    JButton zoomInBtn = new JButton();
    JButton zoom1to1Btn = new JButton();
    JButton horizScaleBtn = new JButton();
    JButton winScaleBtn = new JButton();
    JToggleButton antialiasBtn = new JToggleButton();
    JButton pgBackBtn = new JButton();
    JButton pgFwdBtn = new JButton();
    JToggleButton thumbnailBtn = new JToggleButton();
    JButton turnLeftBtn = new JButton();
    JButton turnRghtBtn = new JButton();
    JButton turn180Btn = new JButton();
    JButton mirrorBtn = new JButton();
    JButton flipBtn = new JButton();
    JButton printBtn = new JButton();
    JButton printViewBtn = new JButton();
    JButton invertBtn = new JButton();
    /**
     * Created already selected, so the annotations toggle starts in the on state.
     */
    JToggleButton annotationBtn = new JToggleButton(annotationIcon, true);
    JButton helpBtn = new JButton();
    /**
     * The text may carry a trailing '%'. getZoomFactor and the tfZoom branch of actionPerformed
     * cut it off before parsing.
     */
    JTextField tfZoom = new JTextField("100%",4);
    JTextField tfPageNum = new JTextField("1",3);
    /**
     * Shows the page total as " / n", set by setNumPagesText.
     */
    JLabel lNumPages = new JLabel();

	/**
	 * Supplies the localized tooltip strings. It is assigned before jbInit runs, because
	 * customizeButton's tooltips are read from it there.
	 */
	DemoLocal dc;
  public JTiffyToolBar(DemoLocal dc) {
    this.dc = dc;
    try {
      // Any exception during setup is printed and swallowed, so a toolbar with only some controls
      // added can still be returned.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  void jbInit() throws Exception  {

		// customize the buttons and controls
		customizeButton(saveBtn,24,24,"saveBtn",saveIcon, dc.getLngString(dc.s_Save) +" ("+ dc.getLngString(dc.s_Download)+")");
		customizeButton(navigationBtn,24,24,"navigationBtn",navigationIcon, dc.getLngString(dc.s_navigation));
		customizeButton(zoomInBtn,24,24,"zoomInBtn",zoomInIcon, dc.getLngString(dc.s_zoomIn));
	    customizeButton(zoomOutBtn,24,24,"zoomOutBtn",zoomOutIcon, dc.getLngString(dc.s_zoomOut));
	    customizeButton(zoom1to1Btn,24,24,"zoom1to1Btn",zoom1To1Icon, dc.getLngString(dc.s_origSize));
	    customizeButton(horizScaleBtn,24,24,"horizScaleBtn",horizScaleIcon, dc.getLngString(dc.s_fitHorizWindow));
	    customizeButton(winScaleBtn,24,24,"winScaleBtn",winScaleIcon, dc.getLngString(dc.s_fitInWindow));
	    // The smoothing and invert buttons get a 38-pixel width; the other buttons are 24 by 24.
	    customizeButton(antialiasBtn,38,24,"antialiasBtn",antialiasIcon, dc.getLngString(dc.s_scaleSmooth));
	    customizeButton(pgBackBtn,24,24,"pgBackBtn",pgBackIcon, dc.getLngString(dc.s_pageBack));
	    customizeButton(pgFwdBtn,24,24,"pgFwdBtn",pgFwdIcon, dc.getLngString(dc.s_pageFwd));
	    customizeButton(thumbnailBtn,24,24,"thumbnailBtn",thumbnailIcon, dc.getLngString(dc.s_preview));
	    customizeButton(turnLeftBtn,24,24,"turnLeftBtn",turnleftIcon, dc.getLngString(dc.s_rot270));
		customizeButton(turn180Btn,24,24,"turn180Btn",turn180Icon, dc.getLngString(dc.s_rot180));
	    customizeButton(turnRghtBtn,24,24,"turnRghtBtn",turnrghtIcon, dc.getLngString(dc.s_rot090));
	    customizeButton(mirrorBtn,24,24,"mirrorBtn",mirrorIcon, dc.getLngString(dc.s_mirror));
	    customizeButton(flipBtn,24,24,"flipBtn",flipIcon, dc.getLngString(dc.s_flip));
	    customizeButton(printBtn,24,24,"printBtn",printIcon, dc.getLngString(dc.s_print));
	    customizeButton(printViewBtn,24,24,"printViewBtn",printViewIcon, dc.getLngString(dc.s_printView));
	    customizeButton(invertBtn,38,24,"invertBtn",invertIcon, dc.getLngString(dc.s_invert));
	    customizeButton(annotationBtn,24,24,"annotationBtn",annotationIcon, dc.getLngString(dc.s_annotations));
	    customizeButton(helpBtn,24,24,"helpBtn",helpIcon, dc.getLngString(dc.s_help));

	// layout the toolbar
    setLayout(new FlowLayout(FlowLayout.LEFT,2,1));

    add(saveBtn, null);
    // Starts disabled; setImagePanel later copies the enabled state of the panel's own save
    // button.
    saveBtn.setEnabled(false);	// default state of toolbar
    add(printBtn, null);
    add(printViewBtn, null);

    // Separators split the controls into groups: file, zoom, paging, rotation, display, help.
    addToolBarSeparator(this);

    add(navigationBtn, null);
    add(zoomInBtn, null);
    add(zoomOutBtn, null);
    add(tfZoom);
    // A JTextField fires an action when Enter is pressed, which actionPerformed handles as a zoom
    // request.
    tfZoom.addActionListener(this);
    add(zoom1to1Btn, null);
    add(horizScaleBtn, null);
    add(winScaleBtn, null);

    addToolBarSeparator(this);

    add(pgBackBtn, null);
    add(tfPageNum);
    // Enter here is handled as a jump to the typed page number.
    tfPageNum.addActionListener(this);
    add(lNumPages);
    add(pgFwdBtn, null);
    add(thumbnailBtn, null);

    addToolBarSeparator(this);

    add(turnLeftBtn, null);
    add(turn180Btn, null);
    add(turnRghtBtn, null);
    add(mirrorBtn, null);
    add(flipBtn, null);

    addToolBarSeparator(this);

    add(antialiasBtn, null);
    add(invertBtn, null);
    add(annotationBtn, null);

    addToolBarSeparator(this);

    add(helpBtn, null);

  }

  /**
   * Minimum, preferred and maximum are all set to the same size, so the layout keeps each button
   * at exactly width by height. The border is hidden until the mouse enters. This toolbar is
   * registered for both mouse and action events, so hovering and clicks both end up here.
   */
  void customizeButton(AbstractButton btn, int width, int height, String actionCmd, 
		ImageIcon icon, String toolTipText) {
	btn.setMaximumSize(new Dimension(width, height));
	btn.setPreferredSize(new Dimension(width, height));
    btn.setActionCommand(actionCmd);
    btn.setIcon(icon);
    // Clears any text so only the icon shows; the tooltip carries the description.
    btn.setLabel("");
    btn.setBorderPainted(false);
    btn.setToolTipText(toolTipText);
    btn.setMinimumSize(new Dimension(width, height));
    btn.addMouseListener(this);
    btn.addActionListener(this);
  }

  /**
   * Reads the image bytes through ParamUtil using this class for the lookup. Any failure is logged
   * to stderr and null is returned rather than thrown.
   */
  ImageIcon loadImageIcon(String imgName) {
	try {
		return new ImageIcon(ParamUtil.getResourceAsByteArray(imgName, this.getClass()));
	} catch (Exception e) {
		System.err.println("Resource not found: "+ imgName);
	}
	return null;
  }

	/**
	 * The separator is a 2-by-24 empty button with no listeners, so it has no hover highlight and
	 * no action.
	 */
	void addToolBarSeparator(Container container) {
		// Add a separator
		JButton sep = new JButton();
		sep.setMaximumSize(new Dimension(2, 24));
		sep.setPreferredSize(new Dimension(2, 24));
		sep.setMinimumSize(new Dimension(2, 24));
		sep.setLabel("");
		container.add(sep, null);
	}

//ToolbarController interface stuff ======================================

	public void setImagePanel(ImagePanel imagePanel) {
		this.imagePanel = imagePanel;
		// Each toolbar button is registered with the panel's matching control. The enabled state
		// of the panel's save, print and print-view buttons is copied, so both sets start in the
		// same state.
		imagePanel.addSaveControl(saveBtn);
		saveBtn.setEnabled(imagePanel.btnSave.isEnabled());
		imagePanel.addPrintControl(printBtn);
		printBtn.setEnabled(imagePanel.btnPrint.isEnabled());
		imagePanel.addPrintViewControl(printViewBtn);
		printViewBtn.setEnabled(imagePanel.btnPrintView.isEnabled());
		imagePanel.addPrevPageControl(pgBackBtn);
		imagePanel.addNextPageControl(pgFwdBtn);
		imagePanel.addThumbnailsControl(thumbnailBtn);
		imagePanel.addAnnotationsControl(annotationBtn);
		imagePanel.addScaleSmoothControl(antialiasBtn);
		// Registering the toolbar as controller lets the panel call setPageNumText,
		// setNumPagesText and setZoomText.
		imagePanel.setToolbarController(this);

		// Replaces both scrollbars of the panel's scroll pane with new JTScrollBars. Each is given
		// a java.awt.Scrollbar orientation constant and the values 0, 100, 0, 100.
		imagePanel.sScrPane.sbHoriz = new JTScrollBar(Scrollbar.HORIZONTAL, 0,100, 0, 100);
		imagePanel.sScrPane.sbVert = new JTScrollBar(Scrollbar.VERTICAL, 0,100, 0, 100);
	}

	public void setPageNumText(int pageNum) {
		String pageNumStr = String.valueOf(pageNum);
		// The text is only written when it differs, so repeated updates with the same page leave
		// the field and its caret untouched.
		if (!tfPageNum.getText().equals(pageNumStr)) {
			tfPageNum.setText(pageNumStr);
		}
	}
	
	public int getPageNum() {
		// Non-numeric text makes Integer.parseInt throw NumberFormatException to the caller; there
		// is no fallback here.
		return Integer.parseInt(tfPageNum.getText());
	}

	public void setNumPagesText(int numPages) {
		// For example, 12 pages gives " / 12".
		lNumPages.setText(" / "+ String.valueOf(numPages));
	}

	public void setZoomText(double zoomFactor) {
		// Example: a zoomFactor of 1.257 rounds to 126 and gives "126%".
		String zoomText = Long.toString(Math.round(zoomFactor * 100))+"%";
		// The same rule as setPageNumText: the field is only rewritten when the text changes.
		if (!tfZoom.getText().equals(zoomText)) {
			tfZoom.setText(zoomText);
		}
	}

	/**
	 * Drops everything from the first '%' onward and divides by 100. For example, "150%" gives 1.5
	 * and "75" gives 0.75. Empty or unparseable text makes the parse throw; the exception is
	 * swallowed and defaultZoom is returned.
	 */
	public double getZoomFactor(double defaultZoom) {
		String zoomStr = tfZoom.getText();
		double zoomFactor = defaultZoom;
		try {
			if (zoomStr.indexOf('%') >= 0)
				zoomStr = zoomStr.substring(0, zoomStr.indexOf('%'));
			zoomFactor = Double.valueOf(zoomStr).doubleValue()/100;
		} catch (Exception e) {}
		return zoomFactor;		
	}
//ToolbarController interface stuff ======================================

	/** Handle the mouseClicked event for the components */
	public void mouseClicked(MouseEvent e) {}

	/** Handle the mousePressed event for the components */
	public void mousePressed(MouseEvent e) {}

	/** Handle the mouseReleased event for the components */
	public void mouseReleased(MouseEvent e) {}

	/** Handle the mouseEntered event for the buttons */
	public void mouseEntered(MouseEvent e) {
		// Shows the border only while the pointer is over a button, undoing the
		// setBorderPainted(false) from customizeButton.
		if (e.getSource() instanceof AbstractButton)  {
		//	Enable border colors for all the buttons which has mouse on it
		((AbstractButton)e.getSource()).setBorderPainted(true);
		}
	}
	/** Handle the mouseExited event for the buttons */
	public void mouseExited(MouseEvent e) {
		// Hides the border again when the pointer leaves, so only the hovered button looks raised.
		if (e.getSource() instanceof AbstractButton) {
			// Disable border paint for exited button
		((AbstractButton)e.getSource()).setBorderPainted(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The save check is a separate if. The else-if chain below then compares the event source
		// with each remaining control in turn.
		if (e.getSource() == saveBtn) {
			imagePanel.downloadImage();
		}
		if (e.getSource() == zoomInBtn) {
			imagePanel.zoomIn();
		} else if (e.getSource() == navigationBtn) {
			imagePanel.navigation();
		} else if (e.getSource() == zoomOutBtn) {
			imagePanel.zoomOut();
		} else if (e.getSource() == zoom1to1Btn) {
			imagePanel.zoom1To1();
		} else if (e.getSource() == horizScaleBtn) {
			imagePanel.fitHoriz();
		} else if (e.getSource() == winScaleBtn) {
			imagePanel.fitInWindow();
		} else if (e.getSource() == antialiasBtn) {
			imagePanel.toggleSmoothScaling();
		} else if (e.getSource() == pgBackBtn) {
			imagePanel.setPreviousPage();
		} else if (e.getSource() == pgFwdBtn) {
			imagePanel.setNextPage();
		} else if (e.getSource() == thumbnailBtn) {
			imagePanel.toggleThumbnails();
		} else if (e.getSource() == turnRghtBtn) {
			imagePanel.rotate090();
		} else if (e.getSource() == turn180Btn) {
			imagePanel.rotate180();
		} else if (e.getSource() == turnLeftBtn) {
			imagePanel.rotate270();
		} else if (e.getSource() == mirrorBtn) {
			imagePanel.mirror();
		} else if (e.getSource() == flipBtn) {
			imagePanel.flip();
		} else if (e.getSource() == invertBtn) {
			imagePanel.invert();
		} else if (e.getSource() == annotationBtn) {
			imagePanel.toggleAnnotations();
		} else if (e.getSource() == printBtn) {
			imagePanel.printImage(true);
		} else if (e.getSource() == printViewBtn) {
			imagePanel.printCurrentView(true);
		} else if (e.getSource() == helpBtn) {
			imagePanel.showKeyHelp();
		} else if (e.getSource() == tfPageNum) {
			try {
				// If the text isn't an integer, the exception is caught and
				// imagePanel.updatePageNum() is called.
				imagePanel.setPageNum(Integer.parseInt(tfPageNum.getText()));
			} catch (Exception x) {
				imagePanel.updatePageNum();
			}
		} else if (e.getSource() == tfZoom) {
			try {
				String zoomStr = tfZoom.getText();
				if (zoomStr.indexOf('%') >= 0)
					zoomStr = zoomStr.substring(0, zoomStr.indexOf('%'));
				// For example, "200%" becomes "200" and requests a zoom of 2.0. Unparseable text
				// is ignored and the field keeps what was typed.
				imagePanel.zoom(Double.valueOf(zoomStr).doubleValue()/100);
			} catch (Exception x) {}
		}
	}
	
}
