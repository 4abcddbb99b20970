package data.mkv;

import static org.junit.Assert.assertEquals;

import data.BitStreamReader;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/**
 * The frames MKVBlock splits from a block by its lacing mode, as absolute positions and lengths.
 */
public class MKVBlockTest {
	/** A block of track 1 at byte 0: track, timecode, flags, the lacing header, then zero data. */
	private static String frames(int flags, int length, int... lacing) throws Exception {
		byte[] data = new byte[length];
		data[0] = (byte) 0x81;
		data[3] = (byte) flags;
		for (int i = 0; i < lacing.length; i++)
			data[4 + i] = (byte) lacing[i];
		MKVBlock block = new MKVBlock(length, true);
		BitStreamReader reader = new BitStreamReader(new ByteArrayInputStream(data), false, 0);
		block.loadHeaderAndSkipData(reader);
		assertEquals(length, reader.getBytePosition());
		List<MKVFrame> list = block.getFrames();
		String ret = "";
		for (MKVFrame f : list)
			ret += f.getPosition() + "+" + f.getLength() + " ";
		return ret.trim();
	}

	@Test
	public void splitsFramesByLacing() throws Exception {
		assertEquals("4+5", frames(0x80, 9));
		// Xiph: 3 frames, sizes 255 + 45 and 10, the last one the rest
		assertEquals("8+300 308+10 318+7", frames(0x02, 325, 2, 0xff, 45, 10));
		// fixed: 2 frames of equal size
		assertEquals("5+6 11+6", frames(0x04, 17, 1));
		// EBML: 3 frames, first size 300 as a 2-byte VINT, then a signed delta of -10
		assertEquals("8+300 308+290 598+5", frames(0x06, 603, 2, 0x41, 0x2c, 0xb5));
	}
}
