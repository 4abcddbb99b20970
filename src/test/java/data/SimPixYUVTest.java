/*
 * Checks that a started SimPixYUV takes UDP packets on loopback port 50099 and writes each block's
 * samples row by row into the addressed plane at the block's position, drops samples outside the
 * picture, and starts from a cleared image when the frame number changes.
 */
package data;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimPixYUVTest {

	/**
	 * The header is eight bytes: frame, x and y as little-endian 16-bit values, the plane, then (h
	 * - 1) << 4 | (w - 1), so w and h run from 1 to 16; sample k is sample + k, kept modulo 256.
	 */
	private static byte[] packet(int frame, int x, int y, int plane, int w, int h, int sample) {
		byte[] p = new byte[8 + w * h];
		p[0] = (byte) frame; p[1] = (byte) (frame >> 8);
		p[2] = (byte) x; p[3] = (byte) (x >> 8);
		p[4] = (byte) y; p[5] = (byte) (y >> 8);
		p[6] = (byte) plane;
		p[7] = (byte) (((h - 1) << 4) | (w - 1));
		for (int i = 8; i < p.length; i++)
			p[i] = (byte) (sample + i - 8);
		return p;
	}

	@Test
	public void receivedBlocksArePlacedByPlaneAndFrame() throws Exception {
		SimPixYUV simpix = new SimPixYUV();
		Semaphore received = new Semaphore(0);
		simpix.setSize(32, 16);
		simpix.setHandler(received::release);
		simpix.start();
		try (DatagramSocket out = new DatagramSocket()) {
			InetAddress host = InetAddress.getLoopbackAddress();
			// a 4x2 luma block, a 2x2 Cr block, and a 16x16 block reaching past the 32x16 picture
			for (byte[] p : new byte[][] { packet(7, 3, 1, 0, 4, 2, 200), packet(7, 5, 6, 2, 2, 2, 10), packet(7, 24, 8, 1, 16, 16, 0) }) {
				out.send(new DatagramPacket(p, p.length, host, 50099));
				// Waits up to five seconds for the handler to signal that the packet was taken
				// before the next one is sent.
				received.tryAcquire(1, 5, TimeUnit.SECONDS);
			}
			short[][][] yuv = simpix.getYUV();
			assertEquals(200, yuv[0][1][3]);
			// Row 1, column 3 of the first block is sample index 1 * 4 + 3 = 7, so 200 + 7; sample
			// bytes above 127 are expected back unsigned.
			assertEquals(207, yuv[0][2][6]);
			assertEquals(0, yuv[0][1][2]);
			assertEquals(13, yuv[2][7][6]);
			assertEquals(0, yuv[1][6][5]);
			assertEquals(7 * 16 + 7, yuv[1][15][31]); // the rest of the block is outside and dropped

			byte[] p = packet(8, 0, 0, 0, 1, 1, 50);
			out.send(new DatagramPacket(p, p.length, host, 50099));
			received.tryAcquire(1, 5, TimeUnit.SECONDS);
			yuv = simpix.getYUV();
			assertEquals(50, yuv[0][0][0]);
			assertEquals(0, yuv[0][1][3]); // a new frame number starts from an empty image
		} finally {
			simpix.stop();
		}
	}
}
