package data.hevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The headless decode as utils.Launcher runs it (-regress -dump -display_order, -regress -stats
 * [-fast]).
 */
public class HEVCDecodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File resource(String name) throws Exception {
		return new File(HEVCDecodeTest.class.getResource("/" + name).toURI());
	}

	@Test
	public void displayOrderDumpMatchesReference() throws Exception {
		File yuv = tmp.newFile("output.yuv");
		// batchDecode ends the process on a digest mismatch, so getting past it means every
		// picture matched its MD5 SEI.
		new HEVCSequence(resource("clip.265")).batchDecode(yuv, null, true, false, r -> { });
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(yuv.toPath()));
		assertEquals("5f40805db3949a921ad731b78fb91693", String.format("%032x", new BigInteger(1, md5)));
	}

	@Test
	public void statsHaveOneRowPerPictureWithTUColumns() throws Exception {
		// clip2.265 is parsed only (-fast): it has transform skip, lossless CUs and scaling lists
		for (String[] run : new String[][] { { "clip.265", "" }, { "clip.265", "fast" }, { "clip2.265", "fast" } }) {
			File csv = tmp.newFile(run[0] + run[1] + ".csv");
			new HEVCSequence(resource(run[0])).batchDecode(null, csv, false, !run[1].isEmpty(), r -> { });
			List<String> lines = Files.readAllLines(csv.toPath());
			assertEquals(run[0] + run[1], 9, lines.size());
			String[] header = lines.get(0).split(",");
			assertEquals("Pic#", header[0]);
			double skipped = 0;
			for (String line : lines.subList(1, lines.size())) {
				String[] row = line.split(",");
				double tuSizes = 0;
				for (int i = 0; i < header.length; i++) {
					if (header[i].startsWith("TU sizes: "))
						tuSizes += Double.parseDouble(row[i]);
					if (header[i].equals("Y transform skip: Skipped"))
						skipped += Double.parseDouble(row[i]);
				}
				assertEquals(line, 100, tuSizes, 0.01);
			}
			assertTrue(run[0], skipped > 0 == run[0].equals("clip2.265"));
		}
	}
}
