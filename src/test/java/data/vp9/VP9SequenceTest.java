package data.vp9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.ParsingIntermediateResult;
import data.ProgressHandler;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Headless decoding as Launcher -regress runs it: -dump writes output.yuv, -stats stats.csv.
 */
public class VP9SequenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final ProgressHandler QUIET = new ProgressHandler() {
		@Override
		public void handle(ParsingIntermediateResult result) {
		}
	};

	private File sample(String name) throws Exception {
		return new File(getClass().getResource("/" + name).toURI());
	}

	private byte[] decode(String name, boolean displayOrder) throws Exception {
		File yuv = tmp.newFile();
		new VP9Sequence(sample(name)).batchDecode(yuv, null, displayOrder, false, QUIET);
		return Files.readAllBytes(yuv.toPath());
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** The samples decode to the reference decoder's output; display order leaves out the hidden alt-ref. */
	@Test
	public void decodesSamplesBitExact() throws Exception {
		byte[] shown = decode("clip.ivf", true);
		assertEquals("e9648bdb5e120d546b76824a0d2efa2a", md5(shown));
		assertEquals("e9648bdb5e120d546b76824a0d2efa2a", md5(decode("clip.webm", true)));
		// clip.webm remuxed by Debian's ffmpeg with -color_primaries bt709 (and trc, space, range):
		// its Video element holds a Colour element that the Matroska table does not list
		assertEquals("e9648bdb5e120d546b76824a0d2efa2a", md5(decode("colour.webm", true)));
		// lossless, error resilient, frame parallel, two tile columns
		assertEquals("a646e9b72637220d9148feda032b0e58", md5(decode("clip2.ivf", true)));
		// neither frame parallel nor error resilient: the probabilities adapt after every frame
		assertEquals("879c95fc0385b56003550a0a634d082f", md5(decode("adapt.ivf", true)));

		// In decode order the hidden alt-ref frame (picture 1) is written too.
		byte[] all = decode("clip.ivf", false);
		final int frame = 128 * 96 * 3 / 2;
		assertEquals(9 * frame, all.length);
		byte[] withoutHidden = new byte[8 * frame];
		System.arraycopy(all, 0, withoutHidden, 0, frame);
		System.arraycopy(all, 2 * frame, withoutHidden, frame, 7 * frame);
		assertArrayEquals(shown, withoutHidden);
	}

	@Test
	public void writesOneStatsRowPerFrame() throws Exception {
		File csv = tmp.newFile();
		new VP9Sequence(sample("clip.ivf")).batchDecode(null, csv, false, false, QUIET);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(10, lines.size());
		assertTrue(lines.get(0).startsWith("Pic#,Type,bits,bytes,bools,"));
		final int columns = lines.get(0).split(",").length;
		for (int i = 1; i < lines.size(); i++) {
			String[] row = lines.get(i).split(",");
			assertEquals(columns, row.length);
			assertEquals(Arrays.asList(String.valueOf(i - 1), i == 1 ? "Keyframe" : "Inter"), Arrays.asList(row[0], row[1]));
			assertTrue(Integer.parseInt(row[2]) > 0);
		}
	}
}
