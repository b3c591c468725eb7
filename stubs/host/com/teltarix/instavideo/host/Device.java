/* Stand-in for the phone around the app: puts the host stand-ins in place for one Robolectric run
 * (the media library over <sample>/albums and <sample>/music, the media player's durations, and
 * Instagram serving the first account folder under <sample>/instagram). */
package com.teltarix.instavideo.host;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class Device {
    private static InstagramServer instagram;

    private Device() {
    }

    /** Installs the stand-ins over sampleRoot; returns the Instagram stand-in (null without an account folder). */
    public static synchronized InstagramServer install(File sampleRoot) throws IOException {
        uninstall();
        File root = sampleRoot.getAbsoluteFile();
        MediaStoreProvider.install(new File(root, "albums"), new File(root, "music"));
        MediaDurations.install();
        File[] accounts = new File(root, "instagram").listFiles(File::isDirectory);
        if (accounts != null && accounts.length > 0) {
            Arrays.sort(accounts);
            instagram = InstagramServer.start(accounts[0]);
        }
        return instagram;
    }

    /** The running Instagram stand-in, or null. */
    public static synchronized InstagramServer instagram() {
        return instagram;
    }

    /** Stops the Instagram stand-in and closes the media table (registrations end with the test). */
    public static synchronized void uninstall() {
        MediaStoreProvider.uninstall();
        if (instagram != null) {
            instagram.stop();
            instagram = null;
        }
    }
}
