/*
 * Draws a music playback widget onto a canvas through a tree of components built in createLayout,
 * and keeps it in step with a media player service and with playback and storage broadcasts.
 * Service listener callbacks and the broadcast receivers fill in the track names, album id,
 * duration and position. onDraw then works out progress from the wall clock and, while playing,
 * schedules its own redraw about once per second. Album art is decoded off the UI thread by at
 * most two queued AsyncTasks guarded by mAlbumArtLock, and a track change plays a flip-and-scale
 * animation that swaps the bitmap halfway through. The host calls onFocus to bind the service,
 * onResume to register receivers, onPause and onDefocus to undo these, and onDestroy to close the
 * service and cancel decodes; service requests that need components are skipped until onLayout has
 * built the layout.
 */
package com.sonyericsson.advancedwidget.music;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quadania.advancedwidget.Themer;
import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnection;
import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnectionListener;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Container;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.bidi.BidiUtils;

/**
 * This class draws the content in the Music widget and handles interactions with the Music
 * application, track info and album art etc.
 */
public class MusicWidgetView extends View implements MediaPlayerServiceConnectionListener {
    /**
     * Log tag, used when neither music activity can be launched.
     */
    private static final String TAG = MusicWidgetView.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    /** Button: for Album art */
    public static final int ALBUMART_BUTTON = 0;

    /** Button: for Previous message. */
    public static final int PREVIOUS_BUTTON = 1;

    /** Button: for start/pause message. */
    public static final int PLAY_BUTTON = 2;

    /** Button: for Next message. */
    public static final int NEXT_BUTTON = 3;

    // Intents from Music app
    private static final String TRACK_TO_BE_PREPARED_INTENT = "com.sonyericsson.music.TRACK_TO_BE_PREPARED";
    /**
     * Broadcast actions registered in registerBroadcastReceivers and dispatched by the receiver
     * built in createMediaPlayBackReceiver.
     */
    private static final String TRACK_PREPARED_INTENT = "com.sonyericsson.music.TRACK_PREPARED";
    private static final String TRACK_STARTED_INTENT = "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";
    private static final String TRACK_PAUSED_INTENT = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";
    private static final String TRACK_PLAYERROR_INTENT = "com.sonyericsson.music.PLAYBACK_ERROR";

    /**
     * Extras read by fetchTrackData; a missing album id is read as -1, which selects the default
     * artwork.
     */
    private static final String EXTRA_TRACK_NAME = "TRACK_NAME";
    private static final String EXTRA_ALBUM_ID = "ALBUM_ID";
    private static final String EXTRA_ARTIST_NAME = "ARTIST_NAME";

    /**
     * Static, so every instance of this view in the process shares the last names written;
     * updateTrackInfoIfNeeded compares incoming names with these to decide whether the track
     * changed.
     */
    private static String sTrackArtist;
    private static String sTrackTitle;

    // Position of elements in background bitmap.
    private static final float POSITION_NEXT_PREV_FROM_PLAY = 0.3f;

    /**
     * Wall-clock time in ms at which the next once-per-second progress redraw is due; onDraw posts
     * the invalidate at mNextTime minus now and then moves it on by 1000.
     */
    private long mNextTime = 0;

    /**
     * Root of the component tree; null until the first createLayout, and every draw goes through
     * it.
     */
    private Container mWidgetContainer;

    private MusicWidgetPlayButton mPlayPauseButton;
    private MusicWidgetButton mNextButton;
    private MusicWidgetButton mPreviousButton;

    /**
     * Set when the artist or title changes and cleared when a flip animation starts, so only a
     * real track change makes the album art flip.
     */
    boolean mTrackInfoUpdated = false;

    protected AlbumArtButton mAlbumArt;
    protected RotatingImage mAlbumArtHighlight;

    /**
     * Result of the most recent AlbumArtTask, or null when the album has no art;
     * updateAlbumArtBitmap shows it only while mLastAlbumId is not -1.
     */
    protected Bitmap mNewAlbumArt;
    /**
     * Generic artwork scaled to a square the size of the background's inner height; its size is
     * also the target size for every decoded cover.
     */
    protected Bitmap mDefaultAlbumArt;

    /**
     * Guards the running and queued task pair and the animation flags read in onDraw.
     */
    private final Object mAlbumArtLock = new Object();

    // Used for animation
    protected static final float MAX_SCALING = 0.15f;
    /**
     * Rotation in degrees around the Y axis applied to the album art during a flip; 0 when idle.
     */
    protected float mRotation = 0;
    /**
     * Scale factor applied to the album art during a flip; 1.0 when idle, peaking at 1 +
     * MAX_SCALING.
     */
    protected float mScaling = 1.0f;
    protected static final int NEXT = 0;
    protected static final int PREVIOUS = 1;
    /**
     * Direction of the last skip; PREVIOUS makes the flip turn the other way and is reset to NEXT
     * when a flip ends with no further work queued.
     */
    protected int mLatestSkip = NEXT;
    /**
     * Set when new art is ready or the default is shown; consumed on every pass of
     * updateAlbumArtAnimationStates.
     */
    protected boolean mAnimateAlbum = false;
    /**
     * True while a 550 ms flip is in progress; onDraw calls animateAlbumArt each frame while it
     * holds.
     */
    protected boolean mIsAnimatingAlbum = false;
    /**
     * Records that new art arrived for a changed track while a flip was running, so a second flip
     * starts once the first ends.
     */
    protected boolean mPendingAlbumAnimation = false;
    /**
     * True once the bitmap has been swapped in the current flip, so the swap happens only once.
     */
    protected boolean mAlbumArtUpdated = false;
    /**
     * Album whose art is in mNewAlbumArt; -1 means no album and forces the default artwork.
     */
    private int mLastAlbumId = -1;
    /**
     * Start time of the running flip in ms; 0 means the next animateAlbumArt call starts a new
     * one.
     */
    private long mAnimationStart = 0;

    private Container mTrackContainer;
    private TextWidgetLabel mTrackLabelArtist;
    private TextWidgetLabel mTrackLabelTitle;
    private Component mTrackArtistSpacer;
    private NinePatchImage mProgressFill;

    /**
     * Wall-clock time at which the track would have been at position 0, so elapsed time is now
     * minus this; 0 means unknown, and onDraw then skips the progress calculation.
     */
    private long mStartPlayTime;
    /**
     * Track length in ms; 0 when unknown, which disables progress updates.
     */
    private long mDuration;
    /**
     * Last position reported by the service, used to restart the progress clock when play is
     * pressed.
     */
    private long mNewPosition;
    /**
     * Set by onStart and onResume; onDraw updates labels, animation and progress only while it is
     * true.
     */
    private boolean mVisible;

    private Container mPlayControlContainer;

    private TextWidgetLabel mElapsedLabel;
    private TextWidgetLabel mDurationLabel;

    /**
     * Last progress value in 0..1, redrawn unchanged while paused.
     */
    private float mLastProgress;
    private NinePatchImage mProgressBg;
    private Image mEndGlow;
    private Image mWalkmanLogo;
    private NinePatchImage mBackground;
    /**
     * Sets the artist–title spacer width to twice the text size times this; a 20 px font gives 2 *
     * 20 * 0.28 = 11.2 px.
     */
    private static final float PADDING_MUSIC_LABELS = 0.28f;
    /**
     * Below 4 % progress the end glow is scaled and faded in proportion; at 2 % it is drawn at
     * half size and half alpha.
     */
    private static final float PROGRESS_TO_FULL_ALPHA = 0.04f;

    /**
     * Padding inside the background as a share of view height; a 200 px tall view gets 18 px.
     */
    private static final float MARGIN_FACTOR = 0.09f;

    /**
     * Decode currently running, or null when idle.
     */
    private AlbumArtTask mAlbumArtTask;

    /**
     * At most one decode waiting its turn; onPostExecute of the running task starts it.
     */
    private AlbumArtTask mNextAlbumArtTask;

    /**
     * Keeps register and unregister paired so neither receiver is registered or unregistered
     * twice.
     */
    private boolean mIsRegistered = false;

    Uri mCurrentTrackUri = null;

    /**
     * Its request methods return nothing used here; answers arrive later through the listener
     * callbacks implemented below.
     */
    private MediaPlayerServiceConnection mService;

    /**
     * Set at the end of createLayout; refresh, refreshTrackInfo and onPause check it before
     * touching components or the service.
     */
    private boolean mLayoutCreated;

    /**
     * True while mInvalidateRunnable is posted, so onDraw does not schedule a second tick.
     */
    boolean mWaitingInvalidate = false;
    /**
     * False on the first playing frame after a reset; that frame only sets it, and progress is
     * computed from the next frame on.
     */
    boolean mStartedProgress = false;

    private final BroadcastReceiver mMediaPlaybackListener;
    private final BroadcastReceiver mSDCardEventsListener;

    /**
     * Runs the once-per-second tick; the flag is cleared first so the onDraw it triggers may
     * schedule the next tick.
     */
    private final Runnable mInvalidateRunnable = new Runnable() {

        @Override
        public void run() {
            mWaitingInvalidate = false;
            postInvalidate();
        }
    };

    /**
     * Index of the keyboard-highlighted item, one of the *_BUTTON constants; focus gain sets it to
     * PLAY_BUTTON.
     */
    private int mCurrentHighlight;

    /**
     * Normal, pressed and focused images for each button; the focus and key handlers swap between
     * these sets.
     */
    private Bitmap mPreviousBitmap;
    private Bitmap mPreviousPressedBitmap;
    private Bitmap mPreviousHighlightBitmap;
    private Bitmap mNextBitmap;
    private Bitmap mNextPressedBitmap;
    private Bitmap mNextHighlightBitmap;

    private Bitmap mPlayBitmap;
    private Bitmap mPlayHighlightBitmap;
    private Bitmap mPauseHighlightBitmap;

    private Bitmap mPlayPressedBitmap;
    private Bitmap mPausedBitmap;
    private Bitmap mPausedPressedBitmap;

    /**
     * Pixels cut from the fill length so the glow sits at its end, computed as 1 + fill height *
     * glowXfactor.
     */
    private float mGlowXadjust;
    /**
     * Vertical offset of the glow from the top of the fill, computed as fill height * glowYfactor.
     */
    private float mGlowYadjust;

    /**
     * Current play state; set by the play button's refresh and cleared by the skip buttons so
     * progress stops until the service reports again.
     */
    private boolean mIsPlaying;

    /**
     * Posted 700 ms after the service reports album id -1; a TRACK_PREPARED broadcast removes it,
     * so it runs only if no track becomes ready within that time, and then it shows the default
     * artwork.
     */
    private final Runnable noTrackAvailable = new Runnable() {

        @Override
        public void run() {
            refreshTrackInfo();
            updateAlbumArt(mContext, -1);
            refresh();
            mFirstToBePrepared = false;
        }

    };

    /**
     * Set by onFocus so the first TRACK_TO_BE_PREPARED after binding is ignored; cleared when an
     * album id arrives or noTrackAvailable runs.
     */
    private boolean mFirstToBePrepared;

    /**
     * Right-to-left locale flag; mirrors the layout, the glow bitmap and the label anchoring.
     */
    private boolean mIsRtlAlphabet;

    private final Context mContext;

    /**
     * Decodes one album's cover to the size of mDefaultAlbumArt on a background thread and hands
     * it to the UI on completion.
     */
    private class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {

        private final int mAlbumId;

        public AlbumArtTask(int albumId) {
            mAlbumId = albumId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Decode album art with background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Stays null when the album has no cached art, which leads to the default artwork
            // being shown.
            Bitmap scaledAlbumArt = null;
            // Reads the default bitmap's size, so a task must not run before createLayout.
            int artSize = mDefaultAlbumArt.getWidth();
            int height = mDefaultAlbumArt.getHeight();
            Bitmap albumArt = getMediaStoreCachedAlbumArt(mContext, mAlbumId, artSize, height);
            if (albumArt != null) {
                scaledAlbumArt = Bitmap.createBitmap(artSize, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledAlbumArt);
                Rect rectangle = new Rect(0, 0, artSize, height);

                // Example: a 100x100 target has ratio 1.0; a 300x200 cover (1.5) gives a quota of
                // 1.5 and is letterboxed, while a 300x290 cover (1.034) is within 5 % and is
                // stretched to fill.
                float canvasAspectRatio = (float)artSize / height;
                float albumArtAspectRatio = (float)albumArt.getWidth() / albumArt.getHeight();

                float aspectQuota = albumArtAspectRatio / canvasAspectRatio;

                if (aspectQuota > 1.05f || aspectQuota < 0.95f) {
                    // The aspect ratio of the source image is way off.
                    // Needs fitting.
                    rectangle =
                            calculateFitRect(albumArt.getWidth(), albumArt.getHeight(), artSize,
                                    height);
                    // Black fills the bars left around the fitted rectangle.
                    canvas.drawARGB(255, 0, 0, 0);
                }
                // A null source rectangle draws the whole cover into the target rectangle, with
                // filtering for smoother scaling.
                canvas.drawBitmap(albumArt, null, rectangle, new Paint(Paint.FILTER_BITMAP_FLAG));
                // Only the scaled copy is kept, so the decoded source is recycled.
                albumArt.recycle();
            }

            return scaledAlbumArt;
        }

        @Override
        protected void onPostExecute(Bitmap albumArt) {
            // A cancelled task's bitmap is recycled and dropped instead of being shown.
            if (isCancelled() && albumArt != null) {
                albumArt.recycle();
                return;
            }
            // Runs on the UI thread: stores the result, flags the animation and starts the queued
            // task if there is one, so at most one decode runs at a time.
            mLastAlbumId = mAlbumId;
            mNewAlbumArt = albumArt;
            synchronized (mAlbumArtLock) {
                mAnimateAlbum = true;
                if (mNextAlbumArtTask != null) {
                    mAlbumArtTask = mNextAlbumArtTask;
                    mNextAlbumArtTask = null;
                    mAlbumArtTask.execute();
                } else {
                    mAlbumArtTask = null;
                }
            }
            mAnimateAlbum = true;
            // Triggers onDraw, where updateAlbumArtAnimationStates decides between a flip and a
            // plain swap.
            postInvalidate();
        }
    }

    /**
     * Maps each player broadcast to state updates; most branches end in refresh, which asks the
     * service for play state and track URI.
     */
    private BroadcastReceiver createMediaPlayBackReceiver() {
        BroadcastReceiver mediaPlaybackReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A started track carries its names and album id; the pause icon is shown at once,
                // without waiting for the service.
                if (action.equals(TRACK_STARTED_INTENT)) {
                    fetchTrackData(intent);
                    mPlayPauseButton.refresh(true);
                    refresh();
                } else if (action.equals(TRACK_PAUSED_INTENT)) {
                    // Paused: show the play icon and ask for the current position so the bar
                    // freezes at the real point.
                    mPlayPauseButton.refresh(false);
                    refresh();
                    mService.position();
                    mPlayPauseButton.refresh(false);
                    refresh();
                } else if (action.equals(TRACK_TO_BE_PREPARED_INTENT)) {
                    // The first such broadcast after onFocus is skipped once; later ones update
                    // the labels and art early.
                    if (!mFirstToBePrepared) {
                        fetchTrackData(intent);
                        refresh();
                    } else {
                        mFirstToBePrepared = false;
                    }
                } else if (action.equals(TRACK_PREPARED_INTENT)) {
                    // A track is ready, so the pending switch to default art is cancelled.
                    removeCallbacks(noTrackAvailable);
                    fetchTrackData(intent);
                    refresh();
                } else if (action.equals(TRACK_PLAYERROR_INTENT)) {
                    refresh();
                }
            }
        };
        return mediaPlaybackReceiver;
    }

    /**
     * Watches storage changes that can add or remove album art and re-requests the album id, which
     * leads onAlbumIdUpdated to reload or reset the art.
     */
    private BroadcastReceiver createSDCardEventsListener() {
        BroadcastReceiver sdcardListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean dataIsStoragePath = false;

                StorageManager storageManager =
                        (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume[] volumes = storageManager.getVolumeList();

                for (StorageVolume volume : volumes) {
                    if (intent.getData().toString().equals("file://" + volume.getPath())) {
                        dataIsStoragePath = true;
                        break;
                    }
                }

                // A finished media scan counts only for a known volume; removal, eject and unmount
                // count for any path.
                if ((action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) && dataIsStoragePath)
                        || action.equals(Intent.ACTION_MEDIA_REMOVED)
                        || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equals(Intent.ACTION_MEDIA_EJECT)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    mService.getAlbumId();
                }
            }
        };
        return sdcardListener;
    }

    /**
     * Creates the receivers and the service connection without registering or binding them; those
     * happen in onResume and onFocus. The listeners set here drive keyboard focus across the album
     * art and three buttons.
     */
    public MusicWidgetView(Context context) {
        super(context);
        Themer.setContext(context);
        mMediaPlaybackListener = createMediaPlayBackReceiver();
        mSDCardEventsListener = createSDCardEventsListener();

        mContext = context;
        mService = new MediaPlayerServiceConnection();
        mIsRtlAlphabet = BidiUtils.isRtlAlphabet(mContext);
        // Needed for the view to take focus and so receive the key events handled below.
        setFocusable(true);

        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always highlights the play button, whatever was highlighted
                // before.
                if (hasFocus) {
                    mCurrentHighlight = PLAY_BUTTON;

                    mPlayPauseButton.setStateImages(mPlayHighlightBitmap, mPlayHighlightBitmap,
                            mPauseHighlightBitmap, mPauseHighlightBitmap);
                    postInvalidate();
                } else {
                    // On losing focus only the currently highlighted item is returned to its
                    // normal images.
                    switch (mCurrentHighlight) {
                        case ALBUMART_BUTTON:
                            mAlbumArtHighlight.setVisible(false);
                            postInvalidate();
                            break;
                        case PREVIOUS_BUTTON:
                            mPreviousButton.setStateImages(mPreviousBitmap, mPreviousPressedBitmap);
                            postInvalidate();
                            break;
                        case PLAY_BUTTON:
                            mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                    mPausedBitmap, mPausedPressedBitmap);
                            postInvalidate();
                            break;
                        case NEXT_BUTTON:
                            mNextButton.setStateImages(mNextBitmap, mNextPressedBitmap);
                            postInvalidate();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Starts as true, so ACTION_UP events of the navigation keys are consumed as well.
                boolean keyHandled = true;

                switch (keyCode) {
                    // Left moves the highlight one step in the order album art, previous, play,
                    // next; for example from play it moves to previous.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                case ALBUMART_BUTTON:
                                    // Returning false at the left end lets the system move focus
                                    // out of the widget.
                                    keyHandled = false;
                                    break;
                                case PREVIOUS_BUTTON:
                                    mCurrentHighlight = ALBUMART_BUTTON;
                                    mAlbumArtHighlight.setVisible(true);
                                    mPreviousButton.setStateImages(mPreviousBitmap,
                                            mPreviousPressedBitmap);
                                    postInvalidate();
                                    break;
                                case PLAY_BUTTON:
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mPreviousButton.setStateImages(mPreviousHighlightBitmap,
                                            mPreviousHighlightBitmap);
                                    mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                            mPausedBitmap, mPausedPressedBitmap);
                                    postInvalidate();
                                    break;
                                case NEXT_BUTTON:
                                    mCurrentHighlight = PLAY_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                                            mPlayHighlightBitmap, mPauseHighlightBitmap,
                                            mPauseHighlightBitmap);
                                    mNextButton.setStateImages(mNextBitmap, mNextPressedBitmap);
                                    postInvalidate();
                                    break;
                            }
                        }

                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                case ALBUMART_BUTTON:
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mAlbumArtHighlight.setVisible(false);
                                    mPreviousButton.setStateImages(mPreviousHighlightBitmap,
                                            mPreviousHighlightBitmap);
                                    postInvalidate();

                                    break;
                                case PREVIOUS_BUTTON:
                                    mCurrentHighlight = PLAY_BUTTON;
                                    mPreviousButton.setStateImages(mPreviousBitmap,
                                            mPreviousPressedBitmap);
                                    mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                                            mPlayHighlightBitmap, mPauseHighlightBitmap,
                                            mPauseHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case PLAY_BUTTON:
                                    mCurrentHighlight = NEXT_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayBitmap, mPlayPressedBitmap,
                                            mPausedBitmap, mPausedPressedBitmap);
                                    mNextButton.setStateImages(mNextHighlightBitmap,
                                            mNextHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case NEXT_BUTTON:
                                    // Returning false at the right end lets focus leave the
                                    // widget.
                                    keyHandled = false;
                                    break;
                            }
                        }

                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Center or Enter clicks the highlighted item; the click handlers shown
                        // here ignore the 0, 0 coordinates.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                case ALBUMART_BUTTON:
                                    mAlbumArt.onClick(0, 0);
                                    break;
                                case PREVIOUS_BUTTON:
                                    mPreviousButton.onClick(0, 0);
                                    break;
                                case PLAY_BUTTON:
                                    mPlayPauseButton.onClick(0, 0);
                                    break;
                                case NEXT_BUTTON:
                                    mNextButton.onClick(0, 0);
                                    break;
                            }
                        }

                        break;
                    default:
                        keyHandled = false;
                }
                return keyHandled;
            }

        });
    }

    /**
     * All components are rebuilt when the view's frame changes, then refreshed from the service,
     * album art included.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Components depend on the view size, so the whole tree is rebuilt only when the frame
        // changes; the new labels start empty, hence the fresh requests for play state, track info
        // and album id.
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            createLayout();
            refresh();
            refreshTrackInfo();
            mService.getAlbumId();
        }
    }

    /**
     * Builds all widget components and marks the layout as created.
     */
    private void createLayout() {
        // Positions are derived from earlier components, so the order of construction matters:
        // background, album art, logo, progress bar, labels, buttons, time labels.
        Resources res = mContext.getResources();

        int width = getWidth();
        int height = getHeight();

        // The root is centred in the view.
        mWidgetContainer = new Container(width, height);
        mWidgetContainer.setPosition(width * 0.5f, height * 0.5f);

        // Get Dimensions
        float widgetFillX = res.getFraction(R.dimen.widgetfillx, 1, 0);
        float widgetFillY = res.getFraction(R.dimen.widgetfilly, 1, 0);
        int margin = res.getDimensionPixelSize(R.dimen.widget_margin);
        float widgetWidth = width * widgetFillX;
        float widgetHeight = height * widgetFillY;

        mBackground = new NinePatchImage(res, R.drawable.plate);

        mWidgetContainer.addChild(mBackground);

        // Content size is the filled area minus the margin on both sides.
        mBackground.setContentSize(widgetWidth - (2 * margin), widgetHeight - (2 * margin));
        float padding = MARGIN_FACTOR * height;
        mBackground.setMargin(padding);

        // Initialize default image.
        mDefaultAlbumArt = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
                R.drawable.artwork_generic2), (int)mBackground.getInnerHeight(),
                (int)mBackground.getInnerHeight(), true);

        // Configure AlbumArt group.
        mAlbumArt = new AlbumArtButton(this, mDefaultAlbumArt) {

            @Override
            public void onClick(float x, float y) {
                // Tapping the art launches the music activity in a new task, tries a second
                // activity name if the first is not found, and only logs if both fail.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName componentName =
                        new ComponentName("com.sonyericsson.music",
                                "com.sonyericsson.music.MusicActivity");
                intent.setComponent(componentName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Try launching PlayerActivity instead of MusicActivity
                    ComponentName componentName2 =
                            new ComponentName("com.sonyericsson.music",
                                    "com.sonyericsson.music.PlayerActivity");
                    intent.setComponent(componentName2);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        Log.d(TAG, "Unable to start MusicPlayer Activity");
                    }
                }
            }
        };

        // The focus frame is sized to the art and turned into a bitmap so it can rotate and scale
        // along with the art.
        NinePatchImage highlight = new NinePatchImage(res, R.drawable.focus_highlight);
        highlight.setContentSize(mAlbumArt.getWidth(), mAlbumArt.getHeight());
        mAlbumArtHighlight = new RotatingImage(highlight.createBitmap());
        mAlbumArt.addChild(mAlbumArtHighlight);

        mWidgetContainer.addChild(mAlbumArt);
        mAlbumArt.setPosition(mBackground.getInnerX(0.0f), mBackground.getInnerY(0.0f), 0, 0);

        // Configure walkman logo
        mWalkmanLogo = new Image(res, R.drawable.walkman_logo);
        mWidgetContainer.addChild(mWalkmanLogo);
        mWalkmanLogo.setPosition(mBackground.getInnerX(1.0f), mAlbumArt.getInnerY(0.0f), 1, 0);

        // Configure ProgressBar group.
        // the progress bar is inside background with padding.
        float progressWidth = mBackground.getInnerX(1.0f) - mAlbumArt.getX(1.0f) - padding;
        mProgressBg = new NinePatchImage(res, R.drawable.progressbar_bg);

        mWidgetContainer.addChild(mProgressBg);

        mProgressBg.setSize(progressWidth, mProgressBg.getHeight());
        mProgressBg.setPosition(mBackground.getInnerX(1.0f), mAlbumArt.getInnerY(1.0f), 1, 1);

        mProgressFill = new NinePatchImage(res, R.drawable.progressbar_fill);
        // The theme colour tints the fill by multiplying its RGB channels, with nothing added.
        int color = ColorizeUtils.getThemeColor(res);
        mProgressFill.getPaint().setColorFilter(new LightingColorFilter(color, 0));
        // The fill starts at zero width and is set by setProgress.
        mProgressFill.setSize(0, mProgressFill.getHeight());
        mProgressBg.addChild(mProgressFill);
        mProgressFill.setPivotPoint(0, 1f);
        mProgressFill.layout(mProgressBg, 0, 1f);

        mEndGlow = new Image(ColorizeUtils.createColorizedBitmap(res, R.drawable.progressbar_glow,
                color));
        mProgressBg.addChild(mEndGlow);

        // Raw float resource values are read into this TypedValue and scaled by the fill height;
        // with fill height 10 and glowXfactor 0.5, mGlowXadjust is 6.
        TypedValue outvalue = new TypedValue();// hold value for calc
        res.getValue(R.dimen.glowXfactor, outvalue, false);
        mGlowXadjust = 1 + (mProgressFill.getHeight() * outvalue.getFloat());

        res.getValue(R.dimen.glowYfactor, outvalue, false);
        mGlowYadjust = mProgressFill.getHeight() * outvalue.getFloat();

        // Configure Track/Artist label group.
        float textSizeinPixels = res.getDimensionPixelSize(R.dimen.tracklabel_textSize);

        mTrackLabelArtist = new TextWidgetLabel(mContext);

        mTrackLabelArtist.setTextSize(textSizeinPixels);
        mTrackLabelArtist.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelArtist.setTextColor(color);
        mTrackLabelArtist.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelArtist.mTextView.setHorizontalFadingEdgeEnabled(true);
        mTrackLabelArtist.setText(res, R.string.unknown_artist);

        mTrackLabelTitle = new TextWidgetLabel(mContext);

        mTrackLabelTitle.setTextSize(textSizeinPixels);
        mTrackLabelTitle.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelTitle.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelTitle.mTextView.setHorizontalFadingEdgeEnabled(true);

        // Fixed gap between artist and title, chained between them in updateTrackLabel.
        mTrackArtistSpacer = new Component();
        mTrackArtistSpacer.setSize(2 * mTrackLabelArtist.getTextSize() * PADDING_MUSIC_LABELS,
                mTrackLabelArtist.getHeight());

        mTrackContainer = new Container();
        mWidgetContainer.addChild(mTrackContainer);
        // Labels span from the art's right edge to the logo's left edge minus padding on both
        // sides, widened by 4 px and shifted 2 px left so the extra is split evenly.
        float trackLabelwidth =
                (mWalkmanLogo.getX(0.0f) - mAlbumArt.getX(1.0f) - (2 * padding) + 4);
        mTrackContainer.setSize(trackLabelwidth, mTrackLabelArtist.getHeight());
        mTrackContainer.setPosition(mAlbumArt.getX(1.0f) + padding - 2, mBackground.getInnerY(0.0f)
                - res.getInteger(R.integer.trackName_Y_adjstment), 0, 0);

        mTrackLabelArtist.setText("");

        mTrackContainer.addChild(mTrackLabelArtist);
        mTrackContainer.addChild(mTrackLabelTitle);
        mTrackContainer.addChild(mTrackArtistSpacer);

        // Configure play controls group.
        float buttonwidth = progressWidth;
        // Button row height is the gap between the bottom of the track labels and the top of the
        // progress bar.
        float buttonHeight = (mProgressBg.getY(0.0f) - mTrackContainer.getY(1.0f));
        mPlayControlContainer = new Container(buttonwidth, buttonHeight);

        mWidgetContainer.addChild(mPlayControlContainer);

        mPlayControlContainer.setPosition(mBackground.getInnerX(1.0f),
                mBackground.getHeight() * 0.021f, 1, 0.5f);
        mPlayBitmap = BitmapFactory.decodeResource(res, R.drawable.play_normal);
        mPlayPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.play_pressed);
        mPausedBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_normal);
        mPausedPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_pressed);
        mPlayPauseButton =
                new MusicWidgetPlayButton(this, mPlayBitmap, mPlayPressedBitmap, mPausedBitmap,
                        mPausedPressedBitmap);

        // Touch padding is 7.7 % of the row width; for a 162 px row that is about 12.5 px.
        float buttonPad = buttonwidth * 0.077f;
        mPlayPauseButton.setTouchPadding(buttonPad);

        mPlayHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.play_focused);
        mPauseHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.pause_focused);

        mPreviousBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_normal);
        mPreviousPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_pressed);
        mPreviousButton = new MusicWidgetButton(this, mPreviousBitmap, mPreviousPressedBitmap) {

            // Previous: ask the service to skip back, set the flip direction, push the next tick a
            // second ahead and stop the progress clock until a new play state arrives.
            @Override
            public void onClick(float x, float y) {
                mService.prev();
                mLatestSkip = PREVIOUS;

                mNextTime = System.currentTimeMillis() + 1000;

                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;

                mIsPlaying = false;
            }
        };
        // Previous and next sit at 30 % of the row width on each side of play; for 162 px that is
        // ±48.6 px.
        mPreviousButton.setPosition(-buttonwidth * POSITION_NEXT_PREV_FROM_PLAY, 0);
        mPreviousButton.setTouchPadding(buttonPad);

        mPreviousHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.previous_focused);

        mNextBitmap = BitmapFactory.decodeResource(res, R.drawable.next_normal);
        mNextPressedBitmap = BitmapFactory.decodeResource(res, R.drawable.next_pressed);

        mNextButton = new MusicWidgetButton(this, mNextBitmap, mNextPressedBitmap) {

            @Override
            public void onClick(float x, float y) {
                // Same as previous, but the flip turns the NEXT way.
                mService.next();
                mLatestSkip = NEXT;

                mNextTime = System.currentTimeMillis() + 1000;

                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;

                mIsPlaying = false;
            }
        };
        mNextButton.setPosition(buttonwidth * POSITION_NEXT_PREV_FROM_PLAY, 0);
        mNextButton.setTouchPadding(buttonPad);

        mNextHighlightBitmap = BitmapFactory.decodeResource(res, R.drawable.next_focused);

        mPlayControlContainer.addChild(mPreviousButton);
        mPlayControlContainer.addChild(mNextButton);
        mPlayControlContainer.addChild(mPlayPauseButton);

        mPlayPauseButton.setPreventLayoutMirroring(true);
        mPreviousButton.setPreventLayoutMirroring(true);
        mNextButton.setPreventLayoutMirroring(true);

        // Configure Track label group.
        mElapsedLabel = new TextWidgetLabel(mContext);

        mWidgetContainer.addChild(mElapsedLabel);

        textSizeinPixels = res.getDimensionPixelSize(R.dimen.timeLabel_textSize);
        mElapsedLabel.setTextSize(textSizeinPixels);
        mElapsedLabel.setPivotPoint(0.0f, 1.0f);
        // Elapsed time sits at the bar's left edge and duration at its right edge, both 17 % of
        // the background height above its bottom.
        mElapsedLabel.setPosition(mProgressBg.getX(0.0f) - 1, mBackground.getY(1.0f)
                - (mBackground.getHeight() * 0.17f));

        mElapsedLabel.setTextShadow(2, 1, 1, Color.BLACK);

        mDurationLabel = new TextWidgetLabel(mContext);

        mWidgetContainer.addChild(mDurationLabel);

        mDurationLabel.setTextSize(textSizeinPixels);
        mDurationLabel.setPivotPoint(1.0f, 1.0f);
        mDurationLabel.setPosition(mProgressBg.getX(1.0f) + 1, mBackground.getY(1.0f)
                - (mBackground.getHeight() * 0.17f));

        mDurationLabel.setTextShadow(2, 1, 1, Color.BLACK);

        // Hide elements until they are shown while drawing or on track updates.
        mTrackContainer.setVisible(false);
        mDurationLabel.setVisible(false);
        mElapsedLabel.setVisible(false);
        mProgressFill.setVisible(false);
        mEndGlow.setVisible(false);
        mAlbumArtHighlight.setVisible(false);

        // In right-to-left locales the whole tree is mirrored, and the glow is redrawn through a
        // 180° Y rotation into a new bitmap so it points toward the fill's new end.
        if (mIsRtlAlphabet) {
            mWidgetContainer.mirrorLayout();
            RotatingImage endGlowRI = new RotatingImage(mEndGlow.getBitmap());
            endGlowRI.setRotation(0, 180, 0);
            Bitmap mirrorGlow =
                    Bitmap.createBitmap((int)mEndGlow.getWidth(), (int)mEndGlow.getHeight(),
                            Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mirrorGlow);
            endGlowRI.onDraw(canvas, 0, 0);
            mEndGlow.setBitmap(mirrorGlow);
        }

        // Set last so the refresh calls gated on it run only once every component exists.
        mLayoutCreated = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The button row gets the touch first; the album art sees it only if no button consumed
        // it.
        return mPlayControlContainer.dispatchTouchEvent(event)
                || mAlbumArt.dispatchTouchEvent(event);
    }

    /**
     * Advances one frame of the 550 ms flip and must be called with mAlbumArtLock held, as onDraw
     * does. Past 90° the art faces away, so the bitmap is swapped then and 180° is added to draw
     * the new face front-on: at 300 ms the rotation is 136°, drawn as 316°.
     */
    protected void animateAlbumArt() {

        long now = System.currentTimeMillis();

        if (mAnimationStart == 0) {
            mAnimationStart = now;
            mAlbumArtUpdated = false;
        }

        // At the end the transform is reset and the swap forced if it was missed; the direction
        // returns to NEXT only if no further flip or decode is waiting.
        if ((now - mAnimationStart) > 550) {
            mAnimationStart = 0;
            mRotation = 0;
            mScaling = 1.0f;

            if (!mAlbumArtUpdated) {
                updateAlbumArtBitmap();
            }

            synchronized (mAlbumArtLock) {

                if (!mPendingAlbumAnimation && mAlbumArtTask == null)
                    mLatestSkip = NEXT;
                mIsAnimatingAlbum = false;
            }

        } else {
            calculateRotation(now - mAnimationStart);

            if (mRotation > 90) {
                if (!mAlbumArtUpdated) {
                    updateAlbumArtBitmap();
                    mAlbumArtUpdated = true;
                }
                mRotation += 180;
            }

            // mLatestSkip is PREVIOUS after the previous button and NEXT after next, so a skip
            // back flips the other way.
            if (mLatestSkip == PREVIOUS) {
                mRotation = -mRotation;
            }

        }

        mAlbumArt.setRotation(0, mRotation, 0);
        mAlbumArt.setScaling(mScaling);

        if (mAlbumArtHighlight.isVisible()) {
            mAlbumArtHighlight.setRotation(0, mRotation, 0);
            mAlbumArtHighlight.setScaling(mScaling);
        }

        // Schedules the next frame so the flip keeps running without waiting for the one-second
        // tick.
        invalidate();
    }

    /**
     * Three phases: 0–250 ms turns 0.48°/ms to 120° while scaling from 1.0 to 1.15; 250–375 ms
     * turns to 160° while shrinking 0.0005/ms; then about 0.114°/ms reaches 180° at 550 ms, where
     * the scale is 1.15 - 300 * 0.0005 = 1.0.
     */
    private void calculateRotation(long lasted) {

        if (lasted < 250) {
            mRotation = 0.48f * lasted;

            mScaling = 1.0f + (MAX_SCALING / 250f) * lasted;
        } else if (lasted < 375) {
            mRotation = 120.0f + 0.32f * (lasted - 250);

            mScaling = 1.15f - (lasted - 250) * 0.0005f;
        } else {
            mRotation = 160 + (0.8f / 7.0f) * (lasted - 375);

            mScaling = 1.15f - (lasted - 250) * 0.0005f;
        }
    }

    /**
     * Runs once per visible frame and decides how new art is shown. During a flip, new art for a
     * changed track is marked pending. When idle, a pending request flips only if non-default art
     * is involved and the image or track actually changed; otherwise fresh art flips on a track
     * change or is swapped in silently, for example late art for the same track.
     */
    protected void updateAlbumArtAnimationStates() {
        synchronized (mAlbumArtLock) {
            if (mIsAnimatingAlbum) {
                if (mAnimateAlbum && mTrackInfoUpdated) {

                    mPendingAlbumAnimation = true;
                }
            } else {
                if (mPendingAlbumAnimation) {
                    if (mNewAlbumArt != null || mAlbumArt.getImage() != mDefaultAlbumArt) {
                        if (mAlbumArt.getImage() != mNewAlbumArt || mTrackInfoUpdated) {
                            mIsAnimatingAlbum = true;
                            mTrackInfoUpdated = false;
                        }

                    }

                    mPendingAlbumAnimation = false;
                } else if (mAnimateAlbum) {
                    if (mTrackInfoUpdated) {
                        mIsAnimatingAlbum = true;
                        mTrackInfoUpdated = false;
                    } else {
                        updateAlbumArtBitmap();
                    }
                }
            }

            // Cleared on every pass, so each arrival of new art is judged only once.
            mAnimateAlbum = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only update the widget content while it is visible.
        if (mVisible) {

            // Shown on first visible draw; createLayout hides them.
            mElapsedLabel.setVisible(true);
            mDurationLabel.setVisible(true);
            mProgressFill.setVisible(true);

            updateAlbumArtAnimationStates();

            synchronized (mAlbumArtLock) {

                if (mIsAnimatingAlbum) {
                    animateAlbumArt();
                }
            }

            // While playing, each tick recomputes progress from the wall clock and posts the next
            // tick, unless one is already posted.
            if (mIsPlaying) {
                if (!mWaitingInvalidate) {
                    removeCallbacks(mInvalidateRunnable);

                    if (mStartedProgress && mStartPlayTime > 0 && mDuration > 0) {
                        long now = System.currentTimeMillis();
                        long elapsedTime = now - mStartPlayTime;

                        // Elapsed time more than 1.2 s past the duration means the stored start
                        // time no longer matches the playing track, so fresh track info and play
                        // state are requested.
                        if (elapsedTime > (mDuration + 1200)) {
                            refreshTrackInfo();
                            refresh();
                        }

                        // For example 90 000 ms elapsed of a 180 000 ms track gives 0.5.
                        float progress = (float)(elapsedTime) / mDuration;
                        mElapsedLabel.setText(TimeFormat.getFormattedTime(elapsedTime, false));
                        setProgress(progress);
                    } else {
                        // The first frame after a reset only arms the clock; progress starts on
                        // the next tick.
                        mStartedProgress = true;
                    }
                    // With mNextTime one second ahead the tick fires in 1000 ms; if it is already
                    // due, the tick fires in 100 ms, and the -1000 cancels the +1000 below so
                    // ticks are re-anchored at that moment.
                    long delay = mNextTime - System.currentTimeMillis();

                    if (delay < 0) {
                        delay = 100;
                        mNextTime = System.currentTimeMillis() + delay - 1000;
                    }

                    postDelayed(mInvalidateRunnable, delay);
                    mNextTime = mNextTime + 1000;
                    mWaitingInvalidate = true;
                }
            } else {
                // Paused: the last progress is redrawn (setProgress hides the glow when not
                // playing) and ticking stops.
                setProgress(mLastProgress);
                removeCallbacks(mInvalidateRunnable);

                mWaitingInvalidate = false;
                mStartedProgress = false;
            }
        }

        // The tree is drawn even when not visible, just without the updates above.
        mWidgetContainer.draw(canvas);
    }

    /**
     * Sets the progress according to the input parameter. It sets progress bar fill the
     * corresponding progress and places the end glow exactly on the end of the filled progress
     * bar.
     * 
     * @param progress The progress to set in 0..1
     */
    private void setProgress(float progress) {

        // Only values above 1 are clamped.
        if (progress > 1f) {
            progress = 1f;
        }

        mLastProgress = progress;

        float maxprogress = mProgressBg.getInnerX(1.0f);
        float minprogress = mProgressBg.getInnerX(0.0f);
        // For example an inner width of 160 px at progress 0.5 gives 80 px, minus mGlowXadjust 6
        // gives a fill of 74 px.
        float currentlength = Math.round((maxprogress - minprogress) * progress);

        if (mIsPlaying) {
            mEndGlow.setVisible(true);
            // At 0.02 the glow scale is 0.5 and alpha 127; the length round(3.2) = 3 minus 6 * 0.5
            // = 0 px.
            if (progress < PROGRESS_TO_FULL_ALPHA) {
                float glowScale = progress / PROGRESS_TO_FULL_ALPHA;
                mEndGlow.setScaling(glowScale);
                mEndGlow.setAlpha((int)(glowScale * 255));
                currentlength = currentlength - (mGlowXadjust * glowScale);
                if (currentlength < 0) {
                    currentlength = 0;
                }
            } else {
                mEndGlow.setAlpha(255);
                mEndGlow.setScaling(1);
                currentlength = currentlength - mGlowXadjust;
                if (currentlength < 0) {
                    currentlength = 0;
                }
            }
        } else {
            mEndGlow.setVisible(false);
        }

        mProgressFill.setSize(currentlength, mProgressFill.getHeight());

        // After mirroring the fill grows toward the left, so the glow goes at its left edge.
        if (mIsRtlAlphabet) {
            mEndGlow.setPosition(mProgressFill.getX(0), mProgressFill.getY(0.0f) + mGlowYadjust);
        } else {
            mEndGlow.setPosition(mProgressFill.getX(1), mProgressFill.getY(0.0f) + mGlowYadjust);
        }
    }

    /**
     * Updates artist/track information, based on the variables sTrackTitle and sTrackArtist.
     */
    private void updateTrackLabel() {
        // Null names become empty strings before display.
        if (sTrackArtist == null) {
            sTrackArtist = "";
        }
        if (sTrackTitle == null) {
            sTrackTitle = "";
        }
        mTrackLabelArtist.setText(sTrackArtist);
        mTrackLabelTitle.setText(sTrackTitle);

        float trackLabelWidth = mTrackContainer.getWidth();
        float spacing = mTrackArtistSpacer.getWidth();

        // The widths are read right after setText, so each label's own width is used as its ideal
        // width before being capped.
        float[] trackArtistWidth = calculateArtistTitleWidths(trackLabelWidth - spacing);
        float artistMaxWidth = trackArtistWidth[0];
        float titleMaxwidth = trackArtistWidth[1];

        mTrackLabelArtist.setSize(artistMaxWidth, mTrackLabelArtist.getHeight());
        mTrackLabelTitle.setSize(titleMaxwidth, mTrackLabelTitle.getHeight());

        // Total width of artist, spacer and title, used to centre the group.
        float trackStringWidth =
                mTrackLabelArtist.getWidth() + mTrackLabelTitle.getWidth()
                        + mTrackArtistSpacer.getWidth();
        float labelPivotx = 0;
        float anchorPointx = 0;
        float parentAnchor = 0.5f;
        if (mIsRtlAlphabet) {
            labelPivotx = 1;
            anchorPointx = 0;
            parentAnchor = 0.5f + (trackStringWidth / mTrackContainer.getWidth()) * 0.5f;
        } else {
            labelPivotx = 0;
            anchorPointx = 1;
            // Left-to-right: the artist's left edge starts at half the container minus half the
            // group; a 100 px group in 200 px starts at 0.25 and ends at 0.75. Right-to-left
            // mirrors this with the artist's right edge at 0.75.
            parentAnchor = 0.5f - (trackStringWidth / mTrackContainer.getInnerWidth()) * 0.5f;

        }

        mTrackLabelArtist.layoutInside(mTrackContainer, parentAnchor, 0.5f, labelPivotx, 0.5f);

        // The spacer and title are chained after the artist, each placed relative to the previous
        // one.
        mTrackArtistSpacer.layout(mTrackLabelArtist, anchorPointx, 0.5f, labelPivotx, 0.5f);

        mTrackLabelTitle.layout(mTrackArtistSpacer, anchorPointx, 0.5f, labelPivotx, 0.5f);

        // The track row becomes visible only while the widget is visible.
        if (mVisible) {
            mTrackContainer.setVisible(true);
        }
        postInvalidate();
    }

    /**
     * Returns a float[] containing the width for the artist and title label.
     * 
     * @param availableWidth The width available for both labels together.
     * @return The artist width and the title width.
     */
    private float[] calculateArtistTitleWidths(float availableWidth) {
        // With 200 px available: artist 150 and title 120 both exceed 100, so each gets 100;
        // artist 150 and title 40 gives the artist 160 and keeps 40; artist 60 and title 180 caps
        // the title at 140. If both fit, nothing changes.
        float textWidthArtist = mTrackLabelArtist.getWidth();
        float textWidthTitle = mTrackLabelTitle.getWidth();
        float maxArtistLength = textWidthArtist;
        float maxTrackLength = textWidthTitle;
        if ((textWidthArtist + textWidthTitle) > availableWidth) {
            if (textWidthArtist > availableWidth * 0.5f) {
                if (textWidthTitle > availableWidth * 0.5f) {
                    maxArtistLength = availableWidth * 0.5f;
                    maxTrackLength = availableWidth * 0.5f;
                } else {
                    maxArtistLength = availableWidth - textWidthTitle;
                }
            } else {
                maxTrackLength = availableWidth - textWidthArtist;
            }
        }

        return new float[] {
                maxArtistLength, maxTrackLength
        };
    }

    /**
     * Returns a formated string for Track Artist/Title.
     * 
     * @param tracklabelstring The string to be formated.
     * @param trackLabelWidth The max trackLabel width.
     * @return The formated string needed for the Track Artist/Title.
     */
    private String createTrackLabel(String tracklabelstring, float trackLabelWidth,
            TextPaint textPaint) {

        return (String)TextUtils.ellipsize(tracklabelstring, textPaint, trackLabelWidth,
                TextUtils.TruncateAt.END);
    }

    private void updateAlbumArt(final Context context, int albumId) {
        // Keeps the newest request and never more than two tasks. If A is running and B is queued,
        // a request for C cancels A, starts B and queues C.
        if (albumId != -1) {
            synchronized (mAlbumArtLock) {
                if (mAlbumArtTask == null) {
                    mAlbumArtTask = new AlbumArtTask(albumId);
                    mAlbumArtTask.execute();
                } else if (mNextAlbumArtTask == null) {
                    mNextAlbumArtTask = new AlbumArtTask(albumId);
                } else {
                    mAlbumArtTask.cancel(true);
                    mAlbumArtTask = mNextAlbumArtTask;
                    mNextAlbumArtTask = new AlbumArtTask(albumId);
                    mAlbumArtTask.execute();
                }
            }
        } else {
            // No album: the default art is shown at once and the animation flag is set so the next
            // draw can flip.
            mAnimateAlbum = true;
            mAlbumArt.setImage(mDefaultAlbumArt);
            mLastAlbumId = albumId;
        }
    }

    /**
     * Does nothing until a positive duration is known. Position 30 000 ms gives a start time of
     * now - 30 000, and the tick restarts one second from now.
     */
    private void updatePosition(long position) {
        if (mDuration > 0) {
            long now = System.currentTimeMillis();
            mStartPlayTime = now - position;

            // update mNextTime to trigger postInvalidate 1
            // second in the future for this updated time
            mNextTime = 1000 + now;

            removeCallbacks(mInvalidateRunnable);
            mWaitingInvalidate = false;
            mStartedProgress = false;
            mElapsedLabel.setText(TimeFormat.getFormattedTime(now - mStartPlayTime, false));

            // Positions of 500 ms or less draw the bar as empty.
            if (position > 500) {
                float progress = (float)(position) / mDuration;
                setProgress(progress);
            } else {
                setProgress(0);
            }
        }
    }

    /**
     * Answers come back through onTrackInfoUpdated, onDurationUpdated and onPositionUpdated.
     */
    private void refreshTrackInfo() {
        if (mLayoutCreated) {
            mService.getTrackInfo();

            mService.duration();
            mService.position();
        }
    }

    private static Bitmap getMediaStoreCachedAlbumArt(Context context, int album_id, int width,
            int height) {
        // Looks up the album's cached art file path in the MediaStore albums table by id; no row
        // or no cursor gives null.
        Cursor cursor =
                context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] {
                            MediaStore.Audio.Albums.ALBUM_ART
                        }, MediaStore.Audio.Albums._ID + " = ?",
                        new String[] {
                            String.valueOf(album_id)
                        }, null);

        Bitmap albumArt = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int albumArtCol = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the image size, so the second pass can subsample and
                    // avoid decoding the full cover.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cursor.getString(albumArtCol), options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize =
                            computeSampleSize(options.outWidth, options.outHeight, width, height);
                    albumArt = BitmapFactory.decodeFile(cursor.getString(albumArtCol), options);
                }
            } finally {
                // The cursor is closed even if decoding throws.
                cursor.close();
            }
        }
        return albumArt;
    }

    /**
     * Divides the dimension that will fill the target, so the decoded image stays at least about
     * the target size on that side. For 1000x800 to 200x200 the source is wider, so 800 / 200 = 4.
     * A source smaller than the target gives 0, which BitmapFactory treats as no subsampling.
     */
    private static int computeSampleSize(int width, int height, int targetWidth, int targetHeight) {
        float initialAspectRatio = (float)width / height;
        float targetAspectRatio = (float)targetWidth / targetHeight;

        // Change which dimension we're scaling based on our aspect ratio
        if (initialAspectRatio > targetAspectRatio) {
            return height / targetHeight;
        } else {
            return width / targetWidth;
        }

    }

    /**
     * Keeps a play pair and a pause pair of images and shows one pair according to mIsPlaying.
     */
    private class MusicWidgetPlayButton extends MusicWidgetButton {

        private Bitmap playReleased;
        private Bitmap playPressed;
        private Bitmap pauseReleased;
        private Bitmap pausePressed;

        public MusicWidgetPlayButton(MusicWidgetView view, Bitmap playReleased, Bitmap playPressed,
                Bitmap pauseReleased, Bitmap pausePressed) {
            super(view, playReleased, playPressed);
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
            this.setFiltering(true);
        }

        @Override
        public void onPress(float x, float y) {
            super.onPress(x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            super.onRelease(x, y);
        }

        @Override
        public void onClick(float x, float y) {
            // Toggles according to the current state; the icon itself changes when the service or
            // a broadcast reports the new state.
            if (mIsPlaying) {
                mService.pause();
            } else {
                mService.play();

                // update mStartPlayTime so that progress bar
                // animation (in onDraw()) looks more fluid
                long now = System.currentTimeMillis();
                // Restarts the progress clock from the last known position so the bar moves on at
                // once instead of waiting for the service.
                mStartPlayTime = now - mNewPosition;

                // update mNextTime to trigger postInvalidate 1
                // second in the future for this updated time
                mNextTime = 1000 + now;
                removeCallbacks(mInvalidateRunnable);

                mWaitingInvalidate = false;
                mStartedProgress = false;
            }
            updateImage();
        }

        public void refresh(boolean isPlaying) {

            // Playing shows the pause images; pausing shows the play images and resets the scale
            // to 1.
            if (isPlaying) {
                setStateImages(pauseReleased, pausePressed);
                mIsPlaying = true;
            } else {
                setStateImages(playReleased, playPressed);
                mIsPlaying = false;
                setScaling(1);
            }
        }

        public void setStateImages(Bitmap playReleased, Bitmap playPressed, Bitmap pauseReleased,
                Bitmap pausePressed) {
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
            // Reapplying the current state makes the new images show at once.
            refresh(mIsPlaying);
        }
    }

    /**
     * Stops updating the widget and unregisters the broadcast receivers.
     */
    public void onPause() {
        // Stop to updating widget.
        removeCallbacks(mInvalidateRunnable);

        mWaitingInvalidate = false;
        mStartedProgress = false;

        if (mLayoutCreated) {
            // A synthetic cancel releases any pressed button so it does not stay pressed.
            this.dispatchTouchEvent(MotionEvent
                    .obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
        }
        if (mIsRegistered) {
            // Unregister Music Intent Receivers
            mContext.unregisterReceiver(mMediaPlaybackListener);
            mContext.unregisterReceiver(mSDCardEventsListener);

            mIsRegistered = false;
        }
    }

    public void onStop() {
    }

    public void onStart() {

        // Both onStart and onResume mark the widget visible; nothing shown here clears the flag.
        mVisible = true;
    }

    public void onResume() {
        // Registration is guarded by mIsRegistered, so repeated resumes register once.
        registerBroadcastReceivers();

        mVisible = true;
    }

    public void onDefocus() {
        // Unbinding stops service callbacks; the cancel releases any pressed button.
        if (mService != null) {
            mService.unbindFromService(mContext);
        }

        if (mLayoutCreated) {
            this.dispatchTouchEvent(MotionEvent
                    .obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
        }
    }

    public void onFocus() {
        // Binds with this view as listener; onNotifyConnected then asks for the album id.
        mService.bindToService(mContext, this);
        mFirstToBePrepared = true;
    }

    private void registerBroadcastReceivers() {
        if (!mIsRegistered) {
            mIsRegistered = true;
            IntentFilter inf = new IntentFilter();
            inf.addAction(TRACK_STARTED_INTENT);
            inf.addAction(TRACK_PAUSED_INTENT);
            inf.addAction(TRACK_TO_BE_PREPARED_INTENT);
            inf.addAction(TRACK_PREPARED_INTENT);
            inf.addAction(TRACK_PLAYERROR_INTENT);

            // Changes in SD Card
            IntentFilter sdcardListenerIF = new IntentFilter();
            sdcardListenerIF.addAction(Intent.ACTION_MEDIA_REMOVED);
            sdcardListenerIF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sdcardListenerIF.addAction(Intent.ACTION_MEDIA_EJECT);
            sdcardListenerIF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdcardListenerIF.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Storage broadcasts carry a file URI, so without the file scheme this filter would
            // match none of them.
            sdcardListenerIF.addDataScheme("file");

            mContext.registerReceiver(mMediaPlaybackListener, inf);
            mContext.registerReceiver(mSDCardEventsListener, sdcardListenerIF);
        }
    }

    private void fetchTrackData(Intent intent) {

        // Reads album id and names from the broadcast extras; null names are handled in
        // updateTrackInfoIfNeeded.
        int album_Id = intent.getIntExtra(EXTRA_ALBUM_ID, -1);

        mService.getTrackUri();

        mNewArtistName = intent.getStringExtra(EXTRA_ARTIST_NAME);
        mNewTrackName = intent.getStringExtra(EXTRA_TRACK_NAME);

        updateTrackInfoIfNeeded();
        updateAlbumArt(mContext, album_Id);
        mService.duration();
        mService.position();
    }

    /**
     * Answers arrive through onPlayingStateUpdated and onTrackUriUpdated; the redraw is requested
     * even before layout.
     */
    public void refresh() {

        if (mLayoutCreated) {
            mService.isPlaying();
            mService.getTrackUri();
        }
        postInvalidate();
    }

    @Override
    public void onNotifyConnected(boolean notifyConnected) {
        // Asks for the album id on every notification, whatever its argument.
        mService.getAlbumId();
    }

    /**
     * Latest names from the service or broadcasts, committed to the static fields by
     * updateTrackInfoIfNeeded.
     */
    private String mNewArtistName;
    private String mNewTrackName;

    @Override
    public void onArtistNameUpdated(String artistName) {
        // A null name is ignored, so a partial update keeps the other stored name.
        if (artistName != null) {
            mNewArtistName = artistName;
            updateTrackInfoIfNeeded();
        }
    }

    @Override
    public void onTrackNameUpdated(String trackName) {
        if (trackName != null) {
            mNewTrackName = trackName;
            updateTrackInfoIfNeeded();
        }
    }

    @Override
    public void onTrackInfoUpdated(String artistName, String trackName) {
        mNewArtistName = artistName;
        mNewTrackName = trackName;
        updateTrackInfoIfNeeded();
    }

    @Override
    public void onAlbumIdUpdated(int albumId) {
        // A valid id reloads play state, track info and art; -1 waits 700 ms before falling back
        // to the default, giving a TRACK_PREPARED broadcast time to cancel it.
        if (albumId != -1) {
            refresh();
            refreshTrackInfo();
            updateAlbumArt(mContext, albumId);
            mFirstToBePrepared = false;
        } else {
            postDelayed(noTrackAvailable, 700);

        }
    }

    @Override
    public void onPlayingStateUpdated(boolean isPlaying) {
        mPlayPauseButton.refresh(isPlaying);
    }

    @Override
    public void onPositionUpdated(long position) {

        // Negative positions are ignored.
        if (position >= 0) {
            mNewPosition = position;

            updatePosition(position);
            postInvalidate();
        }
    }

    @Override
    public void onDurationUpdated(long duration) {
        mDuration = duration;
        // Resetting the start time makes onDraw skip progress until the next position update.
        mStartPlayTime = 0;

        // Unknown or zero duration clears both time labels and empties the bar.
        if (mDuration <= 0) {
            mDuration = 0;
            mDurationLabel.setText("");
            mElapsedLabel.setText("");

            setProgress(0f);
        } else {
            mDurationLabel.setText(TimeFormat.getFormattedTime(mDuration, false));
        }
    }

    @Override
    public void onTrackUriUpdated(Uri trackUri) {
        mCurrentTrackUri = trackUri;
    }

    private void updateTrackInfoIfNeeded() {
        // With a title, an empty, null or "<unknown>" artist becomes the localized unknown-artist
        // text; a real artist different from the stored one marks the track as changed. With no
        // title, both become empty, but a non-null artist is kept.
        if (mNewTrackName != null) {
            if (mNewArtistName != null && !mNewArtistName.equals("")
                    && !mNewArtistName.equals("<unknown>")) {
                if (!mNewArtistName.equals(sTrackArtist)) {
                    mTrackInfoUpdated = true;
                }
            } else {
                mNewArtistName = mContext.getResources().getString(R.string.unknown_artist);
            }
        } else {
            mNewTrackName = "";
            if (mNewArtistName == null) {
                mNewArtistName = "";
            }
        }

        // A different title also marks a change, for example the same artist with a new song.
        if (!mNewTrackName.equals(sTrackTitle)) {
            mTrackInfoUpdated = true;
        }

        sTrackArtist = mNewArtistName;
        sTrackTitle = mNewTrackName;

        updateTrackLabel();
    }

    private void updateAlbumArtBitmap() {
        if (mAlbumArt != null) {
            // New art is shown only when present and tied to a valid album; otherwise the default.
            // The identity checks skip setImage when that image is already set.
            if (mNewAlbumArt != null && mLastAlbumId != -1) {
                if (mAlbumArt.getImage() != mNewAlbumArt) {
                    mAlbumArt.setImage(mNewAlbumArt);
                }
            } else if (mAlbumArt.getImage() != mDefaultAlbumArt) {
                mAlbumArt.setImage(mDefaultAlbumArt);
            }
        }
    }

    /**
     * Fits the source inside the target keeping its ratio and centres it. 300x200 into 100x100
     * gives a height of 66 at top 17, bottom 83; 200x400 gives a width of 50 at left 25, right 75.
     * A bottom or right of 0 is raised to 1 so the rectangle is never empty.
     */
    private static Rect calculateFitRect(int width, int height, int targetWidth, int targetHeight) {
        float initialAspectRatio = (float)width / height;
        float targetAspectRatio = (float)targetWidth / targetHeight;

        Rect rect;
        if (initialAspectRatio > targetAspectRatio) {
            int scaledHeight = (int)(targetWidth / initialAspectRatio);
            rect = new Rect();
            rect.left = 0;
            rect.right = targetWidth;
            rect.top = (targetHeight - scaledHeight) / 2;
            rect.bottom = rect.top + scaledHeight;
            if (rect.bottom == 0) {
                rect.bottom = 1;
            }
        } else {
            int scaledWidth = (int)(targetHeight * initialAspectRatio);
            rect = new Rect();
            rect.left = (targetWidth - scaledWidth) / 2;
            rect.right = rect.left + scaledWidth;
            rect.top = 0;
            rect.bottom = targetHeight;
            if (rect.right == 0) {
                rect.right = 1;
            }
        }
        return rect;
    }

    public void onDestroy() {
        // Closes the service, then cancels both decodes without interrupting their threads.
        mService.close();
        synchronized (mAlbumArtLock) {
            if (mAlbumArtTask != null) {
                mAlbumArtTask.cancel(false);
                mAlbumArtTask = null;
            }
            if (mNextAlbumArtTask != null) {
                mNextAlbumArtTask.cancel(false);
                mNextAlbumArtTask = null;
            }
        }
    }
}
