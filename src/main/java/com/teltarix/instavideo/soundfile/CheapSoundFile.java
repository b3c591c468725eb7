package com.teltarix.instavideo.soundfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * An MP3 file seen as a list of MPEG audio frames. Nothing is decoded: the frames are only
 * located, so a range of them can be copied into a new, still playable file.
 */
public class CheapSoundFile {

	/**
	 * Told how far reading has got; returning false stops reading.
	 */
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	/** Bitrates in kbit/s by [MPEG1 ? 0 : 1][layer - 1][index]; index 0 (free) and 15 are invalid. */
	private static final int[][][] BITRATES = {
			{ { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
					{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
					{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
			{ { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
					{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
	/** Sample rates of MPEG1; MPEG2 halves them and MPEG2.5 quarters them. */
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };
	/** Reports progress once per this many frames. */
	private static final int REPORT_EVERY = 64;

	private final File mFile;
	private int mSampleRate;
	private int mSamplesPerFrame;
	private int mNumFrames;
	private int[] mOffsets = new int[256];
	private int[] mSizes = new int[256];
	/** Header bits all frames share (sync, version, layer, sample rate); 0 before the first. */
	private int mStreamBits;

	/**
	 * Opens the file if its extension names a supported type (only mp3), else returns null.
	 */
	public static CheapSoundFile create(String path, ProgressListener listener)
			throws FileNotFoundException, IOException {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || !name.substring(dot + 1).toLowerCase(Locale.US).equals("mp3")) {
			return null;
		}
		CheapSoundFile soundFile = new CheapSoundFile(file);
		soundFile.readFile(listener);
		return soundFile;
	}

	private CheapSoundFile(File file) {
		mFile = file;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}

	/**
	 * Copies frames startFrame .. startFrame + numFrames - 1 (those that exist) unchanged into
	 * outputFile, replacing its content.
	 */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int start = Math.max(startFrame, 0);
		int end = (int) Math.min((long) startFrame + numFrames, mNumFrames);
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		OutputStream out = new FileOutputStream(outputFile);
		try {
			byte[] buffer = new byte[4096];
			for (int i = start; i < end; i++) {
				in.seek(mOffsets[i]);
				in.readFully(buffer, 0, mSizes[i]);
				out.write(buffer, 0, mSizes[i]);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Walks the frames, recording each one's offset and size, until the end of the file, an
	 * ID3v1 tag or a listener that asks to stop.
	 */
	private void readFile(ProgressListener listener) throws IOException {
		long length = Math.max(mFile.length(), 1);
		InputStream in = new BufferedInputStream(new FileInputStream(mFile));
		try {
			byte[] frame = new byte[4096];
			long pos = skipId3v2(in);
			int header = 0;
			int have = 0;
			int b;
			while ((b = in.read()) >= 0) {
				pos++;
				header = (header << 8) | b;
				if (++have < 4) {
					continue;
				}
				int size = frameSize(header);
				if (size == 0) {
					if ((header >>> 8) == 0x544147) {
						break; // "TAG": the ID3v1 tag closes the file
					}
					have = 3; // slide on by one byte
					continue;
				}
				have = 0;
				writeInt(frame, header);
				if (!readFully(in, frame, 4, size - 4)) {
					break; // truncated last frame
				}
				pos += size - 4;
				if (mStreamBits == 0) {
					mStreamBits = header & 0xFFFE0C00;
					int version = (header >> 19) & 3;
					int layer = 4 - ((header >> 17) & 3);
					mSampleRate = SAMPLE_RATES[(header >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
					mSamplesPerFrame = layer == 1 ? 384 : (layer == 3 && version != 3) ? 576 : 1152;
					if (isInfoFrame(header, frame)) {
						continue; // a Xing/Info/VBRI header carries no audio
					}
				}
				addFrame((int) (pos - size), size);
				if (listener != null && mNumFrames % REPORT_EVERY == 0
						&& !listener.reportProgress((double) pos / length)) {
					return; // stopped by the listener, keeping the frames read so far
				}
			}
		} finally {
			in.close();
		}
		if (mNumFrames == 0) {
			throw new IOException("no MPEG audio frames");
		}
		if (listener != null) {
			listener.reportProgress(1.0);
		}
	}

	/**
	 * Skips an ID3v2 tag at the start of the stream and returns the bytes skipped.
	 */
	private static long skipId3v2(InputStream in) throws IOException {
		byte[] head = new byte[10];
		in.mark(10);
		if (!readFully(in, head, 0, 10) || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
			in.reset();
			return 0;
		}
		long size = ((head[6] & 0x7F) << 21) | ((head[7] & 0x7F) << 14) | ((head[8] & 0x7F) << 7)
				| (head[9] & 0x7F);
		if ((head[5] & 0x10) != 0) {
			size += 10; // footer
		}
		long skipped = 0;
		long n;
		while (skipped < size && (n = in.skip(size - skipped)) > 0) {
			skipped += n;
		}
		return 10 + skipped;
	}

	/**
	 * Returns the size in bytes of the frame a header starts, or 0 if it is no valid header or
	 * does not match the stream's first frame.
	 */
	private int frameSize(int header) {
		if ((header & 0xFFE00000) != 0xFFE00000) {
			return 0;
		}
		int version = (header >> 19) & 3; // 0 MPEG2.5, 2 MPEG2, 3 MPEG1
		int layerBits = (header >> 17) & 3;
		int bitrateIndex = (header >> 12) & 15;
		int rateIndex = (header >> 10) & 3;
		if (version == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
			return 0;
		}
		if (mStreamBits != 0 && (header & 0xFFFE0C00) != mStreamBits) {
			return 0;
		}
		int layer = 4 - layerBits;
		int bitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
		int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int padding = (header >> 9) & 1;
		if (layer == 1) {
			return (12 * bitrate / sampleRate + padding) * 4;
		}
		int factor = (layer == 3 && version != 3) ? 72 : 144;
		return factor * bitrate / sampleRate + padding;
	}

	/**
	 * Tells whether a layer III frame holds a Xing, Info or VBRI header instead of audio.
	 */
	private static boolean isInfoFrame(int header, byte[] frame) {
		if (((header >> 17) & 3) != 1) {
			return false;
		}
		boolean mpeg1 = ((header >> 19) & 3) == 3;
		boolean mono = ((header >> 6) & 3) == 3;
		int xing = 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
		String tag = new String(frame, xing, 4, StandardCharsets.US_ASCII);
		return tag.equals("Xing") || tag.equals("Info")
				|| new String(frame, 36, 4, StandardCharsets.US_ASCII).equals("VBRI");
	}

	private void addFrame(int offset, int size) {
		if (mNumFrames == mOffsets.length) {
			mOffsets = Arrays.copyOf(mOffsets, mNumFrames * 2);
			mSizes = Arrays.copyOf(mSizes, mNumFrames * 2);
		}
		mOffsets[mNumFrames] = offset;
		mSizes[mNumFrames] = size;
		mNumFrames++;
	}

	private static void writeInt(byte[] data, int value) {
		data[0] = (byte) (value >>> 24);
		data[1] = (byte) (value >>> 16);
		data[2] = (byte) (value >>> 8);
		data[3] = (byte) value;
	}

	private static boolean readFully(InputStream in, byte[] data, int offset, int count) throws IOException {
		while (count > 0) {
			int n = in.read(data, offset, count);
			if (n < 0) {
				return false;
			}
			offset += n;
			count -= n;
		}
		return true;
	}
}
