package com.teltarix.instavideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltarix.instavideo.host.Device;
import com.teltarix.instavideo.host.InstagramServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: runs the app inside Robolectric from its manifest, with the host stand-ins over the
 * sample folder (-Dinstavine.sample, else the first argument, else stubs/sample), opens the launcher
 * activity, saves target/start-screen.png and prints the texts on screen. Not named *Test, so
 * surefire leaves it to the exec plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String SAMPLE = "instavine.sample";

    public static void main(String[] args) {
        // main runs outside the sandbox: the sample folder reaches the test as a system property
        String sample = System.getProperty(SAMPLE);
        if (!isSet(sample)) {
            System.setProperty(SAMPLE, args.length > 0 ? args[0] : "stubs/sample");
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println("Start failed: " + f.getMessage());
            System.err.println(f.getTrace());
        }
        // the app's worker threads (HTTP, image loader) would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String sample = System.getProperty(SAMPLE);
        File root = new File(isSet(sample) ? sample : "stubs/sample").getAbsoluteFile();
        if (!root.isDirectory()) throw new IOException("no sample folder " + root);
        System.out.println("Sample: " + root);
        InstagramServer instagram = Device.install(root);
        try {
            if (instagram != null) System.out.println("Instagram stand-in: account " + instagram.getUsername());
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = launchIntent(context);
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName(), true,
                    Start.class.getClassLoader()).asSubclass(Activity.class);
            System.out.println("Launching " + cls.getName());
            // setup() runs create, start, resume and makes the window visible
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            settle();
            View decor = activity.getWindow().getDecorView();
            File png = new File("target", "start-screen.png").getAbsoluteFile();
            screenshot(decor, png);
            System.out.println("Screenshot: " + png);
            System.out.println("Texts shown:");
            printTexts(decor);
        } finally {
            Device.uninstall();
        }
    }

    private static boolean isSet(String value) {
        // an unset Maven property reaches us as the literal ${sample}
        return value != null && !value.trim().isEmpty() && !value.startsWith("${");
    }

    // The manifest's MAIN/LAUNCHER activity.
    private static Intent launchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // Lets posted work and answers from worker threads run on the main looper.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void screenshot(View decor, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written");
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + idName(view) + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
