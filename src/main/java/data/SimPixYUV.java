/*
 * Background SwingWorker that receives UDP packets on port 50099 and writes each packet's block of
 * 8-bit samples into a YUV frame buffer. setSize must run before start, because it allocates the
 * planes and sets the width and height used by the bounds checks. Each packet holds an eight-byte
 * header (little-endian frame number, x and y, plane index, and block height and width minus one
 * packed into one byte), followed by the samples row by row. A new frame number replaces the
 * buffer with a cleared one, and every packet publishes, so process runs the handler on the event
 * thread.
 */
package data;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.swing.SwingWorker;

public class SimPixYUV extends SwingWorker<Void, Boolean>{
	private int width;
	private int height;
	private int frame = -1;
	private short[][][] yuv;
	private DatagramPacket packet = null;
	private DatagramSocket socket;
	private boolean active = false;
	private Runnable handler;

	public SimPixYUV() throws SocketException {
		// 264 bytes is the 8-byte header plus the largest block, 16 by 16 samples, since each size
		// field has 4 bits.
		packet = new DatagramPacket(new byte[264], 264);
		socket = new DatagramSocket(50099);
		// The 200 ms timeout lets the loop recheck active while no packets arrive.
		socket.setSoTimeout(200);
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		yuv = new short[3][height][width];
	}

	public void setHandler(Runnable runnable) {
		this.handler = runnable;
	}
	@Override
	protected Void doInBackground() throws Exception {
		while(active) {
			try {
				socket.receive(packet);
				byte[] data = packet.getData();
				int frame = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
				if(frame!=this.frame) {
					this.frame = frame;
					yuv = new short[3][height][width];
				}
				int x = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
				int y = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
				int plane = data[6];
				int blkH = ((data[7] >> 4) & 0xF) + 1;
				int blkW = (data[7] & 0xF) + 1;
				for(int dy = 0; dy < blkH; dy++)
					for(int dx = 0; dx < blkW; dx++) {
						if(plane>=0&&plane<yuv.length&&x+dx<width&&y+dy<height) {
							yuv[plane][y+dy][x+dx] = (short) (data[8+dy*blkW+dx] & 0xFF);
						}
					}
				publish(false);
			} catch(SocketTimeoutException e) {
				//Do nothing
			}
		}
		return null;
	}
	
	protected void process(List<Boolean> chunks) {
		if(handler!=null)
			handler.run();
	}

	public void setPort(String text) throws IOException {
		int portNum = Integer.parseInt(text);
		if(portNum<0||portNum>65535)
			throw new NumberFormatException();
	}

	public void start() {
		active = true;
		execute();
	}

	public short[][][] getYUV() {
		return yuv;
	}

	public void stop() {
		active = false;
		socket.close();
	}

	public int getFrame() {
		return frame;
	}
}
