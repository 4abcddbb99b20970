package gui.hevc;

import data.Util;
import data.hevc.HEVCPicture;
import data.hevc.MVPred;
import data.hevc.PU;

import gui.GUITools;
import gui.VideoInfoPanel;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture,HEVCAnalyzerPanel> {
	
	private PU selectedPU=null;
	/**
	 * Offsets in sample units, added to pix_x1/pix_y1 before scaling. They are reset to zero at
	 * the start of each branch and moved between components.
	 */
	private double ox,oy;
	private int component;
	
	private void drawPredictionDetails(Graphics2D g) {
		if (!selectedPU.predictionsComplete) {
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.drawString("Decode error - no intra predictions available.",  (int) (scale*ox),  (int) (scale*oy));return;
		}
		
		FontRenderContext frc=g.getFontRenderContext();
			
		if (selectedPU.intra) {
			// When the luma block is 4 wide, the chroma mode comes from the parent, and the chroma
			// labels are placed by the luma height rather than height_uv.
			boolean chroma_in_parent=selectedPU.width==4;
			ox=oy=0;
			
			//LUMA
			component=0;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, false, -1);
			
			//legend
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			String s="Luma intra predictions";
			Rectangle2D r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+r.getHeight()));

			s=selectedPU.intra_luma_mode+":"+selectedPU.intraLumaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+2*r.getHeight()));
			if (selectedPU.strong_intra_smoothing) {
				s="Strong smoothing applied";
				r=g.getFont().getStringBounds(s, frc);
				g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+selectedPU.height+oy)+3*r.getHeight()));				
			}
			
			//CHROMA CB
			ox+=selectedPU.width+5;oy+=5;
			component=1;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, chroma_in_parent, selectedPU.index_in_parent);
			
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			s="Chroma Cb intra predictions";
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+r.getHeight()));
			if (chroma_in_parent)
				s=selectedPU.parent.intra_chroma_mode+":"+selectedPU.parent.intraChromaModeName();
			else
				s=selectedPU.intra_chroma_mode+":"+selectedPU.intraChromaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+2*r.getHeight()));
			
			
			//CHROMA CR
			ox+=Math.max(4, selectedPU.width_uv)+5;oy+=5;
			component=2;
			drawIntraPredictionDetailsOneComponent(g, selectedPU, chroma_in_parent, selectedPU.index_in_parent);
			
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			s="Chroma Cr intra predictions";
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+r.getHeight()));
			if (chroma_in_parent)
				s=selectedPU.parent.intra_chroma_mode+":"+selectedPU.parent.intraChromaModeName();
			else
				s=selectedPU.intra_chroma_mode+":"+selectedPU.intraChromaModeName();
			r=g.getFont().getStringBounds(s, frc);
			g.drawString(s,  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+(chroma_in_parent?selectedPU.height:selectedPU.height_uv)+oy)+2*r.getHeight()));				
			
		} else {
			
			ox=oy=0;
			//LUMA
			component=0;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			
			//legend
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Luma inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			//CHROMA CB
			ox+=selectedPU.width+1;oy-=0.5;
			component=1;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Chroma Cb inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			
			//CHROMA CR
			oy+=selectedPU.height_uv+1;
			component=2;
			drawInterPredictionDetailsOneComponent(g, selectedPU);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.drawString("Chroma Cr inter prediction",  (int) (scale*(selectedPU.pix_x1+ox)+2), (int) (scale*(selectedPU.pix_y1+oy)-3));
			
			
			if (detailPixelSelected)
				drawInterPredDetailsOnePixel(g, selectedPU);

			if (detailMouseOverAvail) {
				drawDetailSinglePixelBox(g);
			}
		
			//draw MV prediction list
			g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
			g.setStroke(NORMAL);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(GUITools.INFORMATIVE_COLOR);
			g.drawString("Motion vector prediction list:", (int) (scale*selectedPU.pix_x1), (int) (scale*(selectedPU.pix_y1+selectedPU.height+1)+15));
			// These locals shadow the ox/oy fields and are in screen pixels, not samples.
			int ox=(int) (scale*selectedPU.pix_x1+10);
			int oy=(int) (scale*(selectedPU.pix_y1+selectedPU.height+1)+40);
			
			if (selectedPU.mergeFlag) {
				String[][] t=new String[selectedPU.mergeList.size()][4];
				// Column j's width is stored in wd[j+1], so column j is drawn after the widest
				// text of column j-1. With wd[0]=0, column 0 starts at ox+20-10.
				int[] wd=new int[]{0,0,0,0};
				for (int i=0;i<selectedPU.mergeList.size();i++) {
					t[i][0]=""+i+".";
					MVPred[] mvp=selectedPU.mergeList.get(i);
					// Takes the type text from whichever list entry is present; each candidate
					// needs at least one non-null entry.
					MVPred mvp_txt=mvp[0]==null?mvp[1]:mvp[0];
					t[i][1]=mvp_txt.getTypeText();
					for (int j=0;j<2;j++) {
						t[i][2+j]=mvp[j]==null?"":Util.f16(mvp[j].x)+","+Util.f16(mvp[j].y)+" refIdx="+Util.f(mvp[j].refIdx);
						if (mvp[j]!=null && mvp[j].scaled) t[i][2+j]+=" scaled from "+Util.f16(mvp[j].unscaledX)+","+Util.f16(mvp[j].unscaledY)+" dsf="+Util.f16(mvp[j].dsf);
						else if (mvp[j]!=null && mvp[j].isLongTerm) t[i][2+j]+=" (long term)";
					}
					for (int j=0;j<3;j++) {
						Rectangle2D r=g.getFont().getStringBounds(t[i][j], frc);
						if (r.getWidth()>wd[j+1]) wd[j+1]=(int) r.getWidth();
					}
				}
				int x=0;
				for (int j=0;j<4;j++) {
					int y=0;x+=wd[j]+20;
					for (int i=0;i<selectedPU.mergeList.size();i++) {
						if (j==2)
							g.setColor(GUITools.PU_L0_MV_COLOR);
						else if (j==3)
							g.setColor(GUITools.PU_L1_MV_COLOR);
						else
							g.setColor(GUITools.INFORMATIVE_COLOR);
						g.drawString(t[i][j], ox+x-10, oy+y);
						// The arrow marks the candidate chosen by mergeIdx, beside the index
						// column.
						if (j==0 && i==selectedPU.mergeIdx)
							GUITools.drawArrow(g, ox-30, oy+y-7,ox-5, oy+y-7,  9, true);
						y+=20;
					}
				}
			} else {
				// y is shared across both lists, so the L1 rows follow the L0 rows. A list without
				// an MV is skipped entirely.
				int y=0;
				for (int k=0;k<2;k++) {
					if (selectedPU.listMVs[k]==null) continue;
					g.setColor(k==0?GUITools.PU_L0_MV_COLOR:GUITools.PU_L1_MV_COLOR);
					String[][] t=new String[2][2];int wd=0;
					for (int i=0;i<2;i++) {
						MVPred mvp=selectedPU.amvpPreds[k][i];
						t[i][0]=""+i+".";
						t[i][1]=mvp==null?""
								:mvp.getTypeText()+" "+Util.f16(mvp.x)+","+Util.f16(mvp.y)+" refIdx="+Util.f(mvp.refIdx);
						if (mvp!=null && mvp.scaled) t[i][1]+=" scaled from "+Util.f16(mvp.unscaledX)+","+Util.f16(mvp.unscaledY)+" dsf="+Util.f16(mvp.dsf);
						else if (mvp!=null && mvp.isLongTerm) t[i][1]+=" (long term)";
						// Only the index labels are measured; the candidate text column starts 15
						// pixels past the widest one.
						Rectangle2D r=g.getFont().getStringBounds(t[i][0], frc);
						if (r.getWidth()>wd) wd=(int) (r.getWidth());
					}
					wd+=15;
					// Rows 0 and 1 hold the two AMVP candidates; row 2 holds the delta and final
					// MV.
					for (int i=0;i<3;i++) {
						if (i==2)
							g.drawString("MV Delta = "+Util.f16(selectedPU.listMVs[k].dx)+","+Util.f16(selectedPU.listMVs[k].dy)+" and final MV = "+Util.f16(selectedPU.listMVs[k].x)+","+Util.f16(selectedPU.listMVs[k].y),ox,oy+y);
						else {
							for (int j=0;j<2;j++)
								g.drawString(t[i][j], ox+j*wd, oy+y);
							if (selectedPU.listMVs[k].amvpIdx==i)	
								GUITools.drawArrow(g, ox-30, oy-7+y,ox-5, oy-7+y,  9, true);
						}
						y+=20;
					}
				}
			}
		}
	}
	
	private void drawInterPredDetailsOnePixel(Graphics2D g,PU pu) {
		double ox=detailX,oy=detailY;
		// c is 1 for either chroma component. Chroma PU origins are the luma origin halved.
		int c=detailC>0?1:0;
		int rx=detailX-(c>0?(pu.pix_x1>>1):pu.pix_x1);
		int ry=detailY-(c>0?(pu.pix_y1>>1):pu.pix_y1);
		// Window of source samples per list: 8x8 for luma, 4x4 for chroma, read from (rx,ry)
		// onward.
		int px=c>0?4:8;
		int bit_depth=pic.sps.getBitDepth(detailC);
		if (c>0) {
			// This converts the chroma sample position into the layout used by
			// drawPredictionDetails: relative to the PU, then placed after the luma block.
			ox-=(pu.pix_x1>>1);oy-=(pu.pix_y1>>1);
			ox+=pu.pix_x1;oy+=pu.pix_y1;
			ox+=pu.width+1;oy-=0.5;					
			if (detailC==2) oy+=pu.height/2+1;
		}
				
		g.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.DETAILS_BOX_COLOR);
		g.setStroke(NORMAL);
		// The box holds two px-wide grids (L0, L1) separated by one column, 2*px+1 wide. It is
		// px+4 rows tall, ending one row below oy. For px=8 it spans columns ox-8 to ox+9.
		g.fillRect((int) (scale*(ox-px)),  (int) (scale*(oy-px-3)), (int) (scale*(2*px+1)), (int) (scale*(px+4)));
		g.setColor(GUITools.DETAILS_GRID_COLOR);
		for (int c1=0;c1<2;c1++) {
			for (int i=0;i<=px;i++) {
				g.drawLine((int) (scale*(ox-px+i+c1*(px+1))), (int) (scale*(oy-px-3)), (int) (scale*(ox-px+i+c1*(px+1))), (int) (scale*(oy-3)-1));
			}
			for (int i=0;i<=px;i++) {
				g.drawLine((int) (scale*(ox-px+c1*(px+1))), (int) (scale*(oy+i-px-3)), (int) (scale*(ox-px+c1*(px+1)+px)-1), (int) (scale*(oy+i-px-3)));
			}
		}
		g.setColor(GUITools.DETAILS_TEXT_COLOR);
		g.drawRect((int) (scale*(ox-px)),  (int) (scale*(oy-px-3)), (int) (scale*(2*px+1)), (int) (scale*(px+4)));
		FontRenderContext frc=g.getFontRenderContext();
		
		for (int c1=0;c1<2;c1++) {
			if (pu.listMVs[c1]==null) continue;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(c1==0?GUITools.PU_L0_MV_COLOR:GUITools.PU_L1_MV_COLOR);
			for (int i=0;i<px;i++)
				for (int j=0;j<px;j++) {
					String s=Util.fbd(PU.pred_inter_src[detailC][c1][ry+j][rx+i],bit_depth);
					Rectangle2D r=g.getFont().getStringBounds(s, frc);
					// A value wider than one scaled cell is replaced by "." so it cannot spill
					// into its neighbour.
					if (r.getWidth()>=scale) {s=".";r=g.getFont().getStringBounds(s, frc);}
					g.drawString(s, (int) (scale*(ox+i-px+c1*(px+1))+(scale-r.getWidth())/2), (int) (scale*(oy+j-px-3)+(scale+r.getHeight())/2-2));
				}
			String s=Util.f16(PU.filtered_inter_preds[detailC][c1][ry][rx]);
			Rectangle2D r=g.getFont().getStringBounds(s, frc);
			g.drawString(s, (int) (scale*(ox-0.5-px/2+c1*(px+1))+(scale-r.getWidth())/2),  (int) (scale*(oy-3)+(scale+r.getHeight())/2-2));

			g.setColor(GUITools.DETAILS_TEXT_COLOR);
			// Antialiasing is turned on only for the arrow and turned off again afterwards for the
			// text.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			GUITools.drawArrow(g,  (int) (scale*(ox-px/2+c1*px+0.5)),  (int) (scale*(oy-2.1)),  (int) (scale*(ox-1+c1*3)),  (int) (scale*(oy-1.3)),  (int) (scale*0.3), false);
		}
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(GUITools.DETAILS_TEXT_COLOR);
		
		// The final weighted prediction sample is drawn at the selected position itself, below
		// both grids.
		String s=Util.fbd(pic.pred[detailC][detailY][detailX],bit_depth);
		Rectangle2D r=g.getFont().getStringBounds(s, frc);
		g.drawString(s, (int) (scale*ox+(scale-r.getWidth())/2), (int) (scale*oy+(scale+r.getHeight())/2-2));
	
		
		g.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s="Weighted prediction process";
		r=g.getFont().getStringBounds(s, frc);
		g.drawString(s, (int) (scale*ox+(scale-r.getWidth())/2), (int) (scale*(oy-1.5)+(scale+r.getHeight())/2-2));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		GUITools.drawArrow(g,  (int) (scale*(ox+0.5)),  (int) (scale*(oy-0.7)),  (int) (scale*(ox+0.5)),  (int) (scale*(oy+0.2)),  (int) (scale*0.3), false);
	}
}
