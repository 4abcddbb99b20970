/*
 * Parses the header of a Matroska Block or SimpleBlock and splits its payload into frames without
 * reading the frame data. loadHeaderAndSkipData must be called before the getters return lists. It
 * records readable header fields, computes each frame's byte position and size from the lacing
 * mode, and then skips the rest, so the reader ends at the block's end. The constructor's length
 * covers the whole block payload, header included.
 */
package data.mkv;

import data.BitStreamReader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MKVBlock 
{
	public static final int LACING_NONE = 0;
	public static final int LACING_XIPH = 1;
	public static final int LACING_FIXED = 2;
	public static final int LACING_EBML = 3;
	
	private final long length;
	private List<MKVFrame> frames;
	private List<String> fields;
	private int trackNum;
	private final boolean isSimple;
	private int lacing;
	
	public MKVBlock(long length, boolean isSimple)
	{
		this.length = length;
		this.isSimple = isSimple;
	}

	public void loadHeaderAndSkipData(BitStreamReader reader) throws ParseException, IOException 
	{
		frames = new ArrayList<MKVFrame>();
		fields = new ArrayList<String>();
		long oldPos = reader.getLongBytePosition();
		trackNum = (int) reader.readVINT(false, false);
		fields.add("Track " + trackNum);
		int timecode = reader.readBits(16);
		// Timecode is a signed 16-bit value, so 0xFFFE sign-extends to -2.
		if((timecode & 0x00008000) != 0)
			timecode |= 0xffff0000;
		fields.add("Timecode: " + timecode);
		int flags = reader.readBits(8);
		int invisible = ((flags & 0x08) != 0 ? 1 : 0);
		fields.add("Invisible: " + (invisible != 0 ? "1" : "0"));
		// Lacing mode sits in flag bits 1-2; for example, flags 0x86 give (0x86>>1)&3 = 3, EBML
		// lacing.
		lacing = (flags >> 1) & 0x03;
		// Keyframe and discardable bits are reported only for SimpleBlock.
		if(isSimple)
		{
			int keyframe = ((flags & 0x80) != 0 ? 1 : 0);
			int discardable = ((flags & 0x01) != 0 ? 1 : 0);
			fields.add("Keyframe: " + (keyframe != 0 ? "1" : "0"));
			fields.add("Discardable: " + (discardable != 0 ? "1" : "0"));
		}
		
		if(lacing == LACING_NONE)
		{
			fields.add("No lacing");
			frames.add(new MKVFrame(reader.getLongBytePosition(),
									length - (reader.getLongBytePosition() - oldPos)));
		}
		else if(lacing == LACING_FIXED)
		{
			int numFrames = reader.readBits(8) + 1;
			fields.add("Fixed lacing: " + numFrames + " frames");
			// Remaining bytes are split evenly; for example, 1000 bytes over 4 frames gives 250
			// each.
			int size = (int) ((length - (reader.getLongBytePosition() - oldPos)) / numFrames);
			for(int i = 0; i < numFrames; i++)
				frames.add(new MKVFrame(reader.getLongBytePosition()+i*size, size));
		}
		else if(lacing == LACING_XIPH)
		{
			// The stored count is frames minus one. Only the first numFrames sizes are coded, and
			// the last frame takes what remains.
			int numFrames = reader.readBits(8);
			int sizes[] = new int[numFrames + 1]; 
			fields.add("Xiph lacing: " + (numFrames+1) + " frames");
			int totalSize = 0; 
			for(int i = 0; i < numFrames; i++)
			{
				int size = 0;
				int partialSize;
				// Each Xiph size is a run of bytes summed until one is below 255; for example, FF
				// FF 10 gives 526.
				do
				{
					partialSize = reader.readBits(8);
					size += partialSize;
				} while(partialSize == 0xff);
				sizes[i] = size;
				totalSize += size;
			}
			long dataPos = reader.getLongBytePosition();
			// Last frame size equals the bytes after the lace headers minus the coded sizes.
			sizes[numFrames] = (int)(length - (dataPos - oldPos)) - totalSize;
			for(int i = 0; i < numFrames + 1; i++)
			{
				frames.add(new MKVFrame(dataPos, sizes[i]));
				dataPos += sizes[i];
			}
		}
		else if(lacing == LACING_EBML)
		{
			int numFrames = reader.readBits(8);
			fields.add("EBML lacing: " + (numFrames+1) + " frames");
			int sizes[] = new int[numFrames + 1];
			sizes[0] = (int) reader.readVINT(false, false);
			int totalSize = sizes[0]; 
			for(int i = 1; i < numFrames; i++)
			{
				// After the first, each lace size is read as a difference from the previous size;
				// for example, 100 followed by -20 gives 80.
				sizes[i] = sizes[i-1] + (int) reader.readVINT(false, true);
				totalSize += sizes[i];
			}
			long dataPos = reader.getLongBytePosition();
			sizes[numFrames] = (int)(length - (dataPos - oldPos)) - totalSize;
			for(int i = 0; i < numFrames + 1; i++)
			{
				frames.add(new MKVFrame(dataPos, sizes[i]));
				dataPos += sizes[i];
			}
		}
		// Skips the frame data so the reader ends at the block end; the frames only record offsets
		// and sizes.
		int remaining = (int)(length - (reader.getLongBytePosition() - oldPos));
		for(int i = 0; i < remaining; i++)
			reader.readBits(8);
	}

	public List<MKVFrame> getFrames()
	{
		return frames;
	}

	public List<String> getFields() 
	{
		return fields;
	}

	public int getTrackNum()
	{
		return trackNum;
	}
}
