/*
 * Base for a parsed bitstream file that keeps its pictures of type T in two lists, one in decode
 * order and one in display order, plus the current picture. Subclasses implement parsing, decoding
 * of the current picture, picture selection, playback cleanup, picture-stream extraction and batch
 * decoding. getPics returns the live list for the requested order, and getFile and
 * getBitstreamFile both return the constructor's file. truncatedForEval is only read here;
 * subclasses set it.
 */
package data;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class VideoSequence<T extends Picture> {
	
	protected File f;
	protected ArrayList<T> decodePictures = new ArrayList<T>();
	protected ArrayList<T> displayPictures = new ArrayList<T>();
	
	protected T currentPic = null;
	
	protected boolean truncatedForEval = false;

	public VideoSequence(File f) {
		this.f = f;
	}
	
	public File getFile(){
		return f;
	}

	public abstract void decodeCurrentPic(ProgressHandler progressHandler, boolean firstPicAfterSeek,
			boolean multiCoreAvailable) throws IOException, ParseException;

	public List<T> getPics(boolean displayOrder) {
		return displayOrder?displayPictures:decodePictures;
	}
	
	public abstract void playbackCleanup(T curPic);

	public abstract void parse(ProgressHandler progressHandler) throws IOException, ParseException,  EvaluationLimitsExceededException;

	public T getCurrentPicture() {
		return currentPic;
	}

	public abstract void setCurrentPicture(int picNo, boolean decoded);

	public File getBitstreamFile() {
		return f;
	}

	public boolean isTruncatedForEval() {
		return truncatedForEval;
	}

	public abstract long extractPicStream(File target, ProgressHandler progressHandler) throws IOException;

	public abstract void batchDecode(File inputFile, File outdir, boolean info, boolean silent, ProgressHandler ph) throws IOException, ParseException;
}
