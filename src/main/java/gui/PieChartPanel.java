package gui;

import data.Stat;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import javax.swing.JPanel;

/**
 * Draws the current Stat as a pie chart. Dragging pans and the mouse wheel zooms around the
 * cursor.
 */
public class PieChartPanel extends JPanel 
	implements MouseMotionListener, MouseListener, MouseWheelListener {
	private static final int MARGIN = 50;
	private static final int NUM_COLORS = 35;
	private int offsetX = 0;
	private int offsetY = 0;
	private int lastX = 0;
	private int lastY = 0;
	private static final double SCALE_FACTOR = 1.15; // Change scale by x1.15 or x(1/1.15) on zoom out.
	private static final double MAX_ZOOM = 10;
	private static final double MIN_ZOOM = 0.5;
	private double scale = 1;
	
	/**
	 * Shared by all instances and indexed by value index, so a stat can have at most NUM_COLORS
	 * values.
	 */
	private static Color[] colors = new Color[NUM_COLORS];
	
	private Stat stat = null;
	
	static {
		// Create a relatively random set of colors.
		Random rand = new Random();
		for(int i=0; i < NUM_COLORS; i++) {
			// Hue steps by about 7/35 per index, so neighbouring slices differ (i=1 gives 8/35).
			// Hues above 1 wrap around. Saturation is 0.66 to 0.99 and brightness 0.6 to 0.93,
			// random per run.
			colors[i] = Color.getHSBColor(
					(7f*i+(i%7f))/NUM_COLORS,
					0.66f + rand.nextFloat()/3,
					0.6f  + rand.nextFloat()/3);
		}
	}
	
	public PieChartPanel() {
		setBackground(GUITools.BACKGROUND_COLOR);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	public void setStat(Stat stat) {
		this.stat = stat;
		repaint();
	}
	
	public void resetZoom() {
		scale = 1;
		offsetX = 0;
		offsetY = 0;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		
		// Return if there's no stat to show.
		if(stat == null || stat.getNumValues() == 0) return;
		
		// Move the draw starting point to the correct position.
		g2.translate(offsetX, offsetY);
		
		g2.setFont(GUITools.DEFAULT_TEXT_FONT);
		
		// Figure out the size of the circle, taking the panel size and margin
		// into account.
		int w = getWidth() - 2*MARGIN, h = getHeight() - 2*MARGIN;
		// w and h go negative on small panels, so the diameter is kept at 50 or more.
		int size = Math.max(50, Math.min(w,h));
		// Both work out to MARGIN, so the circle sits at the top-left margin rather than centred
		// on the longer side.
		int xo = (getWidth() - w)/2, yo = (getHeight() - h)/2;
		
		FontRenderContext frc = g2.getFontRenderContext();
		
		// The angle for the next pie arc. Starts at 90 degrees up.
		double angle = 90.0;
		// angle is not reset between passes. Labels line up with the arcs only because the
		// fractions add to 1, so pass 0 ends a full turn later. Text is drawn last so no slice
		// covers it.
		for(int pass=0; pass < 2; pass++) {
			// On the first pass, paint the arcs and on the second pass, draw all text.
			// To prevent some labels from overlapping, we need to do this two
			// times. This is 100% hacked code...
			
			if(pass == 0) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			else g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			
			boolean addExtra = false; // Used to determine slightly longer labels.
			
			for(int i = 0; i < stat.getNumValues(); i++) {
				// Angle to draw in this iteration.
				double arcAngle = -360.0*stat.getFraction(i);
				
				if(pass == 0) {
					// Paint arc.
					g2.setColor(colors[i]);
					g2.fill(new Arc2D.Double((int)(scale*xo), (int)(scale*yo), (int)(scale*size), (int)(scale*size), angle, arcAngle, Arc2D.PIE));
				} else {
					// Divided by scale so the gap stays 5 screen pixels after the scale
					// multiplication below.
					double addion = 5.0/scale; // Additional length to add to the line length.
					
					// Set extra length for labels that would otherwise be very near to
					// other labels.
					if(Math.abs(scale*arcAngle*Math.PI*(size/2)/180) < 20) {
						if(!addExtra) {
							addExtra = true;
							addion += 18.0/scale;
						} else {
							addExtra = false;
						}
					} else {
						addExtra = false;
					}
					// Points / coordinates for the label and the line connecting the label with the pie chart arc.
					int x1, y1, x2, y2, x3, y3;
					// All points lie on the slice bisector. (x3,y3) is on the rim, (x2,y2) is the
					// line elbow and (x1,y1) is the text origin. Sine is negated because screen y
					// grows downward.
					x2 = x1 = (int)(scale*((size/2+addion)*Math.cos((angle+arcAngle/2)*Math.PI/180) + xo + size/2));
					y2 = y1 = (int)(scale*(-(size/2+addion)*Math.sin((angle+arcAngle/2)*Math.PI/180) + yo + size/2));
					x3 = (int)(scale*(size/2*Math.cos((angle+arcAngle/2)*Math.PI/180) + xo + size/2));
					y3 = (int)(scale*(-(size/2)*Math.sin((angle+arcAngle/2)*Math.PI/180) + yo + size/2));
					// Text.
					String s = stat.getName(i);
					Rectangle2D textBounds = g2.getFont().getStringBounds(s, frc);
					// drawString uses the baseline, so labels below the centre move down by their
					// height. Labels left of the centre are shifted to end at the elbow.
					if(y1 > scale*(yo+size/2)) {
						y1 = (int)(y1 + textBounds.getHeight());
						y2--;
					} else {
						y2 += 3;
					}
					if(x1 < scale*(xo+size/2)) {
						x1 = (int)(x1 - textBounds.getWidth());
					}
					g2.setColor(GUITools.PIE_CHART_DATA_LINE_COLOR);
					g2.drawLine(x3, y3, x2, y2);
					if(x1 < scale*(xo+size/2)) {
						g2.drawLine(x2, y2, (int)(x2-textBounds.getWidth()), y2);
					} else {
						g2.drawLine(x2, y2, (int)(x2+textBounds.getWidth()), y2);
					}
					g2.setColor(GUITools.INFORMATIVE_COLOR);
					g2.drawString(s, x1, y1);
					
					/////////////////////////////////////////// 
					//       draw the value on top of the pie arc 
					/////////////////////////////////////////////
					String strValue = "" + stat.getValue(i);
					Rectangle2D sizeOfValue = g2.getFont().getStringBounds(strValue, frc);
					// The value sits at one third of the radius, centred on that point.
					int pieArcTextX = (int) (scale*((size/3+addion)*Math.cos((angle+arcAngle/2)*Math.PI/180) + xo + size/2));
					int pieArcTextY = (int) (scale*(-(size/3+addion)*Math.sin((angle+arcAngle/2)*Math.PI/180) + yo + size/2));
					// calculate the text coordinates
					pieArcTextX = (int)(pieArcTextX - sizeOfValue.getWidth()/2); 
					pieArcTextY = (int)(pieArcTextY + sizeOfValue.getHeight()/2);

					g2.setColor(GUITools.BACKGROUND_COLOR);
					// A 1 px shadow in the background colour keeps the value readable over any
					// slice colour.
					g2.drawString(strValue, pieArcTextX + 1, pieArcTextY + 1);
					g2.setColor(GUITools.INFORMATIVE_COLOR);
					g2.drawString(strValue, pieArcTextX, pieArcTextY);
					
					
				}
				angle += arcAngle;
			}
		}

		// Undo the special translation.
		g2.translate(-offsetX, -offsetY);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Drag the panel contents around.
		offsetX += e.getX() - lastX;
		offsetY += e.getY() - lastY;
		lastX = e.getX();
		lastY = e.getY();
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	/**
	 * Stores the start point so the first drag delta is measured from the press.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// Remember the location where the click was applied.
		lastX = e.getX();
		lastY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) { 
		// Determine the scale change and store the result:
		double change = Math.pow(SCALE_FACTOR, -e.getWheelRotation());
		double newScale = scale*change;
		// Steps that would leave the open range (0.5, 10) are dropped, not clamped.
		if(newScale < MAX_ZOOM && newScale > MIN_ZOOM) {
			scale = newScale;
			// Keep the point under the mouse cursor in place while zooming.
			offsetX = (int)(e.getX() - change*(e.getX() - offsetX));
			offsetY = (int)(e.getY() - change*(e.getY() - offsetY));
		}
		
		repaint();
	}

}
