/*
 * Collects shared constants and helpers for the GUI: fixed colours, fonts, borders and sizes used
 * by the painting code, plus static helpers that load icons from the classpath, build toolbar
 * buttons whose border appears on hover, draw arrows with open or filled heads, reach a spinner's
 * text field, draw filled or hollow boolean boxes, install the Metal look and feel with a custom
 * theme, and shorten long paths for display. Apart from the segment colour array, which is filled
 * once when the class initialises, it keeps no state.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

import utils.Launcher;

// Holds common static GUI functions and attributes
public class GUITools {
	public static final Color NOTE_COLOR = new Color(0x4040FF);	
	public static final Color PIC_COLOR = new Color(0xD04040);	
	public static final Color SLICE_COLOR = new Color(0xD04040);	
	
	public static final Color CU_COLOR = new Color(0x5050FF);
	public static final Color CU_DARKER_COLOR = new Color(0x2020D0);
	
	public static final Color PU_INTRA_COLOR = new Color(0x30D030);
	public static final Color PU_INTRA_DIRECTION_COLOR = new Color(0x209080);
	public static final Color PU_INTRA_DARKER_COLOR = new Color(0x209020);
	
	public static final Color PU_INTER_COLOR = new Color(0x00F0F0);
	public static final Color PU_INTER_DARKER_COLOR = new Color(0x009090);
	public static final Color PU_L0_MV_COLOR = new Color(0xF26800);
	public static final Color PU_L1_MV_COLOR = new Color(0xA234E2);
	
	public static final Color PIXEL_LINE_COLOR = new Color(0x101010);
	
	public static final Color ERROR_COLOR = new Color(0xD05050);
	public static final Color INTRA_UNAVAILABLE_COLOR = new Color(0xD05050);
	
	public static final Color TU_COLOR = new Color(0xC0C020);
	public static final Color TU_DARKER_COLOR = new Color(0x505010);
	public static final Color TU_SCAN_ARROW_COLOR = new Color(0x903030);
	public static final Color TU_SCAN_ARROW_DARK_COLOR = new Color(0x401010);
	public static final Color TU_SIG_COLOR = new Color(0x00FF00);
	public static final Color TU_SIG_DARKER_COLOR = new Color(0x008000);
	public static final Color TU_GT1_COLOR = new Color(0x4040FF);
	public static final Color TU_GT2_COLOR = new Color(0xDD00DD);
	
	public static final Color CU_TRANSQUANT_BYPASS_COLOR = new Color(0xFFFFFF);
	public static final Color CU_MOUSEOVER_COLOR = new Color(0xE000E0);
	public static final Color SELECTION_COLOR = new Color(0xE000E0);
	
	public static final Color TU_SELECTION_COLOR = new Color(0x00D0D0);
	public static final Color PU_SELECTION_COLOR = new Color(0xD0D000);
	public static final Color PU_SKIP_FILL_COLOR = new Color(0x222222);
	public static final Color INFORMATIVE_COLOR = new Color(0xDDDDDD);
	public static final Color BACKGROUND_COLOR = new Color(0x000000);
	
	public static final Color TILE_BOUNDARY_COLOR = new Color(0xEE88);
	
	// CABAC
	public static final Color CABAC_DATA_COLOR = new Color(0xDD00DD);
	public static final Color CABAC_ARROW_COLOR = new Color(0xAA00AA);
	public static final Color CABAC_ARROW_HIGHLIGHTED_COLOR = new Color(0xD0D000);
	
	// LCUs
	public static final Color LCU_IDX_COLOR = new Color(0xAAAAAA);
	public static final Color LCU_ADDR_COLOR = new Color(0xCCCC00);
	public static final Color LCU_SUBSTREAM_COLOR = new Color(0x00CCCC);
	
	// Deblock
	public static final Color DEBLOCK_EDGE_16_COLOR = new Color(0x00DD00);
	public static final Color DEBLOCK_EDGE_8_COLOR = new Color(0xDDDD00);
	public static final Color DEBLOCK_EDGE_4_COLOR = new Color(0xEE7700);
	public static final Color DEBLOCK_EDGE_LUMA_STRONG_COLOR = new Color(0x00DD00);
	public static final Color DEBLOCK_EDGE_LUMA_WEAK_COLOR = new Color(0xDDDD00);
	public static final Color DEBLOCK_EDGE_NOT_DEBLOCKED_COLOR = new Color(0xDD0000);
	public static final Color DEBLOCK_SOURCE_COLOR = new Color(0xDD0000);
	public static final Color DEBLOCK_DETAILS_BOX_COLOR = new Color(0x222222);
	public static final Color DETAILS_GRID_COLOR = new Color(0x555555);
	public static final Color DETAILS_TEXT_COLOR = new Color(0xDDDDDD);
	
	public static final Color SAO_TYPE_COLOR = new Color(0xDDDD00);
	public static final Color MODIFIED_COLOR = new Color(0xDDDD00);
	public static final Color SAO_NOT_FILTERED_COLOR = new Color(0xDD0000);
	public static final Color DBLK_NOT_FILTERED_COLOR = new Color(0xDD0000);
	public static final Color DETAILS_BOX_COLOR = new Color(0x222222);
	public static final Color SAO_DETAILS_GRID_COLOR = new Color(0x555555);
	public static final Color SAO_DETAILS_TEXT_COLOR = new Color(0xDDDDDD);
	
	public static final Color MISMATCH_COLOR = new Color(0xDD0000);
	public static final Color MISMATCH_BORDER_COLOR = new Color(0x000000);
	
	public static final Color BRIGHTEST_HEAT_COLOR = new Color(0x80FF80);
	public static final Color BRIGHTEST_EFFICIENCY_COLOR = new Color(0xC020FF);
	
	public static final Color PIE_CHART_DATA_LINE_COLOR = new Color(0x994444);
	public static final Color TABLE_GRID_COLOR = new Color(0xAAAAAA);
	
	public static final Color HIGHEST_COUNT_COLOR = new Color(0x228822);
	public static final Color MODIFIED_PROBABILITY_COLOR = new Color(0x0000DD);
	public static final Color EXTENDED_PROBABILITY_COLOR = new Color(0x808080);
	public static final Color MC_FILTER_COLOR = new Color(0xDDDD00);
	public static final Color SEGMENT_ID_COLOR = new Color(0x80FF80);
	
	public static final Color THUMBNAIL_BORDER_COLOR = new Color(0x000000);
	public static final Color THUMBNAIL_BORDER_SELECTED_COLOR = new Color(0xFF6060);
	public static final Color THUMBNAIL_GROUP_COLOR = new Color(0x006600);
	public static final Color SIZE_BAR_COLOR = new Color(0x228822);
	
	public static final Color[] VP9_SEGMENT_COLORS = new Color[8]; 
	static {
		// Spaces eight hues evenly around the colour wheel at saturation 0.8 and brightness 0.7:
		// entry 0 gets hue 0, entry 4 gets hue 0.5 and entry 7 gets hue 0.875.
		for (int i = 0; i < VP9_SEGMENT_COLORS.length; i++)
			VP9_SEGMENT_COLORS[i] = Color.getHSBColor((float)(i/8.0), 0.8f, 0.7f);
	}
	
	public static final Font NOTE_FONT = new Font("Verdana", Font.PLAIN, 13);
	public static final Font EDITABLE_TEXT_FONT = new Font("Verdana", Font.PLAIN, 11); 
	public static final Font DEFAULT_TEXT_FONT = new Font("Verdana", Font.PLAIN, 11);
	public static final Font LARGE_TEXT_FONT = new Font("Verdana", Font.BOLD, 16);
	public static final Font SMALL_TEXT_FONT = new Font("Verdana", Font.PLAIN, 9);
	public static final Font WORKSPACE_TEXT_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	
	public static final Font VIDEO_INFO_PANEL_MONOSPACED_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12); 
	public static final Font VIDEO_INFO_PANEL_SMALL_FONT = new Font("Verdana", Font.PLAIN, 10); 
	public static final Font VIDEO_INFO_PANEL_NORMAL_FONT = new Font("Verdana", Font.PLAIN, 12);
	public static final Font VIDEO_INFO_PANEL_LARGE_FONT = new Font("Verdana", Font.PLAIN, 14); 
	
	public static final Border EMPTY_BUTTON_BORDER = BorderFactory.createEmptyBorder();
	/**
	 * Taken from a new JButton while the class initialises, so it is the border of whatever look
	 * and feel is installed at that moment; a call to setupUILnF in this class runs only after
	 * this initialiser.
	 */
	public static final Border NORMAL_BUTTON_BORDER = new JButton().getBorder();
	public static final Dimension TOOLBAR_BUTTON_SIZE = new Dimension(57, 50);
	
	public static final int THUMBNAIL_MAX_SIZE = 120;
	public static final int THUMBNAIL_MIN_SIZE = 20;
	
	/**
	 * Full angle between the two head strokes; drawArrow puts half of it on each side of the
	 * shaft.
	 */
	public static final double ARROW_HEAD_ANGLE = Math.toRadians(60);
	
	// Create ImageIcon from filename
	public static ImageIcon createImageIcon(String fileName) {
	    //Create an icon related to the given image file.
	    URL imgURL = Launcher.class.getResource(fileName);
	    if (imgURL != null) { 
	        return new ImageIcon(imgURL);
	    } 
	    
	    // A missing resource is only logged and callers get null; createToolBarButton then builds
	    // a button that shows only its text.
	    System.err.println("Couldn't find file: " + fileName);
	    return null;
	}
	
	// Create JButton for main toolbar
	public static JButton createToolBarButton(String text, String tooltip, String filename, ActionListener listener) {
		// Subclassed so that disabling also drops the border. Without this, a button disabled
		// while the pointer is over it would keep the hover border, because the mouse listener
		// below ignores disabled buttons.
		final JButton tb = new JButton(text, createImageIcon(filename))  {
			// Remove border on disabling button
			public void setEnabled(boolean b) { 
				if (!b)
					setBorder(EMPTY_BUTTON_BORDER);
				super.setEnabled(b);
			}
		};
		
		// The border appears only while the pointer is over an enabled button and is removed when
		// it leaves.
		tb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				JButton tb = (JButton)e.getSource();
				if (tb.isEnabled())
					tb.setBorder(GUITools.NORMAL_BUTTON_BORDER);
			}
			
			public void mouseExited(MouseEvent e) {
				JButton tb = (JButton)e.getSource();
				if (tb.isEnabled())
					tb.setBorder(GUITools.EMPTY_BUTTON_BORDER);
			}
			
		});
		
		tb.setMargin(new Insets(2, 4, 2, 4));
		// Starts borderless, which matches the state with no pointer over the button.
		tb.setBorder(EMPTY_BUTTON_BORDER);
		
		tb.setVerticalTextPosition(JButton.BOTTOM);
		tb.setHorizontalTextPosition(JButton.CENTER);
		
		tb.setToolTipText(tooltip);
		
		// Preferred and maximum size are both fixed at 57 by 50, so toolbar layouts keep every
		// button the same size and do not stretch it.
		tb.setPreferredSize(TOOLBAR_BUTTON_SIZE);
		tb.setMaximumSize(TOOLBAR_BUTTON_SIZE);
		
		tb.addActionListener(listener);
		
		return tb;
	}
	
	// Draw arrow using Graphics class
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int headLength, boolean solidHead) {
		// Same as the full version with shorten set to 0, so the tip lands exactly on (x2, y2).
		drawArrow(g, x1, y1, x2, y2, headLength, solidHead, 0);
	}
	
	/**
	 * Draws a shaft toward (x2, y2) and a head whose sides are headLength long; shorten pulls the
	 * tip back along the line by that many pixels. Trace for (0,0) to (100,0), headLength 10,
	 * shorten 0: angle holds the length 100 and negateX is 4, so the shaft ends at (96,0), short
	 * of the tip, and the head corners land at (91,5) and (91,-5).
	 */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int headLength, boolean solidHead, double shorten) {
		// A zero-length arrow has no direction and would divide by a zero length below, so nothing
		// is drawn.
		if (x1 == x2 && y1 == y2)
			return;
		
        double deltaY = y2 - y1;
        double deltaX = x2 - x1;
        double angle = Math.sqrt(deltaY * deltaY + deltaX * deltaX);

        // Pulls the shaft end back by 0.4 of the head length, so the shaft stops inside the head
        // instead of reaching the tip.
        int negateX = (int) (0.4 * headLength * deltaX / angle);
        int negateY = (int) (0.4 * headLength * deltaY / angle);
        
        int x2d = x2 - (int) (shorten * deltaX / angle);
        int y2d = y2 - (int) (shorten * deltaY / angle);
        
        g.drawLine(x1, y1, x2d - negateX, y2d - negateY);
        
        // The head sides lie half of ARROW_HEAD_ANGLE either side of the shaft direction and are
        // measured back from the tip.
        double a1 = Math.atan2(deltaY, deltaX) - ARROW_HEAD_ANGLE / 2;
        double a2 = a1 + ARROW_HEAD_ANGLE;
 
        int x3 = (int)(x2d - headLength * Math.cos(a1));
        int y3 = (int)(y2d - headLength * Math.sin(a1));
 
        int x4 = (int)(x2d - headLength * Math.cos(a2));
        int y4 = (int)(y2d - headLength * Math.sin(a2));
        
        // A filled triangle covers the shaft end; otherwise two strokes meet at the tip.
        if (solidHead) {
        	Polygon p = new Polygon();
        	p.addPoint(x2d, y2d);
        	p.addPoint(x3, y3);
        	p.addPoint(x4, y4); 
        	g.fillPolygon(p);
        } else {
	        g.drawLine(x3, y3, x2d, y2d);
	        g.drawLine(x4, y4, x2d, y2d);
        }
	}
	
	// Shortcut for getting JFormattedTextField of JSpinner
	public static JFormattedTextField getTextField(JSpinner spinner) {
		final JComponent comp = spinner.getEditor();
		// Only a DefaultEditor exposes a text field; any other editor is logged and yields null,
		// which callers must handle.
		if (comp instanceof JSpinner.DefaultEditor)
			return ((JSpinner.DefaultEditor)comp).getTextField();
		
		System.err.println("Unexpected editor type: " + spinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");
		return null;
	}
	
	// Function for drawing boxes to indicate true/false as either full or hollow 
	public static void drawBooleanBox(Graphics2D g, int x, int y, int width, int height, boolean val) {
		// Under the Graphics rules the outlined box spans one pixel more in each direction than a
		// filled box of the same width and height.
		if (val)
			g.fillRect(x, y, width, height);
		else
			g.drawRect(x, y, width, height);
	}
	
	// Setup look and feel
	public static void setupUILnF() {
		// Use look-and-feel provided window decorations
		JDialog.setDefaultLookAndFeelDecorated(true);
		// These flags apply to frames and dialogs created after the call, so it must run before
		// any window is built.
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		// Select font through custom Metal theme
		MetalLookAndFeel.setCurrentTheme(new MyTheme());
		// The theme is set before the look and feel is installed so that MetalLookAndFeel uses it;
		// if installing fails, the trace is printed and the process ends.
		try {
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		// These keys set the font for every text area, text field and tooltip created afterwards.
		UIManager.put("TextArea.font", GUITools.WORKSPACE_TEXT_FONT);
		UIManager.put("TextField.font", GUITools.EDITABLE_TEXT_FONT);
		UIManager.put("ToolTip.font", GUITools.DEFAULT_TEXT_FONT);
	}
	
	// Get just the end section of path string to avoid running off screen
	public static String getMaxString(String path, int maxLength) {
		// Keeps the last maxLength characters behind a leading ellipsis, so the result can be
		// three characters longer than maxLength: a 50-character path with maxLength 20 becomes 23
		// characters. A path already within the limit is returned unchanged.
		return (path.length() <= maxLength) ? (path) : ("..." + path.substring(path.length() - maxLength));
	}
}
