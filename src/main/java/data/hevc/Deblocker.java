/*
 * Filters a decoded picture along its 8-sample grid, first every vertical edge and then every
 * horizontal one. For each grid point it looks up the CU on each side with pic.findCU and creates
 * edges only where the slice allows deblocking and a CU, TU or PU boundary separates the two
 * sides. Each edge is filtered as soon as it is created and kept in a map keyed by position,
 * component and direction, which getEdge reads afterwards.
 */
package data.hevc;

import java.util.HashMap;

public class Deblocker {
 
	public static final int DBLK_VER=0;
	public static final int DBLK_HOR=1;
	/**
	 * Keyed by DeblockEdge hash values, so a later edge with the same position, component and
	 * direction replaces an earlier one.
	 */
	public HashMap<Integer, DeblockEdge> edges = null;
	private HEVCPicture pic;
	

	public Deblocker(HEVCPicture pic) {
		this.pic = pic;
		edges = new HashMap<>();
	}

	
	public void deblockPic(boolean VdeblockStored) {
		int FrameWidth     = this.pic.sps.pic_width_in_luma_samples; 
		int FrameHeight    = this.pic.sps.pic_height_in_luma_samples;
		int bdLuma = pic.sps.getBitDepth(0);
		int bdChroma = pic.sps.getBitDepth(1);
			
		// Loop over the 8x8 grid edges
		// Vertical first. Skip picture edges
		for( int col = 8; col <= FrameWidth - 8; col +=8 ) {
			for( int line = 0; line < FrameHeight; line +=8 ) { 
				
				TU tu = null;
				int px = 0;
				CU tmpCUB = pic.findCU( col, line, false, true);
				
				if(tmpCUB != null) {
					boolean gotPU = ( tmpCUB.predmode == CU.PRED_INTER ) && ( tmpCUB.partmode != 0 );// has PU?
					
					CU tmpCUA = pic.findCU(col-1, line, false, true);
					
					// With no CU on the left side there is no edge to filter at this point.
					if(tmpCUA == null) continue;
					
					// Create new edges where deblocking is enabled and a CU, TU or PU boundary lies
					if ( !tmpCUB.slice.slice_disable_deblocking_filter_flag && ((tmpCUB != tmpCUA) || (tmpCUB.findTU( col, line ) != tmpCUA.findTU( col-1, line )) || ( gotPU && ( tmpCUB.findPU( col, line, false) != tmpCUA.findPU(col-1, line, false ) ))) ) {
						// Each 8-sample grid segment becomes two luma edges, one starting at this
						// line and one four samples lower.
						DeblockEdge tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col, line, true, 0, bdLuma);
						edges.put(tmpEdge.getHashValue(),tmpEdge);					
						tmpEdge.deblock(this.pic, VdeblockStored);
						DeblockEdge tmpEdge2= new DeblockEdge(tmpCUB,tmpCUA, col, line+4, true, 0, bdLuma);
						edges.put(tmpEdge2.getHashValue(),tmpEdge2);					
						tmpEdge2.deblock(this.pic, VdeblockStored);
							 
						// When intra chroma
						if( (col % 16 == 0) && ((tmpCUB.predmode == CU.PRED_INTRA) || (tmpCUA.predmode == CU.PRED_INTRA)) ) {
							// Components 1 and 2 each get their own edge at the halved
							// coordinates.
							tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col>>1, line>>1, true, 1, bdChroma);
							edges.put(tmpEdge.getHashValue(),tmpEdge);					
							tmpEdge.deblock(this.pic, VdeblockStored);
							tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col>>1, line>>1, true, 2, bdChroma);
							edges.put(tmpEdge.getHashValue(),tmpEdge);					
							tmpEdge.deblock(this.pic, VdeblockStored);
						}
					}
				}
			}
		}
		// Then horizontal				
		for( int line = 8; line <= FrameHeight- 8; line +=8 ) { 
			for( int col = 0; col < FrameWidth; col +=8 ) { 
				
				TU tu = null;
				int py = 0;
				CU tmpCUB = pic.findCU( col, line, false, true);
				if(tmpCUB != null) {
					boolean gotPU = ( tmpCUB.predmode == CU.PRED_INTER ) && ( tmpCUB.partmode != 0 );		
					CU tmpCUA = pic.findCU(col, line-1, false, true);
					if(tmpCUA == null) continue;
					
					// Create new edges where deblocking is enabled and a CU, TU or PU boundary lies
					if ( (!tmpCUB.slice.slice_disable_deblocking_filter_flag) && ((tmpCUB != tmpCUA) || (tmpCUB.findTU( col, line ) != tmpCUA.findTU( col, line-1 )) || ( gotPU && ( tmpCUB.findPU(col, line, false) != tmpCUA.findPU( col, line-1, false ) ))) ) {
						DeblockEdge tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col, line, false, 0, bdLuma);
						edges.put(tmpEdge.getHashValue(),tmpEdge);					
						tmpEdge.deblock(this.pic, VdeblockStored);
						DeblockEdge tmpEdge2= new DeblockEdge(tmpCUB,tmpCUA, col+4, line, false, 0, bdLuma);
						edges.put(tmpEdge2.getHashValue(),tmpEdge2);					
						tmpEdge2.deblock(this.pic, VdeblockStored);
															
						// When intra chroma
						if( (line % 16 == 0) && ((tmpCUB.predmode == CU.PRED_INTRA) || (tmpCUA.predmode == CU.PRED_INTRA)) ) {
							tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col>>1, line>>1, false, 1, bdChroma);
							edges.put(tmpEdge.getHashValue(),tmpEdge);					
							tmpEdge.deblock(this.pic, VdeblockStored);
							tmpEdge = new DeblockEdge(tmpCUB,tmpCUA, col>>1, line>>1, false, 2, bdChroma);
							edges.put(tmpEdge.getHashValue(),tmpEdge);					
							tmpEdge.deblock(this.pic, VdeblockStored);
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when no edge was stored for that position, component and direction.
	 */
	public DeblockEdge getEdge(int px, int py, int component, boolean isVert) { 
		return edges.get(DeblockEdge.getHashValue(px, py,component,isVert));
	}
}
