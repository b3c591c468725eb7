/* Stand-in for android-ffmpeg-java's MediaDesc (org.ffmpeg.android), which no registry serves:
 * a media file's path, size and kind. */
package org.ffmpeg.android;

public class MediaDesc {
	public String path;
	public int width;
	public int height;
	public String mimeType;

	public MediaDesc() {
	}
}
