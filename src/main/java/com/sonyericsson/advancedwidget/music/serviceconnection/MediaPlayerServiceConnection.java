/*
 * Wraps a bound IPlayback music service so callers can issue playback commands and queries without
 * blocking. bindToService starts and binds the service, and onServiceConnected sets mConnected and
 * tells the listener. Each public command posts an ActionTask to a private Worker. onExecute makes
 * the remote call on the background thread and stores the result. onFinish then hands that result
 * to the listener on the thread that built this object, holding mConnectionLock, which bind,
 * unbind and the service callbacks also take. Playback commands share one timestamp that throttles
 * them; queries are not throttled.
 */
package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.sonyericsson.advancedwidget.music.Worker;
import com.sonyericsson.music.IPlayback;

public class MediaPlayerServiceConnection implements ServiceConnection {

    /**
     * One remote call chosen by an action code; it reports its result, if there is one, through
     * whichever listener is current when it finishes.
     */
    protected class ActionTask extends Worker.Task {
        public static final int IS_PLAYING = 0;

        public static final int PLAY = 1;
        public static final int PAUSE = 2;
        public static final int PREV = 3;
        public static final int NEXT = 4;
        public static final int DURATION = 5;
        public static final int POSITION = 6;
        public static final int GET_TRACK_NAME = 7;
        public static final int GET_ARTIST_NAME = 8;
        public static final int GET_ALBUM_ID = 9;
        public static final int GET_TRACK_URI = 10;
        public static final int GET_TRACK_INFO = 11;

        private final int mAction;
        /**
         * Written by onExecute on the worker thread and read by onFinish afterwards.
         */
        private Object mResult;

        public ActionTask(int action) {
            mAction = action;
        }

        @Override
        public void onExecute() {
            // Reset to the sentinel first, so commands that return nothing, a disconnected
            // service, a track id of -1 or a RemoteException all leave NO_RESULT, and onFinish
            // then reports nothing.
            mResult = NO_RESULT;
            if (mConnected) {
                try {
                    switch (mAction) {
                        case IS_PLAYING:
                            mResult = mSemcService.isPlaying();
                            break;
                        case PLAY:
                            mSemcService.play();
                            break;
                        case PAUSE:
                            mSemcService.pause();
                            break;
                        case PREV:
                            mSemcService.prev();
                            break;
                        case NEXT:
                            mSemcService.next();
                            break;
                        case DURATION:
                            mResult = mSemcService.getDuration();
                            break;
                        case POSITION:
                            mResult = mSemcService.getPosition();
                            break;
                        case GET_TRACK_NAME:
                            mResult = mSemcService.getTrackName();
                            break;
                        case GET_ARTIST_NAME:
                            mResult = mSemcService.getArtistName();
                            break;
                        case GET_ALBUM_ID:
                            mResult = mSemcService.getAlbumId();
                            break;
                        case GET_TRACK_URI:
                            // A value of -1 means there is no current track; for an id of 42, the
                            // result is the external audio content URI with 42 appended.
                            final int trackId = mSemcService.getTrackId();
                            if (trackId != -1) {
                                mResult = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        trackId);
                            }
                            break;
                        case GET_TRACK_INFO:
                            // Both remote calls are evaluated before the TrackInfo is built, so a
                            // RemoteException from either one leaves NO_RESULT rather than a
                            // half-filled record.
                            mResult = new TrackInfo(
                                    mSemcService.getArtistName(),
                                    mSemcService.getTrackName()
                            );
                            break;
                        default:
                            break;
                    }
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "RemoteException on action: " + mAction, e);
                }
            }
        }

        @Override
        public void onFinish() {
            // Holding the lock keeps bindToService and unbindFromService from swapping or clearing
            // mListener while a result is dispatched; if the listener has been cleared, the result
            // is dropped.
            synchronized (mConnectionLock) {
                if (mListener != null && mResult != NO_RESULT) {
                    // Each cast expects the boxed type that onExecute stored for that action:
                    // Boolean, Long, Long, String, String, Integer or Uri.
                    switch (mAction) {
                        case IS_PLAYING:
                            mListener.onPlayingStateUpdated((Boolean) mResult);
                            break;
                        case DURATION:
                            mListener.onDurationUpdated((Long) mResult);
                            break;
                        case POSITION:
                            mListener.onPositionUpdated((Long) mResult);
                            break;
                        case GET_TRACK_NAME:
                            mListener.onTrackNameUpdated((String) mResult);
                            break;
                        case GET_ARTIST_NAME:
                            mListener.onArtistNameUpdated((String) mResult);
                            break;
                        case GET_ALBUM_ID:
                            mListener.onAlbumIdUpdated((Integer) mResult);
                            break;
                        case GET_TRACK_URI:
                            mListener.onTrackUriUpdated((Uri) mResult);
                            break;
                        case GET_TRACK_INFO:
                            final TrackInfo info = (TrackInfo) mResult;
                            mListener.onTrackInfoUpdated(info.mArtistName, info.mTrackName);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries both names from one GET_TRACK_INFO call so the listener receives them together.
         */
        class TrackInfo {
            String mArtistName;
            String mTrackName;

            public TrackInfo(String artistName, String trackName) {
                this.mArtistName = artistName;
                this.mTrackName = trackName;
            }
        }
    }

    public static final String LOG_TAG = "SemcMusicWidget";

    /* Minimum time in ms between playback commands; commands sent sooner are dropped */
    private static final int REPEAT_DELAY = 250;

    /**
     * A sentinel compared by identity; unlike null, it lets a genuine null from the service, such
     * as a missing track name, still reach the listener.
     */
    private static final Object NO_RESULT = new Object();

    /**
     * Volatile because the command methods and onExecute on the worker thread read it without
     * taking the lock.
     */
    private volatile boolean mConnected;

    private IPlayback mSemcService;

    /**
     * Serialises binding, unbinding, the service callbacks and result delivery.
     */
    private Object mConnectionLock = new Object();

    /**
     * True only while a bindService call has succeeded and unbindFromService has not yet undone
     * it; this keeps binds and unbinds paired.
     */
    private boolean mServiceBindSuccess = false;

    /**
     * Time in ms of the last accepted playback command; play, pause, prev and next all share it.
     */
    private long mLastTaskTimestamp;

    private MediaPlayerServiceConnectionListener mListener;

    private Worker mWorker;

    public MediaPlayerServiceConnection() {
        // The Worker's main-thread Handler takes the constructing thread's Looper, so this object
        // must be built on a thread that has one, and onFinish callbacks arrive on that thread.
        mWorker = new Worker(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Closes the worker thread.
     * Note: Pending and running tasks will not be executed.
     */
    public void close() {
        mWorker.close();
    }

    public void bindToService(Context context, MediaPlayerServiceConnectionListener listener) {
        synchronized (mConnectionLock) {
            this.mListener = listener;
            // Binds at most once until unbind; a repeated call only replaces the listener.
            if (!mServiceBindSuccess) {
                mServiceBindSuccess = context.bindService(getStartIntent(context), this,
                        Context.BIND_AUTO_CREATE);
            }
            // Clearing the throttle lets the first playback command after binding through at once.
            mLastTaskTimestamp = 0;
        }
    }

    public void unbindFromService(Context context) {
        synchronized (mConnectionLock) {
            if (mServiceBindSuccess) {
                context.unbindService(this);
                mServiceBindSuccess = false;
                mConnected = false;
            }
            this.mListener = null;
        }
        // Runs outside the lock; queued tasks are marked canceled and skipped, while a task
        // already running still finishes but finds no listener.
        mWorker.cancelAll();
    }

    /**
     * Starts the service with a separate intent and returns an action-only intent for binding; a
     * RuntimeException from startService is logged, and binding still goes ahead.
     */
    private Intent getStartIntent(Context context) {
        Intent intent = new Intent();
        // Set before the start, so that the bind reaches the service even if starting it fails.
        intent.setAction("com.sonyericsson.music.SERVICE");
        try {
            context.startService(new Intent("com.sonyericsson.music.SERVICE"));
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Problem starting the Music Service. " + e.getMessage());
        }
        return intent;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Queries return nothing directly; each posts a task whose result arrives later through the
     * listener, and calls made while disconnected are ignored.
     */
    public void isPlaying() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.IS_PLAYING));
        }
    }

    public void play() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PLAY);
        }
    }

    public void pause() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PAUSE);
        }
    }

    public void prev() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PREV);
        }
    }

    public void next() {
        if (mConnected) {
            postRepeatProtected(ActionTask.NEXT);
        }
    }

    private void postRepeatProtected(final int task) {
        // After PLAY is accepted at 1000 ms, a NEXT at 1200 ms fails the test 1200 > 1250 and is
        // dropped; one at 1251 ms is posted and moves the timestamp forward.
        if (System.currentTimeMillis() > (mLastTaskTimestamp + REPEAT_DELAY)) {
            mLastTaskTimestamp = System.currentTimeMillis();
            mWorker.post(new ActionTask(task));
        }
    }

    public void duration() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.DURATION));
        }
    }

    public void position() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.POSITION));
        }
    }

    public void getTrackName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_NAME));
        }
    }

    public void getArtistName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_ARTIST_NAME));
        }
    }

    public void getAlbumId() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_ALBUM_ID));
        }
    }

    public void getTrackInfo() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_INFO));
        }
    }

    /**
     * Unlike the other queries, this calls the service synchronously on the caller's thread and
     * returns -1 when disconnected or on RemoteException.
     */
    public int getTrackId() {
        try {
            if (mConnected) {
                return mSemcService.getTrackId();
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "getTrackId caught RemoteException.");
        }
        return -1;
    }

    public void getTrackUri() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_URI));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (mConnectionLock) {
            // asInterface adapts the binder; only a non-null result marks the connection usable
            // for commands.
            mSemcService = IPlayback.Stub.asInterface(service);
            if (mSemcService != null) {
                mConnected = true;
            }

            if (mListener != null) {
                mListener.onNotifyConnected(true);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (mConnectionLock) {
            // mServiceBindSuccess stays true here, so the binding is kept and Android calls
            // onServiceConnected again if the service comes back.
            mConnected = false;

            if (mListener != null) {
                mListener.onNotifyConnected(false);
            }
        }
    }
}
