package gui;

import data.Picture;
import data.SimPixYUV;
import data.YUVFile;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

import utils.AnalyzerSystem;
import utils.Exitable;

/** Base panel that draws picture information with zoom, panning and a detail mode */
public abstract class VideoInfoPanel<T1 extends Picture, T2 extends AbstractAnalyzerPanel> extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, Exitable {
	/**
	 * Values of yuvMode, selected by the Ref, Debug and Diff buttons.
	 */
	protected final static int YUV_MODE_ORIG = 0;
	protected final static int YUV_MODE_DEBUG = 1;
	protected final static int YUV_MODE_DIFF = 2;
	
	// maximum/minimum zoom allowed
	private static final double MAX_ZOOM = 400.0;
	/**
	 * Scale limits, in screen pixels per picture pixel.
	 */
	private static final double MIN_ZOOM = 0.05;
	
	// Basic strokes
	protected static final Stroke NORMAL = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected static final Stroke HEAVY = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected static final Stroke MEDIUM = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected static final Stroke MV_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	// Dashed strokes
	private static final float[] DASHED_ARR = {4.0f};
	protected static final Stroke DASHED = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, DASHED_ARR, 0.0f);
	protected static final Stroke DASHED_HEAVY = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, DASHED_ARR, 0.0f);
	
	/**
	 * One zoom step; the buttons and each wheel notch multiply or divide the scale by this.
	 */
	private static final double SCALE_FACTOR = 1.2; // Amount to scale zoom by in each step
	private static final int ARROW_KEY_STEP = 25; // Number of pixels to move view when arrow key pressed
	
	protected int mode = -1;
	protected int yuvMode = YUV_MODE_ORIG;
	protected boolean detailMode = false;
	protected double scale = 1;
	protected int offsetX = 10;
	protected int offsetY = 10;
	private int lastX = 0;
	private int lastY = 0;
	private boolean dragging = false;
	
	// Detailed info
	protected int detailWindowX; // The index of the column of the top left pixel of the detail window
	protected int detailWindowY; // The index of the row of the top left pixel of the detail window
	protected int detailWindowW; // The width of the detail window
	protected int detailWindowH; // The height of the detail window
	protected int detailWindowChromaW; // The width of the corresponding chroma window
	protected int detailWindowChromaH; // The height of the corresponding chroma window
	/**
	 * Used by findDetailPixel and drawDetailSinglePixelBox to map between screen rows and repeated
	 * columns.
	 */
	protected boolean detailWindowRepeat; // If TRUE the detailed window is a column-format line that can be repeated several times "downwards"
	protected int detailWindowRepeatOffset; // The number of pixels after each detail window the next column starts
	protected int detailWindowRepeatNum; // The number of times to repeat the column down
	protected int mouseX; // The mouse X-coordinate of the cursor
	protected int mouseY; // The mouse Y-coordinate of the cursor
	protected int detailMouseOverX; // The X-coordinate of the pixel the mouse is currently hovering over for the detail
	protected int detailMouseOverY; // The Y-coordinate of the pixel the mouse is currently hovering over for the detail
	protected double detailMouseOverDoubleX; // Same as above but for in-between pixels
	protected double detailMouseOverDoubleY; // Same as above but for in-between pixels
	protected int detailMouseOverC; // The component number (0 = Y, 1 = U, 2 = V)
	protected int detailMouseOverRepeatNum; // The instance of the column we are currently hovering over (0-based)
	protected int detailX; // The X-coordinate of the pixel selected for the detail
	protected int detailY; // The Y-coordinate of the pixel selected for the detail
	protected int detailC; // The component number (0 = Y, 1 = U, 2 = V)
	protected boolean detailPixelSelected = false;
	protected boolean detailMouseOverAvail = false;

	protected boolean showPic = true;
	protected boolean showInfo = true;
	protected boolean playbackMode = false;
	protected BufferedImage img = null; // Image drawn by drawYUV
	protected T2 gui;
	protected JToggleButton btnPic; // Hide/show the image background
	private JToggleButton fullScreenButton; // Set full screen mode
	private JToggleButton showInfoButton; // Show/hide annotation overlay
	private JButton hexButton; // Switch to hex values
	private JButton decButton; // Switch to dec values
	protected JToggleButton btnOrig; // Show correct YUV
	protected JToggleButton btnDebug; // Show debug YUV
	protected JToggleButton btnDiff; // Show YUV diff image
	protected JButton btnYuvReload; // Reload YUV button
	private JButton btnZoomIn; // Zoom in button
	private JButton btnZoomOut; // Zoom out button
	private JButton btnReset; // Reset button
	private JButton btnDetailMode; // Detail mode button
	protected YUVFile yuvFile = null;
	protected T1 pic; // The picture (depending on mode) we are drawing info about
	private final KeyEventDispatcher ked;
	protected SimPixYUV simpix = null;
	
	/**
	 * Width is never less than height, so single-letter buttons such as "+" and "R" come out
	 * square.
	 */
	private void setSizeForToolbar(AbstractButton b) {
		int height = 6 + b.getFontMetrics(b.getFont()).getHeight();
		int width =  12 + b.getFontMetrics(b.getFont()).stringWidth(b.getText());
		b.setPreferredSize(new Dimension(Math.max(height, width), height));
	}

	/** Create a new video info panel */
	public VideoInfoPanel(T2 gui) {
		this.gui = gui;
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		setFocusable(true);
		// With no settings available the picture is shown. Otherwise the "pic" setting must be
		// exactly "1" to show it.
		showPic = (AnalyzerSystem.settings != null ? AnalyzerSystem.settings.getSetting("pic", "1").equals("1") : true);
		setBackground(GUITools.BACKGROUND_COLOR);
		
		setFocusable(true);
		final SpringLayout layout = new SpringLayout();
		this.setLayout(layout);
		
		btnZoomOut = new JButton("-");
		btnZoomOut.setToolTipText("Zoom out");
		btnZoomOut.setOpaque(false);
		btnZoomOut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scale = scale / SCALE_FACTOR;
				if(scale < MIN_ZOOM) scale = MIN_ZOOM;
				
				// Zooms out about the panel centre: the picture point under the centre stays put.
				// With a width of 800 (centre 400) and offsetX 40, the new offsetX is 400 - (300 /
				// 1.2) = 150.
				offsetX = (int)(getWidth() / 2 - (1.0 / SCALE_FACTOR) * (getWidth() / 2 - offsetX));
				offsetY = (int)(getHeight() / 2 - (1.0 / SCALE_FACTOR) * (getHeight() / 2 - offsetY));
				repaint();
			}
		});
		btnZoomOut.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnZoomOut);
    this.add(btnZoomOut);
		
		btnZoomIn = new JButton("+");
		btnZoomIn.setToolTipText("Zoom in");
		btnZoomIn.setOpaque(false);
		btnZoomIn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scale = scale * SCALE_FACTOR;
				if(scale > MAX_ZOOM) scale = MAX_ZOOM;

				// Zooms in about the panel centre. With centre 400 and offsetX 100, the new
				// offsetX is 400 - 1.2 * 300 = 40, so the point under the centre does not move.
				offsetX = (int)(getWidth() / 2 - SCALE_FACTOR * (getWidth() / 2 - offsetX));
				offsetY = (int)(getHeight() / 2 - SCALE_FACTOR * (getHeight() / 2 - offsetY));
				repaint();
			}
		});
		btnZoomIn.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnZoomIn);
    this.add(btnZoomIn);
		
		btnReset = new JButton("R");
		btnReset.setToolTipText("Reset zoom");
		btnReset.setOpaque(false);
		btnReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reset();
				repaint();
			}
		});
		setSizeForToolbar(btnReset);
		btnReset.setMargin(new Insets(0, 0, 0, 0));
    this.add(btnReset);
		
		btnPic = new JToggleButton("Pic");
		btnPic.setToolTipText("Toggle background image");
		btnPic.setSelected(showPic);
		btnPic.setFont(btnPic.getFont().deriveFont(showPic ? Font.BOLD : Font.PLAIN));
		btnPic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPic = btnPic.isSelected();
				btnPic.setFont(btnPic.getFont().deriveFont(showPic ? Font.BOLD : Font.PLAIN));
				repaint();
			}
		});
		btnPic.setOpaque(false);
		setSizeForToolbar(btnPic);
		btnPic.setMargin(new Insets(0, 0, 0, 0));
    this.add(btnPic);
		
		showInfoButton = new JToggleButton("Info");
		showInfoButton.setToolTipText("Toggle annotation overlay");
		showInfoButton.setSelected(showInfo);
		showInfoButton.setFont(showInfoButton.getFont().deriveFont(showInfo ? Font.BOLD : Font.PLAIN));
		showInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showInfo = showInfoButton.isSelected();
				showInfoButton.setFont(showInfoButton.getFont().deriveFont(showInfo ? Font.BOLD : Font.PLAIN));
				repaint();
			}
		});
		showInfoButton.setOpaque(false);
		setSizeForToolbar(showInfoButton);
		showInfoButton.setMargin(new Insets(0, 0, 0, 0));
    this.add(showInfoButton);
		
		btnDetailMode = new JButton("Details");
		btnDetailMode.setToolTipText("Toggle detail mode (can also right click)");
		btnDetailMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				toggleDetailMode();
			}
		});
		setSizeForToolbar(btnDetailMode);
		btnDetailMode.setMargin(new Insets(0, 0, 0, 0));
		btnDetailMode.setOpaque(false);
    this.add(btnDetailMode);
		
		hexButton = new JButton("H");
		hexButton.setToolTipText("Hexidecimal values");
		hexButton.setEnabled(!AnalyzerSystem.hex);
		hexButton.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(hexButton);
		hexButton.setOpaque(false);
		hexButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// AnalyzerSystem.hex is shared by every panel. Exactly one of H and D is enabled,
				// and it is the one that would switch the radix.
				AnalyzerSystem.hex = true;
				decButton.setEnabled(true);
				hexButton.setEnabled(false);
				gui.radixChanged();
				repaint();
			}
		});
		add(hexButton);
		
		decButton = new JButton("D");
		decButton.setToolTipText("Decimal values");
		decButton.setEnabled(AnalyzerSystem.hex);
		decButton.setMargin(new Insets(0, 0, 0, 0));
		decButton.setOpaque(false);
		setSizeForToolbar(decButton);
		decButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AnalyzerSystem.hex = false;
				decButton.setEnabled(false);
				hexButton.setEnabled(true);
				gui.radixChanged();
				repaint();
			}
		});
		add(decButton);
		
		fullScreenButton = new JToggleButton("FS");
		fullScreenButton.setToolTipText("Toggle full-screen mode");
		fullScreenButton.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(fullScreenButton);
		fullScreenButton.setOpaque(false);
		fullScreenButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				gui.setFullScreen(fullScreenButton.isSelected());
			}
		});
		add(fullScreenButton);
		
		btnOrig = new JToggleButton("Ref YUV");
		btnOrig.setSelected(true);
		btnOrig.setToolTipText("Show Correct YUV");
		btnOrig.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnOrig);
		btnOrig.setOpaque(false);
		// Ref, Debug and Diff are kept mutually exclusive here, and clicking the selected one
		// keeps it selected.
		btnOrig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOrig.setSelected(true);
				btnDebug.setSelected(false);
				btnDiff.setSelected(false);
				yuvMode = YUV_MODE_ORIG;
				yuvModeChanged();
			}
		});
		add(btnOrig);
		
		btnDebug = new JToggleButton("Debug YUV");
		btnDebug.setToolTipText("Show Debug YUV File");
		btnDebug.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnDebug);
		btnDebug.setOpaque(false);
		btnDebug.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOrig.setSelected(false);
				btnDebug.setSelected(true);
				btnDiff.setSelected(false);
				yuvMode = YUV_MODE_DEBUG;
				yuvModeChanged();
			}
		});
		add(btnDebug);
		
		btnDiff = new JToggleButton("Diff YUV");
		btnDiff.setToolTipText("Show YUV Diff Image");
		btnDiff.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnDiff);
		btnDiff.setOpaque(false);
		btnDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOrig.setSelected(false);
				btnDebug.setSelected(false);
				btnDiff.setSelected(true);
				yuvMode = YUV_MODE_DIFF;
				yuvModeChanged();
			}
		});
		add(btnDiff);
		
		btnYuvReload = new JButton("Reload");
		btnYuvReload.setToolTipText("Reload the Debug YUV file");
		btnYuvReload.setMargin(new Insets(0, 0, 0, 0));
		setSizeForToolbar(btnYuvReload);
		btnYuvReload.setOpaque(false);
		btnYuvReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setYUVFile(yuvFile);
			}
		});
		add(btnYuvReload);
		
		btnOrig.setVisible(false);
		btnDebug.setVisible(false);
		btnDiff.setVisible(false);
		btnYuvReload.setVisible(false);
		
		// Buttons are chained left to right along the bottom edge, starting with FS. Each one's
		// west edge is tied to the previous one's east edge, so hidden buttons at the end leave no
		// gap.
		layout.putConstraint(SpringLayout.SOUTH, fullScreenButton, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, fullScreenButton, 0, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.SOUTH, btnZoomIn, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnZoomIn, 0, SpringLayout.EAST, fullScreenButton);
		
		layout.putConstraint(SpringLayout.SOUTH, btnZoomOut, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnZoomOut, 0, SpringLayout.EAST, btnZoomIn);
		
		layout.putConstraint(SpringLayout.SOUTH, btnReset, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnReset, 0, SpringLayout.EAST, btnZoomOut);
		
		layout.putConstraint(SpringLayout.SOUTH, btnPic, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnPic, 0, SpringLayout.EAST, btnReset);
		
		layout.putConstraint(SpringLayout.SOUTH, showInfoButton, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, showInfoButton, 0, SpringLayout.EAST, btnPic);
		
		layout.putConstraint(SpringLayout.SOUTH, btnDetailMode, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnDetailMode, 0, SpringLayout.EAST, showInfoButton);
		
		layout.putConstraint(SpringLayout.SOUTH, hexButton, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, hexButton, 0, SpringLayout.EAST, btnDetailMode);
		
		layout.putConstraint(SpringLayout.SOUTH, decButton, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, decButton, 0, SpringLayout.EAST, hexButton);
		
		layout.putConstraint(SpringLayout.SOUTH, btnOrig, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnOrig, 0, SpringLayout.EAST, decButton);
		
		layout.putConstraint(SpringLayout.SOUTH, btnDebug, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnDebug, 0, SpringLayout.EAST, btnOrig);
		
		layout.putConstraint(SpringLayout.SOUTH, btnDiff, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnDiff, 0, SpringLayout.EAST, btnDebug);
		
		layout.putConstraint(SpringLayout.SOUTH, btnYuvReload, 0, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, btnYuvReload, 0, SpringLayout.EAST, btnDiff);
		
		reset();
		
		// Key events are detected by registering a KeyEventDispatcher with the FocusManager.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
  		ked = new KeyEventDispatcher() {
    	  // The dispatcher is registered with the global focus manager, so it sees key events for
    	  // the whole application. It always returns false, so every event still reaches its
    	  // normal target afterwards. Shift is tracked here because modifier state is not checked
    	  // on the arrow-key path.
    	  private boolean shiftDown;
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					// See if we're the current focus owner or not.
					// This code will be called even when we are not.
					boolean hot_keys_available =
					    (e.getID() == KeyEvent.KEY_TYPED) &&
					    (e.getKeyChar() == 'h' || e.getKeyChar() == 'd');
					// Only lowercase 'h' and 'd' typed events get past this check when the panel
					// lacks focus; uppercase 'H' and 'D' and all other keys need focus.
					if (!VideoInfoPanel.this.isFocusOwner() && !hot_keys_available) {
						return false;
			    }
					if(e.getID() == KeyEvent.KEY_TYPED) {
					  switch(e.getKeyChar()) {
					    case '+': case '=': btnZoomIn.doClick(); break;
					    case '-': case '_': btnZoomOut.doClick(); break;
					    case 'd': case 'D': decButton.doClick(); break;
					    case 'f': case 'F': fullScreenButton.doClick(); break;
					    case 'h': case 'H': hexButton.doClick(); break;
					    case 'i': case 'I': showInfoButton.doClick(); break;
					    case 'p': case 'P': btnPic.doClick(); break;
					    case 'r': case 'R': btnReset.doClick(); break;
					    default: break;
					  }
					}
					else if(e.getID() == KeyEvent.KEY_PRESSED && !shiftDown && VideoInfoPanel.this.isFocusOwner()) {
					  // Arrow keys pan by ARROW_KEY_STEP screen pixels whatever the zoom. While
					  // Shift is held, no pressed event is handled until Shift is released.
					  switch(e.getKeyCode()) {
					    case KeyEvent.VK_SHIFT: shiftDown = true; break;
					    case KeyEvent.VK_LEFT:  offsetX -= ARROW_KEY_STEP; repaint(); break;
					    case KeyEvent.VK_UP:    offsetY -= ARROW_KEY_STEP; repaint(); break;
					    case KeyEvent.VK_RIGHT: offsetX += ARROW_KEY_STEP; repaint(); break;
					    case KeyEvent.VK_DOWN:  offsetY += ARROW_KEY_STEP; repaint(); break;
					    default: break;
					  }
					}
					else if (e.getID() == KeyEvent.KEY_RELEASED) {
					  switch(e.getKeyCode()) {
					    case KeyEvent.VK_SHIFT: shiftDown = false; break;
					    default: break;
					  }
					}
					return false;
			  }
			}
		);
	}
	
	/** Specify the picture to use */
	public void setPicture(T1 pic, int bits, boolean playbackMode) {
		// clear() runs before the new picture is assigned, so a subclass can drop state belonging
		// to the old one. The detail button is updated only after handleNewPicture has set up the
		// new state.
		this.playbackMode = playbackMode;
		clear();
		this.pic = pic;
		handleNewPicture(bits);
		btnDetailMode.setEnabled(detailModePossible());
	}
	
	/** Specify the picture to use */
	public void setPicture(T1 pic, int bits) {
		setPicture(pic, bits, false);
	}
	
	/** Handle new picture loaded */
	abstract protected void handleNewPicture(int bits);
	
	/** Handle YUV load */
	abstract protected void handleYUVLoad();
	
	/** Handle mouse motion (for subclass) */
	abstract protected void handleMouseMoved();
	
	/** Handle mouse pressed (for subclass) */
	abstract protected void handleMousePressed(MouseEvent e);
	
	/** Set the mode we are now using */
	public void setMode(final int mode) {
		// Setting the same mode again returns early, so handleModeSwitch is not rerun.
		if(mode == this.mode) return;
		this.mode = mode;
		btnPic.setEnabled(modeHasPic());
		// The Ref/Debug/Diff/Reload buttons appear only in the YUV mode and only when a YUV file
		// is loaded.
		btnOrig.setVisible(mode == gui.getYUVModeNum() && yuvFile != null);
		btnDebug.setVisible(mode == gui.getYUVModeNum() && yuvFile != null);
		btnDiff.setVisible(mode == gui.getYUVModeNum() && yuvFile != null);
		btnYuvReload.setVisible(mode == gui.getYUVModeNum() && yuvFile != null);
		handleModeSwitch();
		btnDetailMode.setEnabled(detailModePossible());
	}
	
	/** Handle mode switch */
	abstract protected void handleModeSwitch();
	
	/** Returns the mode the video panel is currently in */
	public int getMode() {
		return this.mode;
	}
	
	/** Set reconstructed YUV file */
	public void setYUVFile(YUVFile yuvFile) {
		// A non-null file selects the Debug view by default; null returns to the reference view.
		// The Reload button calls this with the current file, which also resets the selection to
		// Debug.
		this.yuvFile = yuvFile;
		if(yuvFile == null) {
			btnOrig.setSelected(true);
			btnDebug.setSelected(false);
			btnDiff.setSelected(false);
		}
		else {
			btnOrig.setSelected(false);
			btnDebug.setSelected(true);
			btnDiff.setSelected(false);
		}
		boolean showButtons = (mode == getYUVModeNum() && yuvFile != null);
		
		btnOrig.setVisible(showButtons);
		btnDebug.setVisible(showButtons);
		btnDiff.setVisible(showButtons);
		btnYuvReload.setVisible(showButtons);
		yuvMode = (yuvFile != null ? YUV_MODE_DEBUG : YUV_MODE_ORIG);
		handleYUVLoad();
	}
	
	/** Set simulated pixels */
	public void setSimPix(SimPixYUV simpix) {
		// For null, only the three view buttons are hidden and Ref is selected. Reload visibility
		// and yuvMode stay as they were, and handleSimPixLoad is not called.
		this.simpix = simpix;
		if(simpix == null) {
			btnOrig.setSelected(true);
			btnDebug.setSelected(false);
			btnDiff.setSelected(false);
			
			btnOrig.setVisible(false);
			btnDebug.setVisible(false);
			btnDiff.setVisible(false);

			return;
		}
		yuvMode = (simpix != null ? YUV_MODE_DEBUG : YUV_MODE_ORIG);
		boolean showButtons = (mode == getYUVModeNum() && simpix != null);
		
		btnOrig.setVisible(showButtons);
		btnDebug.setVisible(showButtons);
		btnDiff.setVisible(showButtons);
		btnYuvReload.setVisible(false);
		// A picture must already be set here. The size is applied before handleSimPixLoad and
		// start().
		simpix.setSize(pic.getWidth(), pic.getHeight());
		handleSimPixLoad();
		simpix.start();
	}
	
	/** Reset the zoom level and position (to default) */
	public void reset() {
		offsetX = 30;
		offsetY = 30;
		detailMode = false;
		if(pic != null) {
			// Fits the whole picture with a 30-pixel margin on each side (60 in total). For a
			// 660x420 panel and a 1920x1080 picture: min(360/1080, 600/1920) = 0.3125. Before
			// layout the panel size is 0, which makes the ratio negative, so the scale falls back
			// to 1. No repaint happens here.
			scale = Math.min((this.getHeight() - 60.0) / pic.getHeight(), (this.getWidth() - 60.0) / pic.getWidth());
			if(scale <= 0) scale = 1;
		}
		else scale = 1;
	}
	
	/** Toggle detail mode on and off; repaint if necessary */
	abstract protected void toggleDetailMode();
	
	@Override
	public void mouseDragged(MouseEvent e) {
		// Repaints on every drag event, even when no drag was started here.
		if(dragging) {
			offsetX += e.getX() - lastX;
			offsetY += e.getY() - lastY;
			lastX = e.getX();
			lastY = e.getY();
		}
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Screen position converted to picture pixels. The int cast truncates toward zero, so a
		// point just left of or above the picture (for example -0.5) becomes 0.
		mouseX = (int)((e.getX() - offsetX) / scale);
		mouseY = (int)((e.getY() - offsetY) / scale);
		
		if(detailMode) {
			// Uses the unrounded coordinates so findDetailPixel can tell positions between cells
			// apart.
			findDetailPixel((e.getX() - offsetX) / scale, (e.getY() - offsetY) / scale);
		}
		if(detailMode) {
			if(detailMouseOverAvail) gui.updateUIWithPixelPos(detailMouseOverX, detailMouseOverY);
			else gui.updateUIWithPixelPos(-1, -1);
		}
		else if(pic != null && mouseX >= 0 && mouseY >= 0 && mouseX < pic.getWidth() && mouseY < pic.getHeight()) gui.updateUIWithPixelPos(mouseX, mouseY);
		else gui.updateUIWithPixelPos(-1, -1);
		handleMouseMoved();
	}

	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) {
		// Focus is taken before the null check so keyboard shortcuts work even with no picture
		// loaded. The dispatcher needs the panel to be the focus owner for most keys.
		this.requestFocusInWindow();
		if(pic == null) return;
		
		mouseX = (int)((e.getX() - offsetX) / scale);
		mouseY = (int)((e.getY() - offsetY) / scale);
	
		// Left and middle buttons start a drag; the right button toggles detail mode. The Pic
		// button stays disabled while detail mode is on.
		if(e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON2) {
			lastX = e.getX();
			lastY = e.getY();
			dragging = true;
		}
		else if(e.getButton() == MouseEvent.BUTTON3) {
			toggleDetailMode();
			btnPic.setEnabled(!detailMode && modeHasPic());
		}
		
		handleMousePressed(e);
		btnDetailMode.setEnabled(detailModePossible());
	}
	
	/** Returns TRUE if detail mode can be used in the current state */
	abstract protected boolean detailModePossible();

	@Override
	public void mouseReleased(MouseEvent e) {
		// A left- or middle-button release ends the drag.
		if(e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON2) {
			dragging = false;
			repaint();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Get the amount of rotation and calculate the new required zoom
		double t = Math.pow(SCALE_FACTOR, -e.getWheelRotation());
		// A rotation of -1 gives t = 1.2 (zoom in) and +1 gives t ≈ 0.833 (zoom out). If the
		// result falls outside the open range (MIN_ZOOM, MAX_ZOOM), both scale and offsets stay
		// unchanged. The wheel therefore never lands exactly on either limit.
		double newScale = scale * t;
		if(newScale < MAX_ZOOM && newScale > MIN_ZOOM) {
			scale = newScale;

			// Keeps the picture point under the cursor fixed. With cursor x 300, offsetX 100 and t
			// 1.2, the new offsetX is 300 - 1.2 * 200 = 60.
			offsetX = (int)(e.getX() - t * (e.getX() - offsetX));
			offsetY = (int)(e.getY() - t * (e.getY() - offsetY));
		}
		
		repaint();
	}
	
	/** Determines which pixel the mouse is hovering over and stores it in detailMouseOverX/Y and detailMouseOverC */
	private void findDetailPixel(double x, double y) {
		// Maps a picture-space point to a detail cell. Luma is drawn on the left, with the U block
		// to its right and the V block below U. Results go into the detailMouseOver fields.
		// detailMouseOverAvail is false when the point falls outside every block or outside the
		// picture.
		double extraChromaDetailPadding = extraChromaDetailPadding();

		detailMouseOverC = 0;
		// Repeated columns are detailWindowH + detailWindowRepeatOffset rows apart. y is shifted
		// back into the first column, but never past the last of detailWindowRepeatNum columns.
		if(detailWindowRepeat) {
			detailMouseOverRepeatNum = 0;
			while(y > detailWindowY + detailWindowH + 2 && detailMouseOverRepeatNum < detailWindowRepeatNum - 1) {
				y -= detailWindowH + detailWindowRepeatOffset;
				detailMouseOverRepeatNum++;
			}
		}
		// A point more than one cell right of the luma block is in chroma. x is shifted so the
		// chroma block starts at detailWindowX, like luma. A point more than chromaH + padding
		// below the window top is in V, not U.
		if(x > detailWindowX + detailWindowW + 1) {
			y += 0.5 + chromaDetailVerticalOffset();
			detailMouseOverC = 1;
			x -= detailWindowW + extraChromaDetailPadding + 1;
			if(y > detailWindowY + detailWindowChromaH + extraChromaDetailPadding) {
				y -= detailWindowChromaH + extraChromaDetailPadding + 1;
				detailMouseOverC = 2;
			}
		}
		detailMouseOverDoubleX = x;
		detailMouseOverDoubleY = y;
		detailMouseOverX = (int)Math.floor(x);
		detailMouseOverY = (int)Math.floor(y);
		if(x < detailWindowX - extraChromaDetailPadding || x > detailWindowX + (detailMouseOverC == 0 ? detailWindowW : detailWindowChromaW) ||
				y < detailWindowY || y > detailWindowY + (detailMouseOverC == 0 ? detailWindowH : detailWindowChromaH)) {
			detailMouseOverAvail = false;
			return;
		}
		detailMouseOverAvail = true;
		// Chroma cells are converted to chroma-plane coordinates, whose origin is half the luma
		// origin. For example, detailWindowX 16 maps chroma column 16 to chroma pixel 8.
		if(detailMouseOverC != 0) {
			detailMouseOverX -= detailWindowX >> 1;
			detailMouseOverY -= detailWindowY >> 1;
			detailMouseOverDoubleX -= detailWindowX >> 1;
			detailMouseOverDoubleY -= detailWindowY >> 1;
		}
		// Make sure we are still in the cropping window
		if(detailMouseOverC > 0) {
			if(detailMouseOverX < 0 || detailMouseOverX >= pic.getWidth() / 2) { detailMouseOverAvail = false; }
			if(detailMouseOverY < 0 || detailMouseOverY >= pic.getHeight() / 2) { detailMouseOverAvail = false; }
		}
		else {
			if(detailMouseOverX < 0 || detailMouseOverX >= pic.getWidth()) { detailMouseOverAvail = false; }
			if(detailMouseOverY < 0 || detailMouseOverY >= pic.getHeight()) { detailMouseOverAvail = false; }
		}
	}
	
	/** Handles setting up the Graphics2D object to draw the YUV images on screen */
	protected void drawYUV(Graphics2D g2d) {
		g2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON
		);
		// Above 3x, nearest neighbour keeps each source pixel a sharp block. Below that, bilinear
		// smooths the downscaled or slightly enlarged image.
		g2d.setRenderingHint(
			RenderingHints.KEY_INTERPOLATION,
			scale > 3 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR
		);
		// Draw the image
		int width = pic.getWidth();
		int height = pic.getHeight();
		// Drawn at the origin of the translated graphics; offsets are applied by paintComponent.
		g2d.drawImage(img, 0, 0, (int)(width * scale), (int)(height * scale), 0, 0, width, height, null);
	}
	
	/** Draw a box around the pixel the mouse is hovering over in detail mode */ 
	protected void drawDetailSinglePixelBox(Graphics2D g2d) {
		// Reverses the mapping in findDetailPixel to place the box over the hovered cell,
		// including the repeat column and the shift to the U or V block.
		double x = detailMouseOverX;
		double y = detailMouseOverY + detailMouseOverRepeatNum * (detailWindowH + detailWindowRepeatOffset);
		if(detailMouseOverC > 0) {
			double x2 = x - (detailWindowX >> 1);
			double y2 = y - (detailWindowY >> 1);
			double x3 = x2 + detailWindowX;
			double y3 = y2 + detailWindowY;
			x = x3 + (detailWindowW + extraChromaDetailPadding() + 1);
			y = y3 - 0.5;
			if(detailMouseOverC == 2) y += detailWindowH / 2 + extraChromaDetailPadding() + 1;
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(GUITools.SELECTION_COLOR);
		g2d.setStroke(NORMAL);
		// The box starts 0.3 cells before the cell and is 1.6 cells wide, leaving a 0.3-cell
		// margin on each side.
		g2d.drawRoundRect((int)((x - 0.3) * scale), (int)((y - 0.3) * scale), (int)(1.6 * scale), (int)(1.6 * scale), (int)(0.5 * scale), (int)(0.5 * scale));
	}
	
	/** Draw scale bar in top right corner */
	private void drawScaleBar(Graphics2D g2d) {
		// Draw 'scale'
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		// Picks the smallest power of two whose on-screen length is at least 120. At scale 0.3125,
		// 512 pixels draw as a 160-pixel bar. At scale 120 or more the bar shows 1 pixel.
		int scaleReal = 1;
		while(scaleReal * scale < 120) { scaleReal *= 2; }
		int scaleLength = (int)(scaleReal * scale);
		
		// The graphics are already translated by the offsets, so subtracting them keeps the bar
		// fixed in the panel's top-right corner while panning.
		int startX = getWidth() - scaleLength - this.offsetX - 10;
		
		g2d.setColor(GUITools.INFORMATIVE_COLOR);
		g2d.setStroke(NORMAL);
		g2d.drawLine(startX, 10 - this.offsetY, startX, 20 - this.offsetY);
		g2d.drawLine(startX, 15 - this.offsetY, startX + scaleLength, 15 - this.offsetY);
		g2d.drawLine(startX + scaleLength, 10 - this.offsetY, startX + scaleLength, 20 - this.offsetY);
		
		String s = "" + scaleReal + " pixels";
		g2d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		Rectangle2D bounds = g2d.getFont().getStringBounds(s, g2d.getFontRenderContext());
		
		g2d.drawString(s, (int)(startX - bounds.getWidth() - 4), (int)(12 + bounds.getHeight() / 2 - this.offsetY));
	}
	
	/** Draw the grid of pixel lines when zoomed in far enough */ 
	protected void drawPixelLines(Graphics2D g2d) {
		// Draw the grid of pixel lines
		if(scale > 4) {
			g2d.setStroke(NORMAL);
			g2d.setColor(GUITools.PIXEL_LINE_COLOR);
			int startX, endX, startY, endY;
			// Only grid lines inside both the visible area and the picture are drawn. With offsetX
			// -500 and scale 10, the first column is 50.
			startX = Math.max(0, (int)(-offsetX / scale));
			endX = Math.min((int)((getWidth() - offsetX) / scale), pic.getWidth());
			startY = Math.max(0, (int)(-offsetY / scale));
			endY = Math.min((int)((getHeight() - offsetY) / scale), pic.getHeight());
			for(int i = startX; i <= endX; i++) g2d.drawLine((int)(i * scale), (int)(startY * scale), (int)(i * scale), (int)(endY * scale));
			for(int j = startY; j <= endY; j++) g2d.drawLine((int)(startX * scale), (int)(j * scale), (int)(endX * scale), (int)(j * scale));
		}
	}
	
	/** Draws this video panel on the screen */
	@Override
	protected void paintComponent(Graphics g) {
	  super.paintComponent(g);
		if(pic == null) return;

		// Translate to drawing positions
		Graphics2D g2d = (Graphics2D)g;
		// Everything drawn by draw() and the overlays uses picture-scaled coordinates relative to
		// this offset.
		g2d.translate(offsetX, offsetY);
		
		// Call the main draw function from the specific sub-class
		this.draw(g2d);

    // Give the user a hint about how to enter or leave detail mode
    if(detailModePossible()) {
      // The hint is drawn at the bottom-right of the panel, offset by the translation so it stays
      // fixed on screen.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
      g2d.setColor(GUITools.INFORMATIVE_COLOR);
      String s = detailMode ? "Right-click anywhere to go back" : "Right-click selection for details";
      Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(s, g2d);
      g2d.drawString(s,
          (int) (getWidth() - bounds.getWidth() - 10 - this.offsetX),
          getHeight() - 5 - this.offsetY);
		}
		
		// Draw the scale bar in top-right corner
		drawScaleBar(g2d);

		// Translate back to original
		g2d.translate(-offsetX, -offsetY);
		// After translating back, the strip behind the toolbar is filled. It runs from the left
		// edge to the rightmost visible button: Reload when the YUV buttons show, otherwise D.
		g2d.setColor(GUITools.BACKGROUND_COLOR);
		JButton b = yuvFile != null && mode == getYUVModeNum() ? btnYuvReload : decButton;
		g2d.fillRect(0, getHeight() - b.getHeight(), b.getX() + b.getWidth(), getHeight());
  }
	
	/** Handle event when simulated pixels are loaded (for subclass) */
	protected void handleSimPixLoad() { }
	
	/** Exit and do cleanup */
	@Override
	public void exit() {
		// The dispatcher is global and holds this panel. Without removal it would keep handling
		// keys after the panel is gone. The hex and pic settings saved here are read back when a
		// panel is created.
		if(KeyboardFocusManager.getCurrentKeyboardFocusManager() != null)
		  KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(ked);
		if(AnalyzerSystem.settings != null) {
			AnalyzerSystem.settings.setSetting("hex", AnalyzerSystem.hex);
			AnalyzerSystem.settings.setSetting("pic", showPic);
		}
	}
	
/////////////////////////////////// ABSTRACT METHODS /////////////////////////////////////
	
	/** Returns TRUE if the given mode has detail mode support */
	abstract protected boolean modeHasDetail(int mode);

	/** Returns the amount of padding to be added to each side surrounding each chroma frame in detail mode */
	abstract protected double extraChromaDetailPadding();

	/** Returns the vertical offset applied to the chroma detail region */
	abstract protected double chromaDetailVerticalOffset();
	
	/** Returns true if the current mode has a picture */
	abstract protected boolean modeHasPic();
	
	/** Returns the mode number for YUV mode */
	abstract protected int getYUVModeNum();
	
	/** Clear the screen (when a new picture is set). This method should not repaint, just clear */
	abstract protected void clear();
	
	/** YUV mode has changed */
	abstract protected void yuvModeChanged();
	
	/** Draw the current picture mode (with annotations etc) */
	abstract protected void draw(Graphics2D g2d);

}
