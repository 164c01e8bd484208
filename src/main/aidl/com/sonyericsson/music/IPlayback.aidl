package com.sonyericsson.music;

/** The music player's playback service, as the widget calls it. */
interface IPlayback {
    boolean isPlaying();
    void play();
    void pause();
    void prev();
    void next();
    long getDuration();
    long getPosition();
    String getTrackName();
    String getArtistName();
    int getAlbumId();
    int getTrackId();
}
