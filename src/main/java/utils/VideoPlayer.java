/*
 * Plays a sequence on a SwingWorker background thread. Starting at startIdx it decodes each
 * picture in decode or display order, publishes it, and paces the loop to at most 30 frames a
 * second. On the event thread, process shows only the newest published picture. setup must be
 * called before execute, and stop ends the loop after the current picture.
 */
package utils;

import data.Picture;
import data.SyntaxElementList;
import data.VideoSequence;

import gui.VideoInfoPanel;

import java.util.List;

import javax.swing.SwingWorker;

public abstract class VideoPlayer<T extends Picture> extends SwingWorker<Void, T> {
	private static final int MAX_FPS = 30;

	/**
	 * Volatile so that a stop call from another thread is seen by the loop in doInBackground.
	 */
	private volatile boolean playing = false;
	private boolean displayOrder = false;
	private int startIdx;
	private int idx = -1;
	
	private VideoInfoPanel<T, ?> infoPanel;
	private VideoSequence<T> seq;
	
	public VideoPlayer(VideoInfoPanel<T, ?> infoPanel) {
		this.infoPanel = infoPanel;
	}
	
	public void setup(VideoSequence<T> seq, boolean displayOrder, int startIdx) {
		this.startIdx = startIdx;
		this.displayOrder = displayOrder;
		this.seq = seq;
	}
	
	public void stop() {
		playing = false;
	}

	@Override
	protected Void doInBackground() throws Exception {
		idx = startIdx;
		playing = true;
		
		List<T> pics = seq.getPics(displayOrder);
		
		// Syntax-element storage is switched off during playback and switched back on in finally,
		// even if decoding throws.
		SyntaxElementList.setStoreSyntax(false);
		try {
		while (playing && idx < pics.size()) {
			long start = System.currentTimeMillis();
			seq.setCurrentPicture(seq.getPics(displayOrder).get(idx).getDecodeIndex(), true);
			seq.decodeCurrentPic(null, false, true);
			publish(seq.getCurrentPicture());
			long duration = System.currentTimeMillis() - start;
			// The integer frame budget is 1000/30 = 33 ms, so a 20 ms decode is followed by a 13
			// ms sleep and a slower decode by none.
			if (duration < 1000 / MAX_FPS) {
				try {
					Thread.sleep((1000 / MAX_FPS) - duration);
				} catch (InterruptedException e) {
				}
			}
			idx++;
		}
		} finally {
			playing = false;
			SyntaxElementList.setStoreSyntax(true);
		}
		
		return null;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	@Override
	protected void process(List<T> chunks) {
		// Several publish calls may be merged into one chunk, and the earlier pictures in it are
		// skipped.
		T p = chunks.get(chunks.size()-1); // the last pic is the newest.
		seq.playbackCleanup(p);
		infoPanel.setPicture(p, 0, true);
	}
	
	@Override
	protected abstract void done();

	public int getIdx() {
		return idx;
	}

}
