package gui.hevc;

import data.Util;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.PU;

import gui.GUITools;
import gui.VideoInfoPanel;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Info overlay for HEVC pictures. It draws motion vectors, inter shading and intra reference
 * samples on top of the video view.
 */
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture, HEVCAnalyzerPanel> {

	/******************************************************************************
	 * Members
	 *****************************************************************************/

	private static final Paint	DASHED_PU_FILL;			// Fill pattern for inter coded CUs
	private PU			selectedPU = null;		// Selected prediction unit
	/**
	 * Extra offsets, in samples, added to PU positions when drawing the intra prediction details.
	 */
	private double		ox, oy;					// Drawing offsets
	private int 		component;				// Selected color component
	
	/******************************************************************************
	 * Methods
	 *****************************************************************************/

	private void recurseInterPredictions(Graphics2D d, PU pu) {
		if (pu==null) return;
		
		if (pu.isSplit) {
			for(PU subPU : pu.subPUs) recurseInterPredictions(d, subPU);
		} else {
			d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Motion vectors are stored in quarter-sample units, so limits of 4 mean the vector
			// moves at most one pixel in each direction.
			boolean l0small = pu.listMVs[0] != null && Math.abs(pu.listMVs[0].x)<=4 && Math.abs(pu.listMVs[0].y)<=4;
			boolean l1small = pu.listMVs[1] != null && Math.abs(pu.listMVs[1].x)<=4 && Math.abs(pu.listMVs[1].y)<=4;
			// In mode 8 a short vector is shown as a dot instead of a line. A bi-predicted PU
			// needs both vectors short; otherwise the one list that is present decides.
			if (mode==8 && (pu.bidir ? (l0small && l1small) : (pu.listMVs[0] != null ? l0small : l1small))) {
				d.setColor(GUITools.PU_INTER_COLOR);
				int x = (int)(scale*(pu.pix_x1 + (pu.width>>1)));
				int y = (int)(scale*(pu.pix_y1 + (pu.height>>1)));
				if (pu.bidir) {
					d.setColor(GUITools.PU_L0_MV_COLOR);
				    // Java2D arcs start at 3 o'clock and run counter-clockwise, so L0 fills the
				    // upper half of the dot and L1 the lower half.
				    d.fillArc(x-2, y-2, 3, 3, 0, 180);
					d.setColor(GUITools.PU_L1_MV_COLOR);
				    d.fillArc(x-2, y-2, 3, 3, 180, 180);
				} else {
					d.setColor(pu.listMVs[1]==null ? GUITools.PU_L0_MV_COLOR : GUITools.PU_L1_MV_COLOR);
				    d.fillOval(x-2, y-2, 3, 3);
				}
			}
					
			// Zero vectors draw no line. In mode 8 they are still marked by the dot above, because
			// a zero vector counts as short.
			if (pu.listMVs[0] != null && (pu.listMVs[0].x != 0 || pu.listMVs[0].y != 0)) {
				// In mode 8, a dashed line marks a vector that points to a reference index other
				// than 0.
				d.setStroke(mode==8 ? (pu.listMVs[0].refIdx!=0 ? DASHED : NORMAL) : MV_STROKE);
				d.setColor(pu==selectedPU ? GUITools.PU_SELECTION_COLOR : GUITools.PU_L0_MV_COLOR);
				int x = (int)(scale*(pu.pix_x1 + pu.width/2));
				int y = (int)(scale*(pu.pix_y1 + pu.height/2));
				// Dividing by 4f turns quarter samples into pixels without truncation. For
				// example, x = -10 gives -2.5 px.
				int ax = (int)(scale*(pu.pix_x1 + pu.width/2 + pu.listMVs[0].x/4f));
				int ay = (int)(scale*(pu.pix_y1 + pu.height/2 + pu.listMVs[0].y/4f));
				if (mode==8) {
					d.drawLine(x, y, ax, ay);
				} else {
					GUITools.drawArrow(d, x, y, ax, ay, 8, false);
				}
			}

			if (pu.listMVs[1] != null && (pu.listMVs[1].x != 0 || pu.listMVs[1].y != 0)) {
				d.setStroke(mode==8 ? (pu.listMVs[1].refIdx!=0 ? DASHED : NORMAL) : MV_STROKE);
				d.setColor(pu==selectedPU ? GUITools.PU_SELECTION_COLOR : GUITools.PU_L1_MV_COLOR);
				int x = (int)(scale*(pu.pix_x1 + pu.width/2));
				int y = (int)(scale*(pu.pix_y1 + pu.height/2));
				int ax = (int)(scale*(pu.pix_x1 + pu.width/2 + pu.listMVs[1].x/4f));
				int ay = (int)(scale*(pu.pix_y1 + pu.height/2 + pu.listMVs[1].y/4f));
				if (mode==8) {
					d.drawLine(x, y, ax, ay);
				} else {
					GUITools.drawArrow(d, x, y, ax, ay, 8, false);
				}
			}
			
			if (mode != 8) {
				d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				d.setStroke(NORMAL);
				String text = "", small = "";
				Rectangle2D bounds;
				FontRenderContext context = d.getFontRenderContext();
				d.setColor(GUITools.PU_INTER_COLOR);
				if (pu.skipped) {
					text = "Skip"; small = "S";
				} else {
					if (pu.mergeFlag) {
						text = "Merge"; small = "M";
					} else {
						text = "AMVP"; small = "A";
					}
				}
				bounds = d.getFont().getStringBounds(text, context);
				// If the full label is wider than the PU on screen, the one-letter form is used
				// instead.
				if (bounds.getWidth() > scale*pu.width) {
					text = small;
					bounds = d.getFont().getStringBounds(text, context);
				}
				d.drawString(text, (int)(scale*(pu.pix_x1+(pu.width>>1)) - bounds.getWidth()/2d), (int)(scale*(pu.pix_y1+(pu.height>>2)) + bounds.getHeight() - 2d));
				if (pu.listMVs[0] != null) {
					d.setColor(GUITools.PU_L0_MV_COLOR);
					text = Util.f16(pu.listMVs[0].x) + "," + Util.f16(pu.listMVs[0].y) + "=>" + Util.f(pu.listMVs[0].refIdx);
					bounds = d.getFont().getStringBounds(text, context);
					// Vector text that does not fit becomes "...". If even that does not fit,
					// nothing is drawn.
					if (bounds.getWidth() > scale*pu.width) {
						text = "...";
						bounds = d.getFont().getStringBounds(text, context);
					}
					// L0 text sits one text height above the L1 line, so both can show in the same
					// PU.
					if (bounds.getWidth() <= scale*pu.width)
						d.drawString(text, (int)(scale*pu.pix_x1 + 4d), (int)(scale*(pu.pix_y1+pu.height) - bounds.getHeight() - 4d));
				}
				if (pu.listMVs[1] != null) {
					d.setColor(GUITools.PU_L1_MV_COLOR);
					text = Util.f16(pu.listMVs[1].x) + "," + Util.f16(pu.listMVs[1].y) + "=>" + Util.f(pu.listMVs[1].refIdx);
					bounds = d.getFont().getStringBounds(text, context);
					if (bounds.getWidth() > scale*pu.width) {
						text = "...";
						bounds = d.getFont().getStringBounds(text, context);
					}
					if (bounds.getWidth() <= scale*pu.width)
						d.drawString(text, (int)(scale*pu.pix_x1 + 4d), (int)(scale*(pu.pix_y1+pu.height) - 4d));
				}
			}
		}
	}
	
	private void drawPredictions(Graphics2D d) {
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		// Only LCUs whose scaled bounds overlap the visible panel area are visited. i walks
		// columns and j walks rows of cugrid.
		for(int i=0; i<pic.sps.picWidthInLCU; i++)
			for(int j=0; j<pic.sps.picHeightInLCU; j++)
				if (pic.cugrid[i][j] != null)
					if (offsetX + pic.cugrid[i][j].pix_x2*scale >= 0  && offsetY + pic.cugrid[i][j].pix_y2*scale >= 0)
						if (offsetX + pic.cugrid[i][j].pix_x1*scale <= getWidth() && offsetY + pic.cugrid[i][j].pix_y1*scale <= getHeight())
							recursePredictions(d, pic.cugrid[i][j]);
	}
	
	private void shadeInter(Graphics2D d) {
		if (pic.type==2) return;
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		for(int i=0; i<pic.sps.picWidthInLCU; i++)
			for(int j=0; j<pic.sps.picHeightInLCU; j++)
				if (pic.cugrid[i][j] != null)
					if (offsetX + pic.cugrid[i][j].pix_x2*scale >= 0  && offsetY + pic.cugrid[i][j].pix_y2*scale >= 0)
						if (offsetX + pic.cugrid[i][j].pix_x1*scale <= getWidth() && offsetY + pic.cugrid[i][j].pix_y1*scale <= getHeight())
							recurseShadeInter(d, pic.cugrid[i][j]);
	}
	
	private void recurseShadeInter(Graphics2D d, CU cu) {
		if (cu==null) return;
		// Split CUs are covered by their four children, so only leaf CUs get filled.
		if (cu.isSplit) {
			recurseShadeInter(d, cu.subCUs[0]);
			recurseShadeInter(d, cu.subCUs[1]);
			recurseShadeInter(d, cu.subCUs[2]);
			recurseShadeInter(d, cu.subCUs[3]);
		} else {
			if (cu.predmode==0) {
				d.setPaint(DASHED_PU_FILL);
				d.fillRect((int)(scale*cu.pix_x1), (int)(scale*cu.pix_y1), (int)(scale*cu.size), (int)(scale*cu.size));
			}
		}
	}
	
	/**
	 * Draws one component's intra reference samples, the top-left corner and the predicted block.
	 * When split is set, pu is swapped for its parent, and coord (0..3) picks the quarter to
	 * highlight: top-left, top-right, bottom-left, bottom-right.
	 */
	private void drawIntraPredictionDetailsOneComponent(Graphics2D d, PU pu, boolean split, int coord) {
		boolean luma = component == 0;
		
		String text = null, small = ".";
		Rectangle2D bounds = null;
		FontRenderContext context = d.getFontRenderContext();
		d.setColor(GUITools.PU_INTRA_DARKER_COLOR);
		d.setStroke(NORMAL);
		d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		int ox = pu.pix_x1, oy = pu.pix_y1;
		if (split) pu=pu.parent;
		int width = luma ? pu.width : pu.width_uv;
		int height = luma ? pu.height : pu.height_uv;
		// Bounds of the selected quarter inside the parent PU when split
		int x1 = (split && (coord==1 || coord==3)) ? (width>>1) : 0;
		int x2 = (split && (coord==0 || coord==2)) ? (width>>1) : width;
		int y1 = (split && (coord==2 || coord==3)) ? (width>>1) : 0;
		int y2 = (split && (coord==0 || coord==1)) ? (width>>1) : height;
		// Chroma has no filtered stage. The switch index is shifted by 1, so chroma shows the
		// padded and initial stages only.
		int nb = luma ? 3 : 2;
		
		int bitdepth = pic.sps.getBitDepth(component);
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		
		// The top reference row spans twice the block width, covering the samples above and
		// above-right. Every fourth grid line uses the brighter color.
		for(int i=0; i<width<<1; i++) {
			if (i > x1 && i < x2) {
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy+y1)), (int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy+y2)-1d));
			}
			for(int k=0; k<nb; k++) {
				// Every k reaches a case, so this initial value is never displayed.
				int v = Integer.MAX_VALUE;
				switch(k + (luma ? 0 : 1)) {
				case 0:
					v = PU.pred_intra_top_filtered[component][i];
					break;
				case 1:
					v = PU.pred_intra_top_padded[component][i];
					break;
				case 2:
					v = PU.pred_intra_top_initial[component][i];
					break;
				}
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				// Stage k sits in a one-sample strip that starts 1.5 + 1.5k samples before the
				// block. For k = 0, 1, 2 that gives -1.5, -3 and -4.5, leaving half-sample gaps
				// between strips.
				d.drawLine((int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*(ox+this.ox+i)), (int)(scale*(oy+this.oy-0.5-1.5*k)-1d));
				
				text = null;
				// Negative sample values are shown as "X" in the unavailable color.
				String value = v < 0 ? "X" : Util.fbd(v, bitdepth), dot = ".";
				bounds = d.getFont().getStringBounds(value, context);
				// A value is written only if it fits inside one scaled sample cell. Otherwise a
				// dot is written if that fits, and otherwise nothing.
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(dot, context);
					if (bounds.getWidth() <= scale) text = dot;
				}
				d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox+i) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy-1.5-1.5*k) + (scale+bounds.getHeight())/2f - 2d));
				}
			}
		}
		
		for(int i=0; i<height<<1; i++) {
			if (i > y1 && i < y2) {
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox+x1)), (int)(scale*(oy+this.oy+i)), (int)(scale*(ox+this.ox+x2)-1d), (int)(scale*(oy+this.oy+i)));
			}
			for(int k=0; k<nb; k++) {
				int v = Integer.MAX_VALUE;
				switch(k + (luma ? 0 : 1)) {
				case 0:
					v = PU.pred_intra_left_filtered[component][i];
					break;
				case 1:
					v = PU.pred_intra_left_padded[component][i];
					break;
				case 2:
					v = PU.pred_intra_left_initial[component][i];
					break;
				}
				d.setColor(i%4==0 ? GUITools.PU_INTRA_COLOR : GUITools.PU_INTRA_DARKER_COLOR);
				d.drawLine((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy+i)), (int)(scale*(ox+this.ox-0.5-1.5*k)-1d), (int)(scale*(oy+this.oy+i)));
				
				text = null;
				String value = (v < 0 ? "X" : ""+Util.fbd(v, bitdepth));
				bounds = d.getFont().getStringBounds(value, context);
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(small, context);
					if (bounds.getWidth() <= scale) text = small;
				}
				d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox-1.5-1.5*k) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy+i) + (scale+bounds.getHeight())/2f - 2d));
				}
			}
		}
		  
		d.setColor(GUITools.PU_INTRA_COLOR);
		// When split, the outer frame is thin so the medium frame of the selected quarter stands
		// out.
		d.setStroke(split ? NORMAL : MEDIUM);
		d.drawRect((int)(scale*(ox+this.ox)), (int)(scale*(oy+this.oy)), (int)(scale*width), (int)(scale*height));
		d.setStroke(MEDIUM);
		if (split) d.drawRect((int)(scale*(ox+this.ox+x1)), (int)(scale*(oy+this.oy+y1)), (int)(scale*(width>>1)), (int)(scale*(height>>1)));
		for(int k=0; k<nb; k++) {
			int v = Integer.MAX_VALUE;
			switch(k + (luma ? 0 : 1)) {
			case 0:
				v = PU.pred_intra_topleft_filtered[component];
				break;
			case 1:
				v = PU.pred_intra_topleft_padded[component];
				break;
			case 2:
				v = PU.pred_intra_topleft_initial[component];
				break;
			}

			text = null;
			String value = v < 0 ? "X" : Util.fbd(v, bitdepth), dot = ".";
			bounds = d.getFont().getStringBounds(value, context);
			if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
			else {
				bounds = d.getFont().getStringBounds(dot, context);
				if (bounds.getWidth() <= scale) text = dot;
			}
			d.setColor(v < 0 ? GUITools.INTRA_UNAVAILABLE_COLOR : GUITools.PU_INTRA_COLOR);
			if (text != null) {
				d.drawString(text,
						(int)(scale*(ox+this.ox-1.5-1.5*k) + (scale-bounds.getWidth())/2f),
						(int)(scale*(oy+this.oy-1.5-1.5*k) + (scale+bounds.getHeight())/2f - 2d));
			}
			d.setColor(GUITools.PU_INTRA_COLOR);
			d.drawRect((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy)), (int)(scale*1d), (int)(scale*(height<<1)));
			d.drawRect((int)(scale*(ox+this.ox)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*(width<<1)), (int)(scale*1d));
			d.drawRect((int)(scale*(ox+this.ox-1.5-1.5*k)), (int)(scale*(oy+this.oy-1.5-1.5*k)), (int)(scale*1d), (int)(scale*1d));
		}

		for(int i=0; i<width; i++) {
			for(int j=0; j<height; j++) {
				// Samples inside the selected quarter use the brighter color.
				if (i >= x1 && i < x2 && j >= y1 && j < y2) d.setColor(GUITools.PU_INTRA_COLOR);
				else d.setColor(GUITools.PU_INTRA_DARKER_COLOR);
				text = null;
				// Chroma planes are read at half the luma position in both directions. For
				// example, pix_x1 = 16 reads chroma column 8.
				String value = Util.fbd(pic.pred[component][(luma ? pu.pix_y1 : pu.pix_y1>>1) + j][(luma ? pu.pix_x1 : pu.pix_x1>>1) + i], bitdepth), dot = ".";
				bounds = d.getFont().getStringBounds(value, context);
				if (bounds.getWidth() <= scale && bounds.getHeight() <= scale) text = value;
				else {
					bounds = d.getFont().getStringBounds(dot, context);
					if (bounds.getWidth() <= scale) text = dot;
				}
				if (text != null) {
					d.drawString(text,
							(int)(scale*(ox+this.ox+i) + (scale-bounds.getWidth())/2f),
							(int)(scale*(oy+this.oy+j) + (scale+bounds.getHeight())/2f - 2));
				}
			}
		}
	}

}
