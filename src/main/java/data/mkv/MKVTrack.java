/*
 * Mutable per-track record: ID, codec name, video flag, and collected blocks.
 */
package data.mkv;

import java.util.ArrayList;
import java.util.List;

public class MKVTrack 
{
	public int id = -1;
	public String codec = "Unknown";
	public List<MKVBlock> blocks = new ArrayList<MKVBlock>();
	public boolean isVideo = true;
}
