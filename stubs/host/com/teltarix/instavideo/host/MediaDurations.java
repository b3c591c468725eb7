/* Stand-in for the device's media player: Robolectric's ShadowMediaPlayer plays nothing and refuses
 * a data source it has no media info for, so each file it is given gets its real duration from
 * ffprobe (Debian's ffmpeg package); a missing or unreadable file fails as on a device. */
package com.teltarix.instavideo.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaDurations {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private MediaDurations() {
    }

    /** Gives ShadowMediaPlayer each path's real duration (Robolectric resets this between tests). */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaDurations::mediaInfo);
    }

    /** The duration of an audio or video file in ms, or -1 when ffprobe finds no media in it. */
    public static int durationMs(File file) {
        String d = probe(file).get("duration");
        try {
            return d == null ? -1 : (int) Math.round(Double.parseDouble(d) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** ffprobe's view of a file: keys "duration" (seconds), and the tags "title", "artist", "album" when set. */
    public static Map<String, String> probe(File file) {
        String key = file.getAbsolutePath() + "@" + file.lastModified() + "/" + file.length();
        return CACHE.computeIfAbsent(key, k -> runFfprobe(file));
    }

    private static Map<String, String> runFfprobe(File file) {
        Map<String, String> out = new HashMap<>();
        if (!file.isFile()) return out;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=title,artist,album", "-of", "default=nw=1",
                    file.getAbsolutePath()).redirectErrorStream(false).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String k = line.substring(0, eq).replace("TAG:", "").toLowerCase(Locale.ROOT);
                    String v = line.substring(eq + 1).trim();
                    if (!v.isEmpty() && !v.equals("N/A")) out.putIfAbsent(k, v);
                }
            }
            p.getErrorStream().close();
            if (p.waitFor() != 0) out.clear();
        } catch (IOException e) {
            // no ffprobe: nothing known about the file
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = pathOf(source);
        if (path == null) return null; // not a file: ShadowMediaPlayer refuses it as before
        int ms = durationMs(new File(path));
        if (ms < 0) {
            // a device's setDataSource/prepare throws IOException here; MediaInfoProvider cannot declare it
            throw MediaDurations.<RuntimeException>sneaky(new IOException("Prepare failed.: status=0x1 (" + path + ")"));
        }
        return new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    // DataSource keeps the string it was made from in a private field and has no getter.
    private static String pathOf(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(source);
            if (s == null) return null;
            if (s.startsWith("file:")) s = new File(new URI(s)).getPath();
            return s.startsWith("/") ? s : null;
        } catch (ReflectiveOperationException | URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
