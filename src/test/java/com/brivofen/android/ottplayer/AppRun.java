/*
 * Drives the whole app through Robolectric as one scripted session. It starts StandIn's server,
 * builds the login activity, makes the network available, fills and submits the form, then keeps
 * building whichever activity the current one started from that intent, for up to eight hops.
 * Every screen goes through shot, which draws the window into a numbered PNG, and every step goes
 * through log to both run.log and stdout. The log writer and the shot counter are fields shared by
 * run, log and shot, so log works only after run has opened the writer.
 */
package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter;
import com.brivofen.android.ottplayer.carouselslider.CarouselItem;
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity;
import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment;
import com.brivofen.android.ottplayer.login.StandIn;

import com.valnomex.loopingviewpager.widget.LoopingViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's start command: starts the backend stand-in and the app from its launcher activity
 * under Robolectric, logs in with demo/demo123 through the form, follows each activity the app
 * starts, and leaves a PNG of every screen it reaches under target/screens/ with target/screens/run.log.
 * Not named *Test, so the normal test run skips it:
 *   mvn -B -o test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AppRun {
    static {
        // A static initializer runs once, when the class is initialized, so this setting is in
        // place before run builds any activity.
        StandIn.answersOnMainThread();
    }

    /**
     * A relative path resolves against the working directory, which for the Maven command above is
     * the module directory.
     */
    private final File dir = new File("target/screens");
    /**
     * Stays null until run opens it with autoflush on, so each line reaches the file even if the
     * run dies partway.
     */
    private PrintWriter log;
    /**
     * Pre-incremented in shot, so the first PNG is 01-login-start.png; the finally block reports
     * its final value.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // Its result is ignored; if the directory could not be made, the FileOutputStream on the
        // next line throws instead.
        dir.mkdirs();
        log = new PrintWriter(new FileOutputStream(new File(dir, "run.log")), true);
        StandIn standIn = new StandIn();
        try {
            log("stand-in backend at " + standIn.server.baseUrl() + ", base_url = " + standIn.server.apiBaseUrl());
            Activity a = Robolectric.buildActivity(com.brivofen.android.ottplayer.login.bbox.LoginActivity.class).setup().get();
            log("started the launcher activity " + a.getClass().getName());
            shot(a, "login-start");

            // Connectivity is turned on only after the first shot, so login-start shows the
            // activity before any network is available.
            StandIn.networkAvailable();
            log("network available; downloading the config (its host is not reachable here, so the stored base_url is used)");
            View form = a.findViewById(R.id.loading_layout_login);
            // A timeout here ends run with a failure, but the finally block still logs the count,
            // stops the server and closes the log.
            StandIn.waitFor(() -> form.getVisibility() == View.VISIBLE, 120_000);
            log("login form shown");
            ((EditText) a.findViewById(R.id.login_view_username)).setText("demo");
            ((EditText) a.findViewById(R.id.login_view_password)).setText("demo123");
            // Taken before the click, so the PNG shows the filled form.
            shot(a, "login-form");
            ((Button) a.findViewById(R.id.login_view_login_button)).performClick();
            log("login submitted as demo");

            // The cap of eight hops keeps a chain of activities that keep starting others from
            // running forever.
            for (int step = 0; step < 8; step++) {
                // Each hop waits up to 20 s; null means nothing was started in that time.
                Intent next = nextStarted(a, 20_000);
                if (next == null) {
                    log("no further activity started by " + a.getClass().getName());
                    break;
                }
                // An implicit intent carries only an action, which then fails Class.forName below
                // and ends the loop; String.valueOf turns a null action into "null".
                String name = next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next.getAction());
                log(a.getClass().getSimpleName() + " started " + name);
                Class<?> cls;
                try {
                    cls = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    log("stops: " + name + " is not in the build yet");
                    break;
                }
                try {
                    @SuppressWarnings("unchecked")
                    Activity b = Robolectric.buildActivity((Class<Activity>) cls, next).setup().get();
                    // a moves on only after setup succeeded, so the next nextStarted call looks at
                    // intents started by the new activity.
                    a = b;
                } catch (RuntimeException | LinkageError e) {
                    log("stops: " + name + " did not start: " + e);
                    e.printStackTrace();
                    break;
                }
                // the system's sticky network broadcast, which a device hands each new receiver
                a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                if (a instanceof LauncherActivity) {
                    LauncherActivity home = (LauncherActivity) a;
                    // homeRows returns 0 while the grid fragment or its adapter is missing, so
                    // this keeps polling until the adapter holds at least two rows.
                    StandIn.waitFor(() -> homeRows(home) > 1, 60_000);
                    log("launcher home shows " + homeRows(home) + " rows");
                    // the CMS client is ready by now: the next network report brings the carousel banners
                    a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    LoopingViewPager carousel = a.findViewById(R.id.carousel_view_pager);
                    // The wait ends only once position 0 holds a CarouselBanner, not another kind
                    // of CarouselItem.
                    StandIn.waitFor(() -> carousel.getAdapter() != null && ((AutoScrollCarouselAdapter) carousel.getAdapter())
                            .getItemDataForPosition(0) instanceof CarouselItem.CarouselBanner, 30_000);
                    log("carousel shows " + carousel.getAdapter().getCount() + " banners from the CMS");
                }
                StandIn.waitFor(() -> true, 0);
                // A real three-second sleep, so background threads get wall-clock time before the
                // screen is captured.
                Thread.sleep(3_000);
                StandIn.waitFor(() -> true, 0);
                shot(a, a.getClass().getSimpleName());
            }
        } finally {
            // Runs on failure too, so the count covers only the screens taken before it.
            log("done, " + shots + " screens");
            standIn.stop();
            log.close();
        }
    }

    /**
     * Returns 0 when no fragment has the tag, it is not a LauncherGridFragment, or its adapter is
     * null; otherwise the adapter's size.
     */
    private static int homeRows(LauncherActivity home) {
        Fragment grid = home.getSupportFragmentManager().findFragmentByTag("LauncherFragmentTag");
        return grid instanceof LauncherGridFragment && ((LauncherGridFragment) grid).getAdapter() != null
                ? ((LauncherGridFragment) grid).getAdapter().size() : 0;
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each started activity
     * is seen once. The AtomicReference carries it out of the lambda, and a timeout, signalled by
     * waitFor's AssertionError, becomes null.
     */
    private static Intent nextStarted(Activity a, long timeoutMillis) {
        AtomicReference<Intent> next = new AtomicReference<>();
        try {
            StandIn.waitFor(() -> {
                next.set(shadowOf(a).getNextStartedActivity());
                return next.get() != null;
            }, timeoutMillis);
        } catch (AssertionError timedOut) {
            return null;
        }
        return next.get();
    }

    private void log(String line) {
        log.println(line);
        System.out.println("AppRun: " + line);
    }

    private void shot(Activity a, String name) throws IOException {
        // lets the pending frames lay the views out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = a.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a width or height of 0, so a decor view that has not been
        // laid out yet gives a 1x1 image instead.
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // For example, shots 3 and "LauncherActivity" give 03-LauncherActivity.png; from 100 on
        // the number takes three digits.
        File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("screen " + f.getPath() + " (" + w + "x" + h + ")");
    }
}
