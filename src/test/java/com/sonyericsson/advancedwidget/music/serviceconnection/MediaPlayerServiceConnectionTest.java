/*
 * Tests MediaPlayerServiceConnection against an IPlayback built as a dynamic proxy and served
 * through Robolectric's bindService shadow. A second proxy catches the listener callbacks and
 * stores each one as a string such as "onTrackNameUpdated[null]", so each test compares a plain
 * list of reports. The cases cover binding when starting the service throws, calls made while
 * unbound, which results get reported, throttling of commands, and silence after unbinding.
 */
package com.sonyericsson.advancedwidget.music.serviceconnection;

import static com.sonyericsson.advancedwidget.music.Loop.settle;
import static com.sonyericsson.advancedwidget.music.Loop.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sonyericsson.music.IPlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceConnectionTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mReports = new CopyOnWriteArrayList<String>();
    /**
     * Counts the play and next calls that reach the player, the only commands the proxy counts.
     */
    private final AtomicInteger mCommands = new AtomicInteger();
    private final MediaPlayerServiceConnection mConnection = new MediaPlayerServiceConnection();
    /** Records each report as the method's name and its arguments. */
    private final MediaPlayerServiceConnectionListener mListener =
            (MediaPlayerServiceConnectionListener)Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class<?>[] {MediaPlayerServiceConnectionListener.class},
                    (proxy, method, args) -> mReports.add(
                            method.getName() + Arrays.toString(args)));

    @Before
    public void setUp() {
        // A player with no track name and no track (id -1), whose album id call fails.
        final IPlayback player = (IPlayback)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPlayback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAlbumId":
                            // The interface's methods declare RemoteException, so the proxy can
                            // throw it as is; the tests expect the failure to pass with no report.
                            throw new RemoteException("gone");
                        case "getTrackId":
                            // The boxed -1 unboxes to the int return value; for this track id, no
                            // URI report is expected.
                            return -1;
                        case "play":
                        case "next":
                            mCommands.incrementAndGet();
                            return null;
                        default:
                            // Null works only for object or void returns; a method returning a
                            // primitive that falls through to here would throw
                            // NullPointerException at the proxy.
                            return null;
                    }
                });
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sonyericsson.music.SERVICE"),
                new ComponentName("com.sonyericsson.music", "Playback"), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return player;
                    }
                });
    }

    private void connect() {
        mConnection.bindToService(mApp, mListener);
        // Waits for the successful connect report, then clears the list so each test sees only
        // what follows.
        until(() -> mReports.contains("onNotifyConnected[true]"));
        mReports.clear();
    }

    @Test
    public void bindsToThePlayerWhenItCannotBeStarted() {
        final List<Intent> bound = new CopyOnWriteArrayList<Intent>();
        // Starting the service is refused with IllegalStateException; the test expects the
        // connection to bind anyway, using the player's action.
        mConnection.bindToService(new ContextWrapper(mApp) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("not allowed to start service");
            }

            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                bound.add(service);
                return super.bindService(service, conn, flags);
            }
        }, mListener);
        assertEquals("com.sonyericsson.music.SERVICE", bound.get(0).getAction());
    }

    @Test
    public void nothingIsPostedWhileDisconnected() {
        // No bindToService has happened, so neither the query nor the command should post
        // anything.
        mConnection.getTrackName();
        mConnection.play();
        settle();
        assertEquals(List.of(), mReports);
        assertEquals(0, mCommands.get());
    }

    @Test
    public void reportsNullNamesButNoMissingTrackOrFailedCall() {
        connect();
        mConnection.getTrackUri();
        mConnection.getAlbumId();
        mConnection.getTrackName();
        // Waits for the first report, then settles so that any late report from the other two
        // calls would still show up.
        until(() -> !mReports.isEmpty());
        settle();
        assertEquals(List.of("onTrackNameUpdated[null]"), mReports);
    }

    @Test
    public void dropsCommandsCloserThan250Ms() throws Exception {
        connect();
        // next follows play within 250 ms and is expected to be dropped, leaving a single command.
        mConnection.play();
        mConnection.next();
        settle();
        assertEquals(1, mCommands.get());
        // 260 ms leaves a 10 ms margin over the 250 ms window.
        Thread.sleep(260);
        mConnection.next();
        until(() -> mCommands.get() == 2);
    }

    @Test
    public void noCallbackAfterUnbind() {
        connect();
        mConnection.getTrackName();
        // Unbinding right after the request means its answer must not reach the listener.
        mConnection.unbindFromService(mApp);
        settle();
        assertEquals(List.of(), mReports);
    }
}
