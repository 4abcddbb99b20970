/*
 * Loads a VP9 stream from a Matroska or IVF container and splits every container frame, including
 * superframes, into pictures that record which earlier pictures they reference. parse reads the
 * container and feeds each frame to addNewPicAndUpdateRefs, which carries running arrays of 8
 * reference slots and 4 context slots from picture to picture. decodeCurrentPic first decodes the
 * chain of earlier pictures the current one needs. setCurrentPicture and playbackCleanup then free
 * data of pictures no longer referenced, deferring this during playback. extractPicStream and
 * batchDecode rely on the lists that parse fills, so parse has to run first.
 */
package data.vp9;

import data.BitStreamReader;
import data.CropInfo;
import data.EvaluationLimitsExceededException;
import data.ParsingIntermediateResult;
import data.PicSize;
import data.ProgressHandler;
import data.Stat;
import data.SyntaxElementList;
import data.VideoSequence;
import data.mkv.MKVBlock;
import data.mkv.MKVFile;
import data.mkv.MKVFrame;
import data.mkv.MKVTrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class VP9Sequence extends VideoSequence<VP9Picture> {

	/**
	 * Set by parse from the first four bytes; it decides whether extractPicStream uses mkv and
	 * mkvTrack or ivfHeader and ivfFrames.
	 */
	private boolean isMkv = false;

	private MKVFile mkv = null;

	private MKVTrack mkvTrack = null;
	/**
	 * True when more than one video track has vp9 in its codec name; the last such track is the
	 * one that gets parsed.
	 */
	private boolean hasMultipleTracks = false;

	private IVFFileHeader ivfHeader = null;
	private List<IVFFrameHeader> ivfFrames = null;

	/**
	 * Filled by setCurrentPicture during playback; playbackCleanup later clears these partially
	 * with clear(false).
	 */
	private LinkedList<VP9Picture> pendingPartialClearList = new LinkedList<>();
	/**
	 * Referenced pictures queued for a full clear(true) in playbackCleanup.
	 */
	private LinkedList<VP9Picture> pendingFullClearList = new LinkedList<>();

	/**
	 * One entry per picture in decode order; the crop on the right and bottom is decode size minus
	 * picture size.
	 */
	private ArrayList<PicSize> frameSizes = new ArrayList<>();

	public VP9Sequence(File f) {
		super(f);
	}

	@Override
	public void decodeCurrentPic(ProgressHandler intermediateResultHandler, boolean emptyScreen, boolean slow)
			throws IOException, ParseException {

		// decode any reference pictures that are not decoded yet:
		if (!currentPic.isReadyToDecode()) {
			// look for most distant pic that is needed, decode from there:

			int mostDistantPicIndex = currentPic.getMostDistantRequiredPicIndex();

			// If the most distant required picture cannot be decoded yet, follow its own
			// requirement further back until a decodable starting point is found.
			while (!decodePictures.get(mostDistantPicIndex).isReadyToDecode()) {
				mostDistantPicIndex = decodePictures.get(mostDistantPicIndex).getMostDistantRequiredPicIndex();
			}

			// Decodes, in order, every picture from that start up to but excluding the current one
			// that is not decoded yet.
			for (int i = mostDistantPicIndex; i < currentPic.getDecodeIndex(); i++) {
				VP9Picture pic = decodePictures.get(i);
				if (!pic.isDecoded()) {
					if (intermediateResultHandler != null) {
						// Progress is the share of that range done, e.g. start 10, current 20, i
						// 15 gives 5 * MAX_PROGRESS / 10, half way.
						intermediateResultHandler.handle(new ParsingIntermediateResult(
								"Decoding required picture " + i + "...",
								(i - mostDistantPicIndex) * ParsingIntermediateResult.MAX_PROGRESS
										/ (currentPic.getDecodeIndex() - mostDistantPicIndex)));
					}
					pic.decode(null, false);
					pic.clear(false);

					// clear all references that no longer used in future
					if (pic.header.isInter) {
						// Slots this picture does not refresh keep their pictures for later
						// frames; any other referenced picture is overwritten here and can be
						// fully cleared. Comparing decode indexes handles one picture sitting in
						// several slots.
						HashSet<Integer> keepPics = new HashSet<>();
						for (int j = 0; j < 8; j++) {
							if (!pic.header.refresh_frame_flags[j]) {
								keepPics.add(pic.refs[j].getDecodeIndex());
							}
						}
						for (int j = 0; j < 8; j++) {
							if (!keepPics.contains(pic.refs[j].getDecodeIndex())) {
								pic.refs[j].clear(true);
							}
						}
						if (pic.lastPic != null && !keepPics.contains(pic.lastPic.getDecodeIndex())) {
							pic.lastPic.clear(true);
						}
					}
				}
			}
		}

		currentPic.decode(intermediateResultHandler, false);
	}

	/**
	 * Parses the MKV or IVF container and the headers of all contained frames
	 */
	@Override
	public void parse(ProgressHandler handler) throws IOException, ParseException, EvaluationLimitsExceededException {

		BitStreamReader bsReader = new BitStreamReader(new BufferedInputStream(new FileInputStream(f)), false, 0);

		// Only peeks, so in the IVF branch the header is still read from byte 0.
		isMkv = bsReader.peekBits(32) == 0x1A45DFA3; // MKV magic number

		// Running decoder state: 8 reference slots and 4 frame context slots, updated as each
		// picture is added.
		VP9Picture[] refPics = new VP9Picture[8];
		VP9Picture[] contexts = new VP9Picture[4];
		int decodeIdx = 0;
		int containerIdx = 0;
		VP9Picture lastPic = null;
		if (isMkv) {
			bsReader.close();

			isMkv = true;
			mkv = new MKVFile(f, handler);

			for (MKVTrack track : mkv.getTracks()) {
				if (track.isVideo && track.codec.toLowerCase().contains("vp9")) {
					if (mkvTrack != null) {
						hasMultipleTracks = true;
					}
					mkvTrack = track;
				}
			}

			if (mkvTrack == null) {
				throw new ParseException("MKV file does not contain any VP9 tracks", 0);
			}

			for (MKVBlock block : mkvTrack.blocks) {
				for (MKVFrame frame : block.getFrames()) {

					// parse entire frame into byte array
					if (handler != null) {
						handler.handle(new ParsingIntermediateResult("Parsing MKV frame " + containerIdx + "...",
								(int) (frame.getPosition() * 100 / f.length())));
					}
					// The length is bounded by the file size before it is used to allocate the
					// buffer.
					if (frame.getLength() < 0 || frame.getLength() > f.length()) {
						throw new ParseException("Invalid MKV frame length " + frame.getLength(), 0);
					}
					byte[] block_packet = new byte[(int) frame.getLength()];
					BufferedInputStream mkvStream = new BufferedInputStream(new FileInputStream(f));
					try {
						mkvStream.skip(frame.getPosition());
						mkvStream.read(block_packet);
					} finally {
						mkvStream.close();
					}

					// A superframe adds several pictures, so decodeIdx advances by the count
					// returned, and lastPic becomes the last one added.
					decodeIdx += addNewPicAndUpdateRefs(frame.getPosition(), (int) frame.getLength(), decodeIdx,
							containerIdx++, refPics, contexts, block_packet, lastPic);

					lastPic = decodePictures.get(decodeIdx - 1);
				}
			}
		} else {
			try {
			ivfHeader = new IVFFileHeader(bsReader);
			ivfFrames = new ArrayList<>();

			// Each IVF frame header is followed directly by its payload, which is read byte by
			// byte into frame_packet.
			while (!bsReader.eof()) {
				if (handler != null) {
					handler.handle(new ParsingIntermediateResult("Parsing IVF frame " + containerIdx + "...",
							(int) (bsReader.getBytePosition() * 100 / f.length())));
				}
				IVFFrameHeader frameHeader = new IVFFrameHeader(bsReader);
				if (frameHeader.getLength() < 0 || frameHeader.getLength() > f.length()) {
					throw new ParseException("Invalid IVF frame length " + frameHeader.getLength(),
							bsReader.getBytePosition());
				}
				ivfFrames.add(frameHeader);

				byte[] frame_packet = new byte[frameHeader.getLength()];
				// Byte offset of the payload, passed on as the picture's position in the file.
				int pos = bsReader.getBytePosition();
				for (int i = 0; i < frameHeader.getLength(); i++) {
					frame_packet[i] = (byte) bsReader.readBits(8);
					// At end of file the loop stops and the rest of frame_packet stays zero.
					if (bsReader.eof()) {
						break;
					}
				}

				decodeIdx += addNewPicAndUpdateRefs(pos, frameHeader.getLength(), decodeIdx, containerIdx++, refPics,
						contexts, frame_packet, lastPic);

				lastPic = decodePictures.get(decodeIdx - 1);
			}

			} finally {
				bsReader.close();
			}
		}

		// Display order is taken to be decode order; both fields refer to the same list.
		displayPictures = decodePictures;
	}

	/**
	 * Handles Superframes: adds one picture per contained frame and updates the reference and
	 * context lists.
	 * 
	 * @return number of pictures added
	 */
	private int addNewPicAndUpdateRefs(long position, int length, int decodeIdx, int containerIdx, VP9Picture[] refPics,
			VP9Picture[] contexts, byte[] frame_packet, VP9Picture lastPic) throws IOException, ParseException {

		// The first length bytes of frame_packet must hold the frame, and at least one byte is
		// needed for the marker check.
		if (length <= 0 || length > frame_packet.length) {
			throw new ParseException("Invalid frame length " + length, 0);
		}

		int num_frames = 1;
		int frame_sizes[] = new int[] { length };

		int index = length - 1;
		boolean superframe = false;
		byte marker = frame_packet[length - 1];
		// The superframe test needs the last byte to match 110xxxxx, with frame count minus one in
		// bits 0 to 2 and bytes per size minus one in bits 3 and 4. E.g. marker 0xC9 gives 2
		// frames with 2-byte sizes, so the index is 6 bytes.
		if ((marker & 0xe0) == 0xc0) {
			int frames = (frame_packet[index] & 0x7) + 1;
			int mag = ((frame_packet[index] >> 3) & 0x3) + 1;
			int index_sz = length - 1 - (frames) * mag;

			// The same marker byte must also open the index, which starts at index_sz - 1.
			// Otherwise the packet is treated as a single frame.
			if (index_sz >= 1 && frame_packet[index_sz - 1] == marker) {
				superframe = true;
				num_frames = frames;
				frame_sizes = new int[frames];

				// index_sz points at start of frame sizes
				long total = 0;
				for (int i = 0; i < frames; i++) {
					int l = 0;
					for (int j = 0; j < mag; j++) {
						// Sizes are little-endian: with mag 2, bytes 0x10 0x01 give 0x0110 = 272.
						l = l | ((frame_packet[index_sz++] & 0xFF) << (j * 8));
					}
					frame_sizes[i] = l;
					total += l;
					// The sizes together may not exceed the packet, so each sub-frame lies inside
					// frame_packet.
					if (l < 0 || total > length) {
						throw new ParseException("Invalid superframe index", 0);
					}
				}
			}
		}

		// Offset of the current sub-frame inside the packet; it is added to the container position
		// to get its file offset.
		int pos = 0;
		for (int i = 0; i < num_frames; i++) {
			// The picture gets copies of the slots as they were before it, so updating the slots
			// below does not change its own references.
			VP9Picture pic = new VP9Picture(f, position + pos, frame_sizes[i], decodeIdx++,
					containerIdx, containerIdx, Arrays.copyOf(refPics, 8), Arrays.copyOf(contexts, 4), frame_packet, pos,
					lastPic);
			pic.partOfSuperFrame = superframe;

			decodePictures.add(pic);

			frameSizes.add(new PicSize(pic.header.decodeWidth, pic.header.decodeHeight, 8, 8,
					new CropInfo(0, pic.header.decodeWidth - pic.header.picWidth, 0,
							pic.header.decodeHeight - pic.header.picHeight)));

			for (int ref = 0; ref < 8; ref++) {
				if (pic.header.refresh_frame_flags[ref]) {
					refPics[ref] = pic;
				}
			}
			// carry over the frame contexts used by the new picture:
			for (int ref = 0; ref < 4; ref++) {
				contexts[ref] = pic.contexts[ref];
			}

			// After copying the picture's contexts, its own frame_context_idx slot points to it if
			// it refreshes the context.
			if (pic.header.refresh_frame_context) {
				contexts[pic.header.frame_context_idx] = pic;
			}

			pos += frame_sizes[i];
			lastPic = pic;
		}
		return num_frames;
	}

	/**
	 * For VP9, cleanup is handled differently, to retain references that are needed in future: Do
	 * not clear all pictures that are no longer needed NOW (and future), video playback is still not
	 * done yet
	 */
	@Override
	public void setCurrentPicture(int index, boolean playbackCleanup) {
		// Nothing parsed: there is no picture to switch to.
		if (decodePictures.size() == 0) {
			return;
		}

		VP9Picture newPic = this.decodePictures.get(index);

		// compile list of all pictures needed in current frame
		if (currentPic != null) {
			HashSet<Integer> keepPics = new HashSet<>();
			// Indexes 0 to 7 are the reference slots and 8 is lastPic; these are the pictures the
			// new picture still needs.
			for (int i = 0; i < 9; i++) {
				VP9Picture ref = (i == 8 ? newPic.lastPic : newPic.refs[i]);
				if (ref != null) {
					keepPics.add(ref.getDecodeIndex());
				}
			}
			// all pictures that are in currentPic's reference list but not in keepPics
			// can be cleared now / after playback:
			for (int i = 0; i < 9; i++) {
				// The same nine entries of the previous picture are checked against keepPics by
				// decode index.
				VP9Picture ref = (i == 8 ? ((VP9Picture) currentPic).lastPic : ((VP9Picture) currentPic).refs[i]);
				if (ref != null) {
					if (!keepPics.contains(ref.getDecodeIndex())) {
						// During playback clearing is queued, so the picture on screen keeps its
						// data until playbackCleanup runs.
						if (playbackCleanup) {
							pendingFullClearList.add(ref);
						} else {
							ref.clear(true);
						}
					}
				}
			}

			// currentPic itself is cleared partially, now or after playback:
			if (playbackCleanup) {
				pendingPartialClearList.add(currentPic);
			} else {
				currentPic.clear(false);
			}
		}

		currentPic = newPic;
	}

	public boolean hasMultipleTracks() {
		return hasMultipleTracks;
	}

	@Override
	public long extractPicStream(File file, ProgressHandler resultHandler) throws IOException {

		// -1 signals that no current picture is selected.
		if (currentPic == null) {
			return -1L;
		}

		resultHandler.handle(new ParsingIntermediateResult("Finding required pictures...", -1));

		// position at the start of this group of pictures:
		int currentIdx = ((VP9Picture) currentPic).getDecodeIndex();
		int startPicIndex = currentIdx;
		// Walks back to the nearest non-inter picture, or index 0, so the written stream can
		// decode from its first frame.
		while (decodePictures.get(startPicIndex).header.isInter && startPicIndex > 0) {
			startPicIndex--;
		}
		// Copying goes by container index, so a superframe is copied as one whole packet.
		int startContainerIndex = decodePictures.get(startPicIndex).containerIdx;
		int lastContainerIndex = ((VP9Picture) currentPic).containerIdx;

		// Produce IVF file:

		OutputStream ivf = new BufferedOutputStream(new FileOutputStream(file));
		try {

		int width = decodePictures.get(startPicIndex).header.picWidth;
		int height = decodePictures.get(startPicIndex).header.picHeight;
		// Counts container frames, not pictures, because that is what gets written.
		int picCount = lastContainerIndex - startContainerIndex + 1;

		// IVF header
		byte[] header = new byte[] { 'D', 'K', 'I', 'F', 0, 0, 32, 0, 'V', 'P', '9', '0', (byte) (width & 0xFF),
				(byte) ((width >> 8) & 0xFF), (byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF), (byte) 0xFF, 0, 0, 0,
				1, 0, 0, 0, (byte) (picCount & 0xFF), (byte) ((picCount >> 8) & 0xFF), (byte) ((picCount >> 16) & 0xFF),
				(byte) ((picCount >> 24) & 0xFF), 0, 0, 0, 0 };

		// 32-byte IVF file header with the width, height and frame count in little-endian order.
		ivf.write(header);

		// Counts MKV frames from 0 so that frames before the start are skipped.
		int containerIdx = 0;
		int timeStamp = 0;
		if (isMkv) {
			for (MKVBlock block : mkvTrack.blocks) {
				for (MKVFrame frame : block.getFrames()) {
					if (containerIdx < startContainerIndex) {
						containerIdx++;
						continue;
					}
					if (containerIdx > lastContainerIndex) {
						break;
					}
					resultHandler.handle(new ParsingIntermediateResult("Writing pic" + containerIdx + "...",
							(containerIdx - startContainerIndex) * 100 / picCount));
					// Frame header
					int len = (int) frame.getLength();
					// 12-byte IVF frame header: 4-byte little-endian length, then an 8-byte
					// timestamp counting up from 0.
					header = new byte[] { (byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), (byte) ((len >> 16) & 0xFF),
							(byte) ((len >> 24) & 0xFF), (byte) (timeStamp & 0xFF), (byte) ((timeStamp >> 8) & 0xFF),
							(byte) ((timeStamp >> 16) & 0xFF), (byte) ((timeStamp >> 24) & 0xFF), 0, 0, 0, 0 };
					ivf.write(header);

					// parse entire frame into byte array
					byte[] block_packet = new byte[len];
					BufferedInputStream mkvStream = new BufferedInputStream(new FileInputStream(f));
					try {
						mkvStream.skip(frame.getPosition());
						mkvStream.read(block_packet);
					} finally {
						mkvStream.close();
					}

					// Frame payload
					ivf.write(block_packet);

					timeStamp++;
					containerIdx++;
				}
				// Leaves the block loop too once the last frame has been written.
				if (containerIdx > lastContainerIndex) {
					break;
				}
			}
		} else {
			// IVF frame:
			BufferedInputStream ivfStream = new BufferedInputStream(new FileInputStream(f));
			try {
			// IVF frames follow each other, so after one skip each read of length plus 12 bytes
			// copies a frame header and its payload unchanged.
			ivfStream.skip(ivfFrames.get(startContainerIndex).getPosition());
			for (int i = startContainerIndex; i <= lastContainerIndex; i++) {
				resultHandler.handle(new ParsingIntermediateResult("Writing pic" + i + "...",
						(i - startContainerIndex) * 100 / picCount));
				byte[] frame = new byte[ivfFrames.get(i).getLength() + 12];
				ivfStream.read(frame);
				ivf.write(frame);
			}
			} finally {
				ivfStream.close();
			}

		}

		} finally {
			ivf.close();
		}

		// The result is the size of the written file.
		return file.length();
	}

	public boolean isMkv() {
		return isMkv;
	}

	public MKVFile getMkvFile() {
		return mkv;
	}

	public IVFFileHeader getIvfHeader() {
		return ivfHeader;
	}

	public List<IVFFrameHeader> getIvfFrames() {
		return ivfFrames;
	}

	@Override
	public void batchDecode(File yuvFile, File codingInfoFile, boolean skipNonDisplayed, boolean noImage,
			ProgressHandler progressHandler) throws IOException, ParseException {

		OutputStream yuv = null;
		FileWriter log = null;
		if (yuvFile != null && !noImage) {
			yuv = new BufferedOutputStream(new FileOutputStream(yuvFile));
		}
		if (codingInfoFile != null) {
			log = new FileWriter(codingInfoFile);
		}
		// Turns off storing syntax elements for this run.
		SyntaxElementList.setStoreSyntax(false);

		progressHandler.handle(new ParsingIntermediateResult("Parsing container and frame headers first...\n", -1));
		try {
			// Parses with no progress handler; hitting the evaluation limit prints the message and
			// ends the batch.
			parse(null);
		} catch (EvaluationLimitsExceededException e) {
			System.out.println(e.getMessage());
			return;
		}

		if (this.isTruncatedForEval()) {
			System.out.println("Note: Only the first 4 pictures are processed in evaluation mode.");
		}

		// The size of the first picture is printed; later pictures update dw and dh for the
		// bits-per-pixel column.
		int dw = decodePictures.get(0).header.decodeWidth;
		int dh = decodePictures.get(0).header.decodeHeight;
		System.out.printf("%d pictures, %dx%d\n", decodePictures.size(), dw, dh);
		boolean writeLogHeaderNow = true; // need to write stats header once there is pic data available

		List<VP9Picture> frames = getPics(false);
		for (VP9Picture frame : frames) {
			dw = frame.header.decodeWidth;
			dh = frame.header.decodeHeight;

			int picIdx = frame.getDecodeIndex();
			// Switching without playback cleanup clears unneeded pictures at once, which keeps
			// memory bounded across the loop.
			setCurrentPicture(picIdx, false);
			decodeCurrentPic(null, noImage, false);
			// A frame counts as invisible only when skipNonDisplayed is set; such frames are
			// decoded but not written to the YUV file.
			boolean isInvisibleFrame = skipNonDisplayed && !frame.header.showFrame;
			System.out.printf("Decoded picture %d%s\n", picIdx, isInvisibleFrame ? " (not displayed)" : "");
			if (yuv != null && !isInvisibleFrame) {
				frame.writeImage(yuv);
			}
			if (log != null) {
				boolean writeDetailedStats = true;
				List<Stat> stats = ((VP9Picture) getCurrentPicture()).getStats(writeDetailedStats, true);
				// The CSV column header is written once, for the first picture that returns stats.
				if (writeLogHeaderNow && stats != null) {
					log.write(
							"Pic#,Type,bits,bytes,bools,bools per bit,bits per pixel,");
					for (Stat stat : stats) {
						stat.write(log, true, false);
					}
					log.write("\n");
					writeLogHeaderNow = false;
				}
				// Bytes are rounded up, e.g. 13 bits give (13 + 7) >> 3 = 2. Bits per pixel
				// divides by width * height * 3 / 2, e.g. 6144 for 64x64.
				log.write(String.format("%d,%s,%d,%d,%d,%.3f,%.5f,", picIdx,
						frame.header.isInter ? "Inter" : "Keyframe", frame.getBits(), ((frame.getBits() + 7) >> 3),
						frame.getBools(), (double) frame.getBools() / frame.getBits(),
						(double) frame.getBits() / (dw * dh * 3 / 2)));
				if (stats != null) {
					for (Stat stat : stats) {
						stat.write(log, false, true);
					}
				}
				log.write("\n");
			}
		}

		if (yuv != null) {
			yuv.close();
		}
		if (log != null) {
			log.close();
		}
	}

	@Override
	public void playbackCleanup(VP9Picture justDisplayedPic) {
		// clear different lists of VP9 pictures, except the justDisplayed one:
		ListIterator<VP9Picture> iter = pendingPartialClearList.listIterator();
		while (iter.hasNext()) {
			VP9Picture pic = iter.next();
			// The picture just displayed stays in the list and is cleared by a later call.
			if (pic == justDisplayedPic) {
				continue;
			}
			pic.clear(false);
			iter.remove();
		}
		// Same pass over the full-clear list, which frees more of each picture.
		iter = pendingFullClearList.listIterator();
		while (iter.hasNext()) {
			VP9Picture pic = iter.next();
			if (pic == justDisplayedPic) {
				continue;
			}
			pic.clear(true);
			iter.remove();
		}
	}

	public List<PicSize> getFrameSizes() {
		return frameSizes;
	}
}
