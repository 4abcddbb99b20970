package gui.hevc;

import data.Util;
import data.YUVFile;
import data.hevc.CU;
import data.hevc.HEVCPicture;
import data.hevc.PU;
import data.hevc.SAOOffsets;
import data.hevc.TU;

import gui.GUITools;
import gui.VideoInfoPanel;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

@SuppressWarnings("serial")
public class HEVCInfoPanel extends VideoInfoPanel<HEVCPicture,HEVCAnalyzerPanel> {
	private static final Paint DASHED_TU_FILL;
	private CU selectedCU = null;	
	private double ox,oy;
	private int component;
	private String detailSubSet;

	private void drawInterPredictionDetailsOneComponent(Graphics2D d,PU pu) {
		String s = null;
		Rectangle2D r;
			
		@SuppressWarnings("null")
		FontRenderContext ctx = d.getFontRenderContext();
			
		boolean l = (component==0);
		int swidth  = l?pu.width:pu.width_uv;
		int sheight = l?pu.height:pu.height_uv;
		int pix_x1  = pu.pix_x1;
		int pix_y1  = pu.pix_y1;
		d.setStroke(NORMAL);
		int dependentBitDepth = pic.sps.getBitDepth(component);
				
		for(int i=1;i<swidth;i++) {
			d.setColor(i%4==0?GUITools.PU_INTER_COLOR:GUITools.PU_INTER_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy)),
				(int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy+sheight)-1));
		}
		for(int i=1;i<sheight;i++) {
			d.setColor(i%4==0?GUITools.PU_INTER_COLOR:GUITools.PU_INTER_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy+i)),
				(int)(scale*(pix_x1+ox+swidth)-1),(int)(scale*(pix_y1+oy+i)));
		}
		d.setColor(GUITools.PU_INTER_COLOR);
		d.setStroke(MEDIUM);
		d.drawRect((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy)),(int)(scale*swidth),(int)(scale*sheight));
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);

		// Chroma planes are indexed at half the luma position, so a PU at luma x=64 reads chroma
		// column 32. This assumes halved chroma resolution in both directions.
		int start_x = (l?pix_x1:(pix_x1>>1));
		int start_y = (l?pix_y1:(pix_y1>>1));
		for(int x=0;x<swidth;x++) for(int y=0;y<sheight;y++) {
			s = Util.fbd(pic.pred[component][start_y+y][start_x+x],dependentBitDepth);
			r = d.getFont().getStringBounds(s,ctx);
			// Values wider or taller than one zoomed sample are shown as "." so the cells stay
			// readable.
			if (r.getWidth()>scale || r.getHeight()>scale) {
				s = "."; r = d.getFont().getStringBounds(s,ctx);
			}
			// Centres the label in a scale-wide cell: left edge plus (scale - width)/2, baseline
			// half the text height below the cell centre, then raised 2 pixels.
			d.drawString(s,(int)(scale*(pix_x1+ox+x)+(scale-r.getWidth())/2),(int)(scale*(pix_y1+oy+y)+(scale+r.getHeight())/2-2));
		}
	}
	
	private void drawYUVDetailsOneComponent(Graphics2D d,CU cu) {
		String s = null;
		Rectangle2D r;
		@SuppressWarnings("null")
		FontRenderContext ctx = d.getFontRenderContext();

		boolean l = (component==0);
		int   size = l?cu.size:cu.size_uv;
		int pix_x1 = cu.pix_x1;
		int pix_y1 = cu.pix_y1;
		d.setColor(GUITools.CU_DARKER_COLOR);
		d.setStroke(NORMAL);
		int dependentBitDepth = pic.sps.getBitDepth(component);

		for(int i=1;i<size;i++) {
			d.setColor(i%4==0?GUITools.CU_COLOR:GUITools.CU_DARKER_COLOR);
			d.drawLine((int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy)),
				(int)(scale*(pix_x1+ox+i)),(int)(scale*(pix_y1+oy+size)-1));
			d.drawLine((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy+i)),
				(int)(scale*(pix_x1+ox+size)-1),(int)(scale*(pix_y1+oy+i)));
		}
		d.setColor(GUITools.CU_COLOR);
		d.setStroke(MEDIUM);
		d.drawRect((int)(scale*(pix_x1+ox)),(int)(scale*(pix_y1+oy)),(int)(scale*size),(int)(scale*size));
		d.setFont(GUITools.VIDEO_INFO_PANEL_MONOSPACED_FONT);
		
		int use_pic_chroma_x = 0;
		int use_pic_chroma_y = 0;
		int use_pic_height_in_luma_samples = pic.sps.pic_height_in_luma_samples;
		int use_pic_width_in_luma_samples  = pic.sps.pic_width_in_luma_samples;
		// The conformance window offsets are doubled to luma samples, so a left offset of 4 crops
		// luma columns 0..7.
		int use_chroma_x = 0+pic.sps.conf_win_left_offset*2;
		int use_chroma_y = 0+pic.sps.conf_win_top_offset*2;
		int use_chroma_y_max = pic.sps.pic_height_in_luma_samples-pic.sps.conf_win_bottom_offset*2;
		int use_chroma_x_max = pic.sps.pic_width_in_luma_samples -pic.sps.conf_win_right_offset*2;
		// Cropping only limits the drawn area in mode 6 when a yuvMode other than 0 is selected.
		// Otherwise the full coded picture is shown.
		if (YUVFile.useCrop() && mode==6 && yuvMode!=0) {
			use_pic_chroma_x = use_chroma_x;
			use_pic_chroma_y = use_chroma_y;
			use_pic_height_in_luma_samples = use_chroma_y_max;
			use_pic_width_in_luma_samples  = use_chroma_x_max;
		}

		int start_x = (l?pix_x1:(pix_x1>>1));
		int start_y = (l?pix_y1:(pix_y1>>1));
		if (!l) {
			use_pic_chroma_x>>=1;
			use_pic_chroma_y>>=1;
			use_pic_width_in_luma_samples>>=1;
			use_pic_height_in_luma_samples>>=1;
			use_chroma_x>>=1;
			use_chroma_y>>=1;
			use_chroma_x_max>>=1;
			use_chroma_y_max>>=1;
		}
		// From here on the bounds are inclusive maximum indices: a width of 1920 gives 1919 for
		// luma and 959 for chroma, so the checks below use ">".
		use_pic_width_in_luma_samples--;
		use_pic_height_in_luma_samples--;
		use_chroma_x_max--;
		use_chroma_y_max--;
		for(int x=0;x<size;x++) for(int y=0;y<size;y++) {
			// CUs on the right or bottom edge can reach past the picture or crop area. Those
			// samples are skipped.
			if (start_x+x>use_pic_width_in_luma_samples) continue;
			if (start_y+y>use_pic_height_in_luma_samples) continue;
			if (start_x+x<use_pic_chroma_x) continue;
			if (start_y+y<use_pic_chroma_y) continue;
			
			// Colour priority in mode 5 is samples SAO cannot filter, then samples SAO changed.
			// Mode 6 shows file mismatches, except inside the cropped border.
			if (mode==5 && !pic.saoFilter.isPixelFilterable(start_x+x,start_y+y,component))
				d.setColor(GUITools.SAO_NOT_FILTERED_COLOR);
			else if (mode==5 && pic.yuv[component][start_y+y][start_x+x]!=pic.post_deblock[component][start_y+y][start_x+x])
				d.setColor(GUITools.MODIFIED_COLOR);
			else if (mode==6 && yuvFile!=null && pic.yuv[component][start_y+y][start_x+x]!=yuvFile.data[component][start_y+y][start_x+x]) {
				if (YUVFile.useCrop() && 
					  (  start_x + x  > use_chroma_x_max
					  || start_y + y  > use_chroma_y_max
					  || start_x + x  < use_chroma_x
					  || start_y + y  < use_chroma_y )) 
					d.setColor(GUITools.CU_COLOR);
				else	
					d.setColor(GUITools.MISMATCH_COLOR);
			} else
				d.setColor(GUITools.CU_COLOR);
			s = null;

			if (mode==3)
				s = Util.fbd(pic.recon[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==5)
				s = Util.fbd(pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==0)
				s = Util.fbd(pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==1 && yuvFile!=null)
				s = Util.fbd(yuvFile.data[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==1 && simpix!=null)
				s = Util.fbd(simpix.getYUV()[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==2 && yuvFile!=null)
				s = Util.fsbd(yuvFile.data[component][start_y+y][start_x+x] - pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else if (mode==6 && yuvMode==2 && simpix!=null)
				s = Util.fsbd(simpix.getYUV()[component][start_y+y][start_x+x] - pic.yuv[component][start_y+y][start_x+x],dependentBitDepth);
			else
				s = "";

			r = d.getFont().getStringBounds(s,ctx);
			if (r.getWidth()>scale || r.getHeight()>scale) {
				s = "."; r = d.getFont().getStringBounds(s,ctx);
				// If even "." does not fit, the cell is left empty.
				if (r.getWidth()>scale) s = null;
			}
			if (s!=null)
				d.drawString(s,(int)(scale*(pix_x1+ox+x)+(scale-r.getWidth())/2),(int)(scale*(pix_y1+oy+y)+(scale+r.getHeight())/2-2));
		}
	}
	
	private void drawYUVDetails(Graphics2D d) {
		// ox and oy are fields read by the per-component painter, so they must be reset before
		// each pass.
		oy = ox = 0.;
		component = 0;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		String s = "Luma";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,false)+" "+sao.getOffsetsString(true,0);
			else s+=", No operation";				
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
		
		// Cb is drawn to the right of luma with a gap of one sample; Cr goes below Cb. For a 16x16
		// CU, Cb starts at ox=17 and Cr at oy=8.5.
		ox += selectedCU.size+1; oy-=0.5;
		component = 1;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s = "Chroma Cb";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,true)+" "+sao.getOffsetsString(true,1);
			else s+=", No operation";
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
				
		oy += selectedCU.size_uv+1;
		component = 2;
		drawYUVDetailsOneComponent(d,selectedCU);
		d.setColor(GUITools.INFORMATIVE_COLOR);
		d.setFont(GUITools.VIDEO_INFO_PANEL_NORMAL_FONT);
		s = "Chroma Cr";
		if (mode==5) {
			SAOOffsets sao = pic.saoFilter.getSAOOffsets(selectedCU.lcu_x,selectedCU.lcu_y);
			if (sao!=null) s+=", "+sao.getName(true,true)+" "+sao.getOffsetsString(true,2);
			else s+=", No operation";				
		}
		d.drawString(s,(int)(scale*(selectedCU.pix_x1+ox)+2),(int)(scale*(selectedCU.pix_y1+oy)-4));
	}
	
	private void recurseResiduals(Graphics2D d,CU cu,TU tu) {
		int size;
		String s;
		FontRenderContext ctx;
		Rectangle2D r;
		
		if (cu==null) return;

		// A split CU is assumed to always have subCUs[0]. Only the other three quadrants are
		// null-checked.
		if (cu.isSplit) {
			recurseResiduals(d,cu.subCUs[0],cu.subCUs[0].tu);
			if (cu.subCUs[1]!=null) recurseResiduals(d,cu.subCUs[1],cu.subCUs[1].tu);
			if (cu.subCUs[2]!=null) recurseResiduals(d,cu.subCUs[2],cu.subCUs[2].tu);
			if (cu.subCUs[3]!=null) recurseResiduals(d,cu.subCUs[3],cu.subCUs[3].tu);
		} else {
			// The CU-level annotations (bypass cross, PCM, QP) are drawn only at the root TU, so
			// they appear once per CU.
			if (tu==null || tu.parent==null) {
				if (cu.cu_transquant_bypass_flag && (tu==null || tu.parent==null)) {
					d.setColor(GUITools.CU_TRANSQUANT_BYPASS_COLOR);
					d.setStroke(NORMAL);
					d.drawLine((int)(scale*cu.pix_x1),(int)(scale*cu.pix_y1),(int)(scale*(cu.pix_x1+cu.size)),(int)(scale*(cu.pix_y1+cu.size)));
					d.drawLine((int)(scale*cu.pix_x1),(int)(scale*(cu.pix_y1+cu.size)),(int)(scale*(cu.pix_x1+cu.size)),(int)(scale*cu.pix_y1));
				}
				if (cu.pcm_flag) {
					d.setColor(GUITools.INFORMATIVE_COLOR);
					s = "PCM";
					ctx = d.getFontRenderContext();
					r = d.getFont().getStringBounds(s,ctx);
					// The PCM label falls back to "P" and is drawn only if it fits inside the CU.
					if (r.getWidth()>scale*cu.size) {
						s= "P";
						r = d.getFont().getStringBounds(s,ctx);
					}
					if (r.getWidth()<scale*cu.size)
						d.drawString(s,(int)(scale*(cu.pix_x1+cu.size/2)-r.getWidth()/2),(int)(scale*(cu.pix_y1+cu.size*4/5)+r.getHeight()/2));
				}

				d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				ctx = d.getFontRenderContext();
				String sl = Util.f(cu.qp);
				s = "QP:"+sl; r = d.getFont().getStringBounds(s,ctx);
				// The "QP:" prefix is dropped when the label is wider than the CU. Grey-out means
				// no delta QP was coded.
				if (r.getWidth()>scale*cu.size) r = d.getFont().getStringBounds(s = sl,ctx);
				d.setColor(cu.dqp_was_coded?GUITools.TU_COLOR:GUITools.TU_DARKER_COLOR);
				if (r.getWidth()<=scale*cu.size) {
					d.drawString(s,(int)(scale*cu.pix_x1+2),(int)(scale*cu.pix_y1+r.getHeight()+2));
				}
			}
			if (tu==null)
				return;
			if (tu.isSplit) {
				recurseResiduals(d,cu,tu.subTUs[0]);
				recurseResiduals(d,cu,tu.subTUs[1]);
				recurseResiduals(d,cu,tu.subTUs[2]);
				recurseResiduals(d,cu,tu.subTUs[3]);
				int x1 = component>0 && tu.depth>0 && (tu.index_in_parent%2)==1?tu.pix_x1-(tu.size>>1):tu.pix_x1;
				int y1 = component>0 && tu.depth>0 && (tu.index_in_parent>1)?tu.pix_y1-(tu.size>>1):tu.pix_y1;
				// Chroma TUs of size 4 or less get no split cross.
				if (component==0 || tu.size_uv>4) {
					size = (component>0?tu.size_uv:tu.size);
					d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
					d.setColor(GUITools.TU_COLOR);
					// A dashed stroke marks splits that were implied rather than signalled.
					d.setStroke(tu.impliedSplit?DASHED:NORMAL);
					d.drawLine(
						(int)(scale*(x1+ox)),(int)(scale*(y1+(size>>1)+oy)),
						(int)(scale*(x1+size+ox)),(int)(scale*(y1+(size>>1)+oy)));
					d.drawLine(
						(int)(scale*(x1+(size>>1)+ox)),(int)(scale*(y1+oy)),
						(int)(scale*(x1+(size>>1)+ox)),(int)(scale*(y1+size+oy)));
				}
			}
	
			// The hatch covers the luma extent of the TU if any component used transform skip.
			if (tu.transformSkip!=null && (tu.transformSkip[0] || tu.transformSkip[1] || tu.transformSkip[2])) {
				d.setPaint(DASHED_TU_FILL);
				d.fillRect((int)(scale*tu.pix_x1),(int)(scale*tu.pix_y1),(int)(scale*(tu.size)),(int)(scale*(tu.size)));
			}
		}
	}
	
	private void drawResiduals(Graphics2D d) {
		ox = oy = 0.;
		component = 0;
		detailSubSet = "Residuals";
		d.setFont(GUITools.VIDEO_INFO_PANEL_SMALL_FONT);
		for(int lcu_x=0;lcu_x<pic.sps.picWidthInLCU;lcu_x++)
		for(int lcu_y=0;lcu_y<pic.sps.picHeightInLCU;lcu_y++) {
			if (pic.cugrid[lcu_x][lcu_y]==null) continue;
			// Skips LCUs lying wholly outside the visible panel after scroll offset and zoom.
			if (offsetX+pic.cugrid[lcu_x][lcu_y].pix_x2*scale<0) continue;
			if (offsetY+pic.cugrid[lcu_x][lcu_y].pix_y2*scale<0) continue;
			if (offsetX+pic.cugrid[lcu_x][lcu_y].pix_x1*scale>getWidth()) continue;
			if (offsetY+pic.cugrid[lcu_x][lcu_y].pix_y1*scale>getHeight()) continue;
			recurseResiduals(d,pic.cugrid[lcu_x][lcu_y],pic.cugrid[lcu_x][lcu_y].tu);
		}
	}
}
