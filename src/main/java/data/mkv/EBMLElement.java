/*
 * Represents one EBML element read from a Matroska stream. The constructor reads the element's
 * position, ID and size, and notes where its payload starts. Callers then set the name, type
 * character, master flag, parent and children, and may attach a block. For leaf elements, loadData
 * copies the payload bytes. valueToString, getNumericValue and getStringValue interpret those
 * bytes according to the type character, so they rely on loadData having run first.
 */
package data.mkv;

import data.BitStreamReader;
import data.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utils.AnalyzerSystem;

public class EBMLElement 
{
	private final long				position;
	private final int				id;
	private String					name = "";
	private char					type;
	private boolean 				master = false;
	private final long				length;
	private final long				dataPosition;
	private EBMLElement				parent = null;
	/**
	 * Created lazily by the first addChild, so a leaf keeps null here and getChildren returns null
	 * for it.
	 */
	private List<EBMLElement>		children = null;
	
	private MKVBlock	block = null;
	
	/**
	 * Payload bytes; null until loadData runs.
	 */
	private byte[]	data;

	public EBMLElement(BitStreamReader reader) throws ParseException, IOException
	{
		this.position = reader.getLongBytePosition();
		this.id = (int) reader.readVINT(true, false);
		this.length = reader.readVINT(false, false);
		// The gap between dataPosition and position is the header size that getRawLength adds
		// back.
		this.dataPosition = reader.getLongBytePosition();
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public void setParent(EBMLElement parent) 
	{
		this.parent = parent;
	}

	public void addChild(EBMLElement e)
	{
		if(children == null)
			children = new ArrayList<EBMLElement>();
		children.add(e);
	}

	public long getPosition() 
	{
		return position;
	}

	public void setType(char type) 
	{
		this.type = type;
	}

	public long getDataPosition() 
	{
		return dataPosition;
	}

	public EBMLElement getChild(int i)
	{
		return children == null ? null : children.get(i);
	}

	public int getNumChildren()
	{
		return children == null ? 0 : children.size();
	}

	public int getId() 
	{
		return id;
	}

	public long getLength() 
	{
		return length;
	}

	public EBMLElement getParent() 
	{
		return parent;
	}

	public boolean isMaster() 
	{
		return master;
	}

	public void setMaster(boolean master) 
	{
		this.master = master;
	}

	public List<EBMLElement> getChildren() 
	{
		return children;
	}

	public char getType() 
	{
		return type;
	}

	public String valueToString()
	{
		switch(type)
		{
		case '8':
		case 's':
			return getStringValue();
		case 'b':
			// Binary payloads of up to 8 bytes are shown as space-separated hex, for example bytes
			// 1A 45 become "1a 45"; longer ones only report their size.
			if(length <= 8)
			{
				StringBuffer str = new StringBuffer();
				for(int i = 0; i < length; i++)
				{
					str.append(String.format("%02x", data[i]));
					if(i < length - 1)
						str.append(" ");
				}
				return str.toString();
			}
			else
			{
				return "Binary, " + Util.f((int) length) + " bytes.";
			}
		case 'u':
		case 'i':
		case 'd':
			// In hex mode the width is two digits per byte, so a 3-byte value of 255 prints as
			// 0000ff.
			String format = AnalyzerSystem.hex ? "%0"+ (2*length) + "x" : "%d";
			return String.format(format, getNumericValue());
		case 'f':
			// ByteBuffer reads big-endian by default, and only 4- and 8-byte sizes are decoded.
			if(length == 8)
				return String.format("%f", ByteBuffer.wrap(data).getDouble());
			else if(length == 4)
				return String.format("%f", ByteBuffer.wrap(data).getFloat());
			else
				return "Wrong size for float";
		case 'm':
			return "";
		default:
			return "Unknown!";
		}
	}

	public String toString()
	{
		if(type == 'm')
			return name + " - " + Util.f((int)length) + " bytes.";
		else
			return name + ": " + valueToString();
	}

	public void loadData(BitStreamReader reader) throws IOException, ParseException
	{
		// Rejects negative sizes and any too large for a byte array before copying; the offset
		// given to ParseException is capped to fit an int.
		if(length < 0 || length > Integer.MAX_VALUE - 8)
			throw new ParseException("Invalid element length " + length + " for " + name, (int) Math.min(dataPosition, Integer.MAX_VALUE));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Copies one byte per read, which leaves the reader just past the payload.
		for(long i = 0; i < length; i++)
			buffer.write(reader.readBits(8));
		data = buffer.toByteArray();
	}

	public String getName() 
	{
		return name;	
	}

	public long getNumericValue()
	{
		// signed integers shorter than 8 bytes are sign-extended
		long r = (length > 0 && length < 8 && type == 'i' && data[0] < 0 ? 0xFFFFFFFFFFFFFFFFl : 0);
		// For example, 2-byte 'i' data FF 38 seeds r with all ones, giving ...FFFF and then
		// ...FF38 = -200. An 8-byte value needs no seed because all 64 bits are shifted in.
		for(int i = 0; i < data.length; i++)
		{
			r <<= 8;
			r |= ((int)data[i]) & 0xFF;
		}
		return r;
    }

	public String getStringValue()
	{
		try
		{
			if(type == '8')
				return new String(data, "UTF-8");
			else
				return new String(data, "US-ASCII");
		} 
		catch (UnsupportedEncodingException e) 
		{
			return "Error, unbsupported encoding!";
		}
	}

	public long getRawLength() 
	{
		// Total size including the header; for example, a 10-byte payload after a 2-byte ID and a
		// 1-byte size gives 13.
		return length + (dataPosition - position);
	}

	public MKVBlock getBlock() 
	{
		return block;
	}

	public void setBlock(MKVBlock mkvBlock) 
	{
		this.block = mkvBlock;
	}
}
