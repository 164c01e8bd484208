/*
 * Declares the callbacks through which the connection hands each playback fact to the widget one
 * value at a time, except onTrackInfoUpdated, which carries the artist and the track name together
 * in a single call.
 */
package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.net.Uri;

/** How MediaPlayerServiceConnection reports the playback service's answers. */
public interface MediaPlayerServiceConnectionListener {
    void onNotifyConnected(boolean notifyConnected);

    void onPlayingStateUpdated(boolean isPlaying);

    void onDurationUpdated(long duration);

    void onPositionUpdated(long position);

    void onTrackNameUpdated(String trackName);

    void onArtistNameUpdated(String artistName);

    void onAlbumIdUpdated(int albumId);

    void onTrackUriUpdated(Uri trackUri);

    void onTrackInfoUpdated(String artistName, String trackName);
}
