/* Stand-in for android-ffmpeg-java's ShellUtils (org.ffmpeg.android), which no registry serves:
 * the callback that receives a command's output and exit code. */
package org.ffmpeg.android;

public class ShellUtils {
	public interface ShellCallback {
		/** One line the command printed. */
		void shellOut(String shellLine);

		/** The command finished with exitValue. */
		void processComplete(int exitValue);
	}
}
