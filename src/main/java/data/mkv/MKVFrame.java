package data.mkv;

import data.Util;

/**
 * One frame of a Matroska block: where its payload starts in the file and how long it is.
 */
public class MKVFrame 
{
	private final long position;
	private final long length;
	
	public MKVFrame(long position, long length)
	{
		this.position = position;
		this.length = length;
	}

	public long getPosition()
	{
		return position;
	}

	public long getLength()
	{
		return length;
	}

	public String toString()
	{
		return "Frame - " + Util.f((int)length) + " bytes.";
	}
}
