/*
 * Stand-in for the music player's playback service. It plays through the tracks that it finds in
 * the media store (MediaStore.Audio.Media, in _id order) on the wall clock, and, like the player,
 * sends the broadcasts that the widget listens to when its state changes.
 */
package com.sonyericsson.music.stub;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sonyericsson.music.IPlayback;

import java.util.ArrayList;
import java.util.List;

public class PlaybackServiceStub extends IPlayback.Stub {
    public static final String TRACK_STARTED =
            "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";
    public static final String TRACK_PAUSED = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";
    public static final String TRACK_PREPARED = "com.sonyericsson.music.TRACK_PREPARED";

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION
    };

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** One row a track: _id, title, artist, album id, duration. */
    private final List<Object[]> mTracks = new ArrayList<Object[]>();
    private int mIndex;
    private boolean mPlaying;
    /** Position when play last started or the player paused. */
    private long mPositionBase;
    private long mStartedAt;

    /** Reads the library now, on the caller's thread. */
    public PlaybackServiceStub(Context context) {
        mContext = context;
        try (Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null,
                MediaStore.Audio.Media._ID)) {
            while (c.moveToNext()) {
                mTracks.add(new Object[] {
                        c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4)
                });
            }
        }
    }

    private Object field(int column, Object none) {
        return mTracks.isEmpty() ? none : mTracks.get(mIndex)[column];
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public synchronized void play() {
        if (!mPlaying && !mTracks.isEmpty()) {
            mPlaying = true;
            mStartedAt = System.currentTimeMillis();
            send(TRACK_STARTED);
        }
    }

    @Override
    public synchronized void pause() {
        if (mPlaying) {
            mPositionBase = getPosition();
            mPlaying = false;
            send(TRACK_PAUSED);
        }
    }

    @Override
    public void prev() {
        skip(-1);
    }

    @Override
    public void next() {
        skip(1);
    }

    private synchronized void skip(int step) {
        if (!mTracks.isEmpty()) {
            mIndex = (mIndex + step + mTracks.size()) % mTracks.size();
            mPositionBase = 0;
            mStartedAt = System.currentTimeMillis();
            send(TRACK_PREPARED);
            if (mPlaying) {
                send(TRACK_STARTED);
            }
        }
    }

    @Override
    public synchronized long getDuration() {
        return (Long)field(4, 0L);
    }

    /** Runs on the clock while playing, up to the track's end; kept while paused. */
    @Override
    public synchronized long getPosition() {
        if (!mPlaying) {
            return mPositionBase;
        }
        return Math.min(mPositionBase + System.currentTimeMillis() - mStartedAt, getDuration());
    }

    @Override
    public synchronized String getTrackName() {
        return (String)field(1, null);
    }

    @Override
    public synchronized String getArtistName() {
        return (String)field(2, null);
    }

    @Override
    public synchronized int getAlbumId() {
        return (Integer)field(3, -1);
    }

    @Override
    public synchronized int getTrackId() {
        return (Integer)field(0, -1);
    }

    /** Sends the broadcast from the main thread, as the player's own would arrive. */
    private void send(String action) {
        final Intent intent = new Intent(action)
                .putExtra("TRACK_NAME", getTrackName())
                .putExtra("ARTIST_NAME", getArtistName())
                .putExtra("ALBUM_ID", getAlbumId());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }
}
