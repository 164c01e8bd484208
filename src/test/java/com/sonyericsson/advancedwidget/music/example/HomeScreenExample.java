/*
 * Runs the music widget the way a home-screen page would, under Robolectric with native graphics.
 * It fills a SQLite-backed media-store provider from a track list, registers PlaybackServiceStub
 * as the service bound for the player's action, and places a 320 by 100 MusicWidgetView in an
 * activity. It then drives the widget's lifecycle and replays a script of taps, keys, waits,
 * broadcasts and screenshots. After each script line it lets 300 ms pass and prints the player's
 * track, artist, state and position. PlaybackServiceStub reads the library in its constructor, so
 * the provider must be filled before the stub is created.
 */
package com.sonyericsson.advancedwidget.music.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.music.MusicWidgetView;
import com.sonyericsson.music.stub.MediaStoreProvider;
import com.sonyericsson.music.stub.PlaybackServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

/**
 * The home screen's part: loads a music library into the media-store stand-in, hands the
 * playback stand-in to the widget's bind, places the widget on a page and carries out the user's
 * input from a file. Run it as the README says, with -Dtracks, -Dinput and -Dlocale to change it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenExample {
    /**
     * Default folder, relative to the working directory, for tracks.txt and input.txt.
     */
    private static final String HERE = "src/test/java/com/sonyericsson/advancedwidget/music/example/";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 100;

    private PlaybackServiceStub mPlayer;
    private Activity mActivity;
    private MusicWidgetView mWidget;
    /**
     * frame redraws this bitmap on every settle step, and the shot command writes it out.
     */
    private final Bitmap mScreen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        loadLibrary(new File(System.getProperty("tracks", HERE + "tracks.txt")));
        mPlayer = new PlaybackServiceStub(RuntimeEnvironment.getApplication());
        // Any bindService call for this action now receives mPlayer as its binder, so the widget
        // talks to the same object that report reads.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sonyericsson.music.SERVICE"),
                new ComponentName("com.sonyericsson.music", "PlaybackService"), mPlayer);

        String locale = System.getProperty("locale");
        if (locale != null && !locale.isEmpty()) {
            // The leading plus adds the locale to the existing qualifiers instead of replacing
            // them; it has to come before the activity is built so the activity's resources use
            // it.
            RuntimeEnvironment.setQualifiers("+" + locale);
        }
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWidget = new MusicWidgetView(mActivity);
        mActivity.setContentView(mWidget, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        // Start, resume, then focus, in the order a page goes through as it is shown; the end of
        // run undoes these in reverse.
        mWidget.onStart();
        mWidget.onResume();
        mWidget.onFocus();
        settle(300);
        report("page shown");

        for (String line : Files.readAllLines(
                new File(System.getProperty("input", HERE + "input.txt")).toPath())) {
            // A blank line splits into a single empty word, so blank lines and lines starting with
            // # are both skipped.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            switch (w[0]) {
                case "tap":
                    // Down and up at the same point, each stamped with the current uptime.
                    touch(MotionEvent.ACTION_DOWN, w);
                    touch(MotionEvent.ACTION_UP, w);
                    break;
                case "key":
                    // The widget has to hold focus before key events reach it.
                    mWidget.requestFocusFromTouch();
                    // Only left and right are matched; any other word sends the centre key.
                    int code = w[1].equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                            : w[1].equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                                    : KeyEvent.KEYCODE_DPAD_CENTER;
                    if (!mWidget.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
                        System.out.println("    key left to the home screen");
                    }
                    // The up is sent whether or not the down was consumed, so each press is always
                    // completed.
                    mWidget.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                case "wait":
                    settle(Long.parseLong(w[1]));
                    break;
                case "broadcast":
                    Intent intent = new Intent(w[1]);
                    if (w.length > 2) {
                        intent.setData(Uri.parse(w[2]));
                    }
                    mActivity.sendBroadcast(intent);
                    break;
                case "shot":
                    frame();
                    try (FileOutputStream out = new FileOutputStream(w[1])) {
                        // PNG is lossless, so the quality value of 100 has no effect.
                        mScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown input: " + line);
            }
            // Every command, wait and shot included, is followed by the same 300 ms and a report
            // line.
            settle(300);
            report(line.trim());
        }

        // Pause, defocus, then destroy, as the page goes away.
        mWidget.onPause();
        mWidget.onDefocus();
        mWidget.onDestroy();
        report("page left");
    }

    /** One track a line: title | artist | album id | duration | art image or nothing. */
    public static void loadLibrary(File tracks) throws Exception {
        for (String line : Files.readAllLines(tracks.toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The appended space keeps an empty last field: "T | A | 3 | 200000 |" splits into
            // four parts without it and five with it, and the fifth part trims to empty, so no art
            // is added. Missing or non-numeric fields throw and stop the load.
            String[] f = (line + " ").split("\\|");
            ContentValues track = new ContentValues();
            track.put(MediaStore.Audio.Media.TITLE, f[0].trim());
            track.put(MediaStore.Audio.Media.ARTIST, f[1].trim());
            track.put(MediaStore.Audio.Media.ALBUM_ID, Integer.parseInt(f[2].trim()));
            track.put(MediaStore.Audio.Media.DURATION, Long.parseLong(f[3].trim()));
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
            // The albums table's _id is its primary key, so a second art row for the same album id
            // cannot be added.
            if (f.length > 4 && !f[4].trim().isEmpty()) {
                ContentValues album = new ContentValues();
                album.put(MediaStore.Audio.Albums._ID, Integer.parseInt(f[2].trim()));
                album.put(MediaStore.Audio.Albums.ALBUM_ART,
                        new File(tracks.getParentFile(), f[4].trim()).getAbsolutePath());
                RuntimeEnvironment.getApplication().getContentResolver()
                        .insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
            }
        }
    }

    private void touch(int action, String[] w) {
        // The same timestamp serves as down time and event time.
        long now = SystemClock.uptimeMillis();
        mWidget.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0));
    }

    /** Lets the time pass on both clocks, running what falls due and showing each frame. */
    private void settle(long millis) throws InterruptedException {
        // Steps in 20 ms sleeps and advances the main looper by the wall time that actually
        // passed. This keeps the looper's clock in step with PlaybackServiceStub, whose position
        // runs on System.currentTimeMillis. The last step can run past the end by up to one sleep.
        long last = System.currentTimeMillis();
        for (long end = last + millis; last < end; ) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            frame();
        }
    }

    /** The home screen's display: the wallpaper, then the widget. */
    private void frame() {
        Canvas canvas = new Canvas(mScreen);
        // The wallpaper colour covers the whole bitmap first, so nothing from the previous frame
        // shows through.
        canvas.drawColor(Color.rgb(58, 95, 127));
        mWidget.draw(canvas);
    }

    private void report(String step) throws Exception {
        // Locale.ROOT keeps the decimal point fixed whatever locale the run uses; 83500 ms prints
        // as 83.5 s.
        System.out.printf(Locale.ROOT, "%-40s player: '%s' by '%s', %s, %.1f s%n", step,
                mPlayer.getTrackName(), mPlayer.getArtistName(),
                mPlayer.isPlaying() ? "playing" : "paused", mPlayer.getPosition() / 1000f);
        // Taking the next started activity removes it from the record, so each launch is printed
        // once.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        if (started != null) {
            System.out.println("    started activity: " + started.getComponent().getClassName());
        }
    }
}
