/* Stand-in for android-ffmpeg-java's FfmpegController (org.ffmpeg.android), which no registry
 * serves: builds videos by running the machine's ffmpeg (Debian's, with libx264). */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FfmpegController {
	private static final int FRAME_RATE = 25;

	private final File fileTmp;

	public FfmpegController(Context context, File fileTmp) throws FileNotFoundException, IOException {
		this.fileTmp = fileTmp;
		fileTmp.mkdirs();
	}

	/**
	 * Writes out.path: an MP4 of the images in order, each durationPerSlide ms, at out.width x
	 * out.height, with the audio (cut to the video's length) when audio is not null. Runs ffmpeg
	 * once per image, once to join the clips, once to encode the audio (if any) and once to write
	 * the result; sc.processComplete follows each run.
	 */
	public void createSlideshowFromImagesAndAudio(ArrayList<MediaDesc> images, MediaDesc audio, MediaDesc out,
			int durationPerSlide, ShellUtils.ShellCallback sc) throws Exception {
		int w = out.width;
		int h = out.height;
		File work = Files.createTempDirectory(fileTmp.toPath(), "slideshow").toFile();
		try {
			// One clip per image. Frame counts come from the running total, so rounding never
			// adds up: the whole video is images.size() * durationPerSlide ms within one frame.
			List<File> clips = new ArrayList<File>();
			long framesDone = 0;
			for (int i = 0; i < images.size(); i++) {
				long framesEnd = Math.round((i + 1) * (double) durationPerSlide * FRAME_RATE / 1000.0);
				long frames = Math.max(1, framesEnd - framesDone);
				framesDone += frames;
				File clip = new File(work, String.format(Locale.US, "clip%04d.mp4", i));
				String filter = "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease"
						+ ",pad=" + w + ":" + h + ":(ow-iw)/2:(oh-ih)/2:color=white,setsar=1,format=yuv420p";
				List<String> cmd = command("-loop", "1", "-framerate", String.valueOf(FRAME_RATE),
						"-i", images.get(i).path, "-vf", filter, "-frames:v", String.valueOf(frames),
						"-r", String.valueOf(FRAME_RATE), "-an", "-c:v", "libx264", "-preset", "veryfast",
						"-pix_fmt", "yuv420p", clip.getAbsolutePath());
				run(cmd, sc);
				clips.add(clip);
			}
			double seconds = framesDone / (double) FRAME_RATE;
			String secs = String.format(Locale.US, "%.3f", seconds);

			// Join the clips (same codec and settings) without re-encoding.
			File list = new File(work, "clips.txt");
			try (Writer wr = Files.newBufferedWriter(list.toPath(), StandardCharsets.UTF_8)) {
				for (File clip : clips) {
					wr.write("file '" + clip.getAbsolutePath().replace("'", "'\\''") + "'\n");
				}
			}
			File video = new File(work, "video.mp4");
			run(command("-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(), "-c", "copy",
					video.getAbsolutePath()), sc);

			File outFile = new File(out.path);
			if (audio != null) {
				// Audio to AAC, no longer than the video.
				File aac = new File(work, "audio.m4a");
				run(command("-i", audio.path, "-vn", "-t", secs, "-c:a", "aac", "-b:a", "128k",
						aac.getAbsolutePath()), sc);
				run(command("-i", video.getAbsolutePath(), "-i", aac.getAbsolutePath(),
						"-map", "0:v:0", "-map", "1:a:0", "-c", "copy", "-t", secs,
						"-movflags", "+faststart", outFile.getAbsolutePath()), sc);
			} else {
				run(command("-i", video.getAbsolutePath(), "-c", "copy",
						"-movflags", "+faststart", outFile.getAbsolutePath()), sc);
			}
		} finally {
			deleteTree(work);
		}
	}

	// ffmpeg's command line with the common options in front of args.
	private List<String> command(String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-hide_banner",
				"-loglevel", "error"));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	// Runs one ffmpeg command, passing its output lines on; fails on a non-zero exit.
	private static void run(List<String> cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				sc.shellOut(line);
			}
		}
		int code = p.waitFor();
		sc.processComplete(code);
		if (code != 0) {
			throw new IOException("ffmpeg exited with " + code + ": " + String.join(" ", cmd));
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
