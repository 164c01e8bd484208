/*
 * Drives MusicWidgetView end to end under Robolectric with native graphics. Most tests load the
 * example library through a MediaStoreProvider registered for the media authority. Each test binds
 * a PlaybackServiceStub as the service for the player's intent, attaches the widget to an activity
 * and calls its lifecycle hooks. The tests then tap, press keys or send broadcasts. Results are
 * read from pixels of a frame drawn into an off-screen bitmap, from the stub's state and, by
 * reflection, from the widget's private fields. Waiting goes through Loop, with a frame drawn at
 * each step.
 */
package com.sonyericsson.advancedwidget.music;

import static com.sonyericsson.advancedwidget.music.Loop.settle;
import static com.sonyericsson.music.stub.PlaybackServiceStub.TRACK_PREPARED;
import static com.sonyericsson.music.stub.PlaybackServiceStub.TRACK_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.music.example.HomeScreenExample;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.music.stub.MediaStoreProvider;
import com.sonyericsson.music.stub.PlaybackServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The widget's jobs, driven as a home screen drives it, at a 4x1 size of 320 x 100 pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicWidgetViewTest {
    /**
     * The path is relative to the directory the tests run from, and library() reads tracks.txt
     * there.
     */
    private static final String ART = "src/test/java/com/sonyericsson/advancedwidget/music/example/";
    /**
     * The colour the art area shows when a track has no art. showsItsFace also expects it before
     * any library is loaded.
     */
    private static final int GENERIC_ART = Color.rgb(90, 106, 128);
    /**
     * The unfocused colour of a button, sampled 12 pixels above its centre. FOCUSED is the
     * highlight colour at the same points and on the ring round the art.
     */
    private static final int BUTTON = Color.rgb(64, 64, 64);
    private static final int FOCUSED = Color.rgb(51, 181, 229);
    // Button centres and the art's, from createLayout at this size.
    private static final int PREV_X = 138;
    private static final int PLAY_X = 201;
    private static final int NEXT_X = 265;
    /**
     * Colour checks read at BUTTONS_Y - 12, where a focused button differs from a plain one, while
     * taps use BUTTONS_Y itself.
     */
    private static final int BUTTONS_Y = 52;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The screen that frame() draws into, at the widget's 320 x 100 layout size. pixel() redraws
     * it before every read.
     */
    private final Bitmap mScreen = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
    private PlaybackServiceStub mPlayer;
    private Activity mActivity;
    private MusicWidgetView mWidget;
    /**
     * Incremented by the stub's overrides in show(). storageEventsAskForTheAlbumAgain compares
     * this count with exact numbers.
     */
    private final AtomicInteger mAlbumIdCalls = new AtomicInteger();
    private final AtomicInteger mIsPlayingCalls = new AtomicInteger();

    @Before
    public void setUp() {
        // Registers the provider before each test so that queries to the media authority reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The example's sample library: square art, wide art, then a track with no art. */
    private void library() {
        try {
            HomeScreenExample.loadLibrary(new File(ART + "tracks.txt"));
        } catch (Exception e) {
            // A failure to load becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Binds the player stand-in, creates the widget and shows its page as a home screen does. */
    private void show() {
        mPlayer = new PlaybackServiceStub(mApp) { // counts the widget's questions
            @Override
            public int getAlbumId() {
                // A call is counted only when the current thread does not hold the stub's own
                // monitor.
                if (!Thread.holdsLock(this)) {
                    mAlbumIdCalls.incrementAndGet();
                }
                return super.getAlbumId();
            }

            @Override
            public boolean isPlaying() {
                // Every call is counted, including the test's own calls to mPlayer.isPlaying(), so
                // followsThePlayersBroadcasts only checks that the count grows.
                mIsPlayingCalls.incrementAndGet();
                return super.isPlaying();
            }
        };
        // Robolectric answers bindService for this intent with mPlayer under the given component
        // name, so the widget's connection receives the stub as its binder.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sonyericsson.music.SERVICE"),
                new ComponentName("com.sonyericsson.music", "Playback"), mPlayer);
        // setup() takes the activity through create, start and resume, so it can host the widget.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWidget = new MusicWidgetView(mActivity);
        // Fixed 320 x 100 layout params give the size at which the button constants hold.
        mActivity.setContentView(mWidget, new ViewGroup.LayoutParams(320, 100));
        mWidget.onStart();
        mWidget.onResume();
        mWidget.onFocus();
        // Runs everything these calls queued on the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showTrack(String title) {
        library();
        show();
        // The title label matching the given title shows that the stub's current track has reached
        // the widget.
        until(() -> title.equals(text("mTrackLabelTitle")));
    }

    /** Runs the looper with a frame drawn at each step, as the screen would. */
    private void until(BooleanSupplier condition) {
        // Because a frame is drawn at each step, anything the widget advances while drawing also
        // moves on during the wait.
        Loop.until(condition, this::frame);
    }

    private void frame() {
        Canvas canvas = new Canvas(mScreen);
        // The screen is filled with black first, so pixels the widget leaves unpainted read as
        // black.
        canvas.drawColor(Color.BLACK);
        mWidget.draw(canvas);
    }

    private int pixel(int x, int y) {
        frame();
        // Alpha is forced to 255 so the result compares directly with Color.rgb values.
        return mScreen.getPixel(x, y) | 0xFF000000;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) {
        try {
            // getDeclaredField finds only fields declared in MusicWidgetView itself. Because of
            // the unchecked cast, a wrong T fails only where the result is used.
            java.lang.reflect.Field field = MusicWidgetView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T)field.get(mWidget);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(String label) {
        return this.<TextWidgetLabel>get(label).mTextView.getText().toString();
    }

    private Bitmap playImage() {
        return this.<Image>get("mPlayPauseButton").getBitmap();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are View pixels, the space in which Component.dispatchTouchEvent tests
        // its bounds.
        mWidget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private boolean key(int code) {
        // Only a key-down is sent. The result says whether the widget consumed the key, which
        // dpadMovesTheHighlight checks at both ends of the row.
        return mWidget.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private void send(String action, String title, String artist, int album) {
        mActivity.sendBroadcast(new Intent(action).putExtra("TRACK_NAME", title)
                .putExtra("ARTIST_NAME", artist).putExtra("ALBUM_ID", album));
        // Idling delivers the broadcast, so assertions made right after a send see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String TO_BE_PREPARED = "com.sonyericsson.music.TRACK_TO_BE_PREPARED";
    private static final String ERROR = "com.sonyericsson.music.PLAYBACK_ERROR";

    @Test
    public void showsItsFace() {
        show();
        settle();
        assertEquals(Color.rgb(32, 36, 40), pixel(8, 50)); // plate
        assertEquals(GENERIC_ART, pixel(50, 50));
        assertEquals(Color.rgb(200, 200, 200), pixel(279, 20)); // logo
        // (300, 83) lies on the empty progress bar, since nothing has played yet.
        assertEquals(Color.rgb(85, 85, 85), pixel(300, 83)); // progress bar
        for (int x : new int[] {PREV_X, PLAY_X, NEXT_X}) {
            assertEquals(BUTTON, pixel(x, BUTTONS_Y - 12));
        }
        // The artist label, the progress fill and the end glow must each carry exactly this
        // resource colour.
        int orange = mApp.getColor(R.color.walkman_orange);
        assertEquals(orange, this.<TextWidgetLabel>get("mTrackLabelArtist").mTextView
                .getCurrentTextColor());
        // The fill is tinted by a LightingColorFilter whose multiply colour is the theme colour.
        assertEquals(orange, ((LightingColorFilter)this.<NinePatchImage>get("mProgressFill")
                .getPaint().getColorFilter()).getColorMultiply());
        assertEquals(orange, this.<Image>get("mEndGlow").getBitmap().getPixel(5, 7));
    }

    @Test
    public void showsThePlayingTrackAndMovesOn() {
        showTrack("Morning Light");
        assertEquals("The Example Band", text("mTrackLabelArtist"));
        // TimeFormat gives 3:05 for any duration from 185000 to 185999 ms: 185 s is 3 minutes and
        // 5 seconds. The test waits because the duration may arrive after the title.
        until(() -> "3:05".equals(text("mDurationLabel")));

        mPlayer.play();
        // The pattern accepts 0:01 through 0:09, so at least one second must pass on the real
        // clock that Loop follows.
        until(() -> text("mElapsedLabel").matches("0:0[1-9]"));
        assertTrue(this.<Component>get("mProgressFill").getWidth() > 0);
    }

    @Test
    public void playAndPause() throws Exception {
        showTrack("Morning Light");
        tap(PLAY_X, BUTTONS_Y);
        tap(NEXT_X, BUTTONS_Y); // within 250 ms: dropped
        // The stub's state and the pause image must agree. settle() then confirms that the dropped
        // next never changed the track.
        until(() -> mPlayer.isPlaying() && playImage() == get("mPausedBitmap"));
        settle();
        assertEquals("Morning Light", mPlayer.getTrackName());

        // Sleeping 260 ms of real time clears the 250 ms window, so the following tap counts.
        Thread.sleep(260);
        tap(PLAY_X, BUTTONS_Y);
        until(() -> !mPlayer.isPlaying() && playImage() == get("mPlayBitmap"));

        Thread.sleep(260);
        mWidget.requestFocusFromTouch();
        // DPAD_CENTER acts on the focused control, which is play/pause right after focus, as
        // dpadMovesTheHighlight shows.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(mPlayer::isPlaying);
    }

    @Test
    public void nextAndPreviousFlipTheArt() throws Exception {
        showTrack("Morning Light");
        tap(NEXT_X, BUTTONS_Y);
        // The sign of mRotation gives the flip direction: it is positive after next and, below,
        // negative after previous.
        until(() -> mWidget.mRotation > 0);
        assertEquals("Long Road Home", mPlayer.getTrackName());
        // The test waits for the flip to end before tapping again, so the previous tap does not
        // land in the middle of an animation.
        until(() -> !mWidget.mIsAnimatingAlbum);

        Thread.sleep(260);
        tap(PREV_X, BUTTONS_Y);
        until(() -> mWidget.mRotation < 0);
        assertEquals("Morning Light", mPlayer.getTrackName());
    }

    @Test
    public void loadsTheAlbumArt() {
        showTrack("Morning Light");
        // The art loads off the main thread, so the test waits until its colour appears at (16,
        // 16).
        until(() -> pixel(16, 16) == Color.rgb(200, 40, 40));
        Image art = get("mAlbumArt");
        mWidget.requestLayout(); // the same size: nothing is built again
        settle();
        assertSame(art, get("mAlbumArt"));
        mWidget.getLayoutParams().height = 90; // a new size: the art is loaded again
        mWidget.requestLayout();
        // Matching the colour is not enough here: the art must also be a new object.
        until(() -> pixel(16, 16) == Color.rgb(200, 40, 40) && get("mAlbumArt") != art);

        mPlayer.next(); // wide art: letterboxed on black
        until(() -> pixel(50, 50) == Color.rgb(120, 220, 120));
        until(() -> !mWidget.mIsAnimatingAlbum);
        // (50, 16) lies above the wide art but inside the square area, so black there is the
        // letterbox.
        assertEquals(Color.BLACK, pixel(50, 16));

        mPlayer.next(); // no art
        until(() -> pixel(50, 50) == GENERIC_ART);
    }

    @Test
    public void followsThePlayersBroadcasts() {
        showTrack("Morning Light");
        mPlayer.play(); // sends started
        until(() -> playImage() == get("mPausedBitmap"));
        send(TRACK_STARTED, "Song A", "Artist A", 1);
        assertEquals("Song A", text("mTrackLabelTitle"));
        assertEquals("Artist A", text("mTrackLabelArtist"));
        mPlayer.pause(); // sends paused
        until(() -> playImage() == get("mPlayBitmap"));

        mWidget.onFocus(); // the first to-be-prepared after focus is skipped
        send(TO_BE_PREPARED, "Song B", "Artist A", 1);
        assertEquals("Song A", text("mTrackLabelTitle"));
        send(TO_BE_PREPARED, "Song B", "Artist A", 1);
        assertEquals("Song B", text("mTrackLabelTitle"));

        mWidget.onAlbumIdUpdated(-1); // a no-track reset, which prepared cancels
        send(TRACK_PREPARED, "Song C", "Artist A", 1);
        // Advances the looper clock by 800 ms, so anything the prepared broadcast posted with a
        // delay up to then has run, and the title must end as Song C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        settle();
        assertEquals("Song C", text("mTrackLabelTitle"));

        int asked = mIsPlayingCalls.get();
        // After an error broadcast, the widget asks the player again whether it is playing, which
        // shows up as a count above the one taken before.
        send(ERROR, null, null, -1);
        until(() -> mIsPlayingCalls.get() > asked);
    }

    @Test
    public void storageEventsAskForTheAlbumAgain() {
        // Registers one mounted volume at /storage/sd with Robolectric's StorageManager, so the
        // scanner broadcasts below can be matched against it.
        shadowOf(mApp.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolume("sd", new File("/storage/sd"), new File("/storage/sd"), "SD",
                        false, true, false, true, false, 0, UserHandle.of(0), null, null,
                        "mounted"));
        show();
        // The first question about the album id comes with the connection, before any storage
        // event.
        until(() -> mAlbumIdCalls.get() == 1);
        String[] always = {Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL,
                Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_UNMOUNTED};
        for (int i = 0; i < always.length; i++) {
            mActivity.sendBroadcast(new Intent(always[i], Uri.parse("file:///storage/other")));
            // The expected count is the connection's call plus one per action so far. For example,
            // the third action (i = 2) must bring the count to 4.
            int calls = i + 2;
            until(() -> mAlbumIdCalls.get() == calls);
        }
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.parse("file:///storage/sd/Music")));
        settle();
        // A scan finishing in a folder below the volume root asks nothing, so the count stays at
        // 5. A scan of the root itself brings it to 6.
        assertEquals(5, mAlbumIdCalls.get());
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.parse("file:///storage/sd")));
        until(() -> mAlbumIdCalls.get() == 6);
    }

    @Test
    public void tapOnTheArtOpensThePlayer() {
        show();
        // (50, 50) lies on the art. Activities are not yet checked for resolution, and the start
        // that is recorded names MusicActivity.
        tap(50, 50);
        assertEquals("com.sonyericsson.music.MusicActivity",
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(mApp).checkActivities(true);
        ComponentName player = new ComponentName("com.sonyericsson.music",
                "com.sonyericsson.music.PlayerActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(player, launcher);
        // Once activities must resolve and PlayerActivity is a launcher entry of the package, the
        // same tap starts PlayerActivity instead.
        tap(50, 50);
        assertEquals("com.sonyericsson.music.PlayerActivity",
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dpadMovesTheHighlight() {
        show();
        mWidget.requestFocusFromTouch();
        // Focus from touch starts the highlight on play/pause.
        assertEquals(FOCUSED, pixel(PLAY_X, BUTTONS_Y - 12));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(FOCUSED, pixel(PREV_X, BUTTONS_Y - 12));
        assertEquals(BUTTON, pixel(PLAY_X, BUTTONS_Y - 12));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(FOCUSED, pixel(11, 50)); // the ring round the art
        assertEquals(BUTTON, pixel(PREV_X, BUTTONS_Y - 12));
        // The art is the left end of the row, so a further left is not consumed and returns false.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));

        // Three rights move the highlight from the art to previous, then to play, then to next.
        for (int i = 0; i < 3; i++) {
            assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertNotEquals(FOCUSED, pixel(11, 50));
        assertEquals(FOCUSED, pixel(NEXT_X, BUTTONS_Y - 12));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));

        // Calls the widget's focus listener directly with false, as if focus were lost. The
        // highlight must then vanish.
        mWidget.getOnFocusChangeListener().onFocusChange(mWidget, false);
        assertEquals(BUTTON, pixel(NEXT_X, BUTTONS_Y - 12));
    }

    @Test
    public void lifecycleStopsAndReleases() {
        showTrack("Morning Light");
        mPlayer.play();
        // The test waits until the widget has set mWaitingInvalidate, which onPause must clear.
        until(() -> mWidget.mWaitingInvalidate);
        // A down with no up leaves the button pressed, so it shows the paused-pressed image.
        touch(MotionEvent.ACTION_DOWN, PLAY_X, BUTTONS_Y);
        assertSame(get("mPausedPressedBitmap"), playImage());

        mWidget.onPause();
        assertFalse(mWidget.mWaitingInvalidate);
        // onPause releases the held button, so it shows the plain paused image again.
        assertSame(get("mPausedBitmap"), playImage());
        settle();
        assertTrue(mPlayer.isPlaying()); // the cancel is no click
        send(TRACK_STARTED, "Song B", "Artist B", 1);
        // While paused, the widget does not apply broadcasts, so the title stays as it was.
        assertEquals("Morning Light", text("mTrackLabelTitle"));

        mWidget.onDefocus();
        // onDefocus unbinds the player, and exactly one unbound connection is recorded.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());

        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // art loads stay pending
        mWidget.onResume();
        // The new album id starts an art task, which the no-op executor never runs, so onDestroy
        // meets it pending.
        send(TRACK_STARTED, "Song C", "Artist C", 2);
        AsyncTask<?, ?, ?> artTask = get("mAlbumArtTask");
        mWidget.onDestroy();
        assertTrue(artTask.isCancelled());
        assertEquals(null, get("mAlbumArtTask"));
    }

    @Test
    public void rightToLeftMirrorsAllButTheButtonOrder() {
        // +ar adds Arabic, a right-to-left locale, to the qualifiers before the widget is created.
        RuntimeEnvironment.setQualifiers("+ar");
        showTrack("Morning Light");
        // x = 270 is 320 - 50, the mirror of an art point on the left side.
        until(() -> pixel(270, 16) == Color.rgb(200, 40, 40)); // the art is on the right
        assertEquals(Color.rgb(200, 200, 200), pixel(40, 20)); // the logo on the left

        // 320 - NEXT_X is 55, which is where next would sit if the row were mirrored. Previous
        // from the first track gives Quiet Room, so that button is still previous.
        tap(320 - NEXT_X, BUTTONS_Y); // the left button is still previous
        until(() -> "Quiet Room".equals(mPlayer.getTrackName()));

        Image glow = get("mEndGlow");
        // In the mirrored layout the glow keeps its 14-pixel height and still has colour at (5,
        // 7).
        assertEquals(14, glow.getHeight(), 0);
        assertNotEquals(0, glow.getBitmap().getPixel(5, 7));
    }

    @Test
    public void trackLabelRules() {
        showTrack("Morning Light");
        send(TRACK_STARTED, "Song A", "", 1);
        // An empty artist name shows the unknown_artist string.
        assertEquals(mApp.getString(R.string.unknown_artist), text("mTrackLabelArtist"));
        send(TRACK_STARTED, null, null, 1);
        // A null title and a null artist leave both labels empty rather than showing the
        // placeholder.
        assertEquals("", text("mTrackLabelTitle"));
        assertEquals("", text("mTrackLabelArtist"));
    }

    @Test
    public void progressStopsAtTheEndOfTheTrack() {
        showTrack("Morning Light");
        mWidget.onDurationUpdated(1000);
        mWidget.onPositionUpdated(5000);
        Component bar = get("mProgressBg");
        // A position beyond the duration (5000 against 1000) must stop the fill at the bar's full
        // inner width rather than five times that width.
        assertEquals(bar.getInnerWidth(), this.<Component>get("mProgressFill").getWidth(), 0);
    }
}
