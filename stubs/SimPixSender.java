/*
 * Stand-in for the SimPix sender, an outside program that can't be had here. It reads one frame of a
 * planar 4:2:0 8-bit YUV file and sends it block by block over UDP in the layout SimPixYUV receives:
 * bytes 0-1 frame number, 2-3 x, 4-5 y (little-endian, in the plane's own sample units), 6 plane
 * (0 = Y, 1 = Cb, 2 = Cr), 7 ((blkH-1) << 4) | (blkW-1), then blkW*blkH samples, row by row.
 *
 *   java stubs/SimPixSender.java file.yuv width height [frame index] [frame number] [port]
 *
 * Defaults: frame index 0, frame number = frame index, port 50099, host 127.0.0.1.
 */
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SimPixSender {
	public static void main(String[] args) throws Exception {
		int width = Integer.parseInt(args[1]);
		int height = Integer.parseInt(args[2]);
		int index = args.length > 3 ? Integer.parseInt(args[3]) : 0;
		int number = args.length > 4 ? Integer.parseInt(args[4]) : index;
		int port = args.length > 5 ? Integer.parseInt(args[5]) : 50099;
		int cw = (width + 1) / 2, ch = (height + 1) / 2;
		byte[] frame = new byte[width * height + 2 * cw * ch];
		try (RandomAccessFile in = new RandomAccessFile(args[0], "r")) {
			in.seek((long) index * frame.length);
			in.readFully(frame);
		}
		InetAddress host = InetAddress.getLoopbackAddress();
		int packets = 0;
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int plane = 0; plane < 3; plane++) {
				int w = plane == 0 ? width : cw, h = plane == 0 ? height : ch;
				int base = plane == 0 ? 0 : width * height + (plane - 1) * cw * ch;
				for (int y = 0; y < h; y += 16)
					for (int x = 0; x < w; x += 16) {
						int bw = Math.min(16, w - x), bh = Math.min(16, h - y);
						byte[] p = new byte[8 + bw * bh];
						p[0] = (byte) number; p[1] = (byte) (number >> 8);
						p[2] = (byte) x; p[3] = (byte) (x >> 8);
						p[4] = (byte) y; p[5] = (byte) (y >> 8);
						p[6] = (byte) plane;
						p[7] = (byte) (((bh - 1) << 4) | (bw - 1));
						for (int dy = 0; dy < bh; dy++)
							System.arraycopy(frame, base + (y + dy) * w + x, p, 8 + dy * bw, bw);
						socket.send(new DatagramPacket(p, p.length, host, port));
						packets++;
						Thread.sleep(1); // the receiver handles one packet at a time
					}
			}
		}
		System.out.println("Sent frame " + index + " as frame number " + number + " in " + packets + " packets to port " + port);
	}
}
