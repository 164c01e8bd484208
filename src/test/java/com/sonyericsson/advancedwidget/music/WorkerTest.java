/*
 * Tests for Worker, a background task queue: ordering by priority, cancelling by task or by id,
 * handing off to the main thread, the static pool, and closing. Most tests first post a task that
 * blocks the worker thread on a latch, so later posts pile up in the queue before any of them
 * runs. Opening the latch then releases them together.
 */
package com.sonyericsson.advancedwidget.music;

import static com.sonyericsson.advancedwidget.music.Loop.settle;
import static com.sonyericsson.advancedwidget.music.Loop.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * A copy-on-write list, because onExecute writes from the worker thread while onFinish and the
     * assertions use the main thread.
     */
    private final List<String> mRan = new CopyOnWriteArrayList<String>();
    /**
     * Each postGate call replaces this latch, and openGateAndRun opens the latest one.
     */
    private CountDownLatch mGate;
    private final Worker mWorker = new Worker(Process.THREAD_PRIORITY_BACKGROUND);

    /** A task that records its name on the worker thread, and its finish on the main thread. */
    private Worker.Task task(final String name) {
        return new Worker.Task(name) {
            @Override
            public void onExecute() {
                mRan.add(name);
            }

            @Override
            public void onFinish() {
                mRan.add(name + " done");
            }
        };
    }

    /** Holds the worker thread until the gate opens, so that later posts queue up. */
    private void postGate() {
        // The latch is kept in a local so the blocking task waits on its own latch even after
        // mGate is replaced.
        final CountDownLatch gate = mGate = new CountDownLatch(1);
        mWorker.post(new Worker.Task() {
            @Override
            public void onExecute() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // An interrupt fails the test instead of letting the queued tasks run early.
                    throw new AssertionError(e);
                }
            }
        });
    }

    private void openGateAndRun() {
        // The latch must open before settling; otherwise the worker stays blocked and nothing
        // queued runs.
        mGate.countDown();
        settle();
    }

    @Test
    public void runsOneAtATimeHigherPriorityFirst() {
        postGate();
        // b and c share priority 5 and run in post order, ahead of a at 0; d, posted without a
        // priority, runs last. Each finish comes before the next task's execute.
        mWorker.post(task("a"), 0);
        mWorker.post(task("b"), 5);
        mWorker.post(task("c"), 5);
        mWorker.post(task("d"));
        openGateAndRun();
        until(() -> mRan.size() == 8);
        assertEquals(List.of("b", "b done", "c", "c done", "a", "a done", "d", "d done"), mRan);
    }

    @Test
    public void skipsCanceledTasks() {
        postGate();
        Worker.Task a = task("a");
        mWorker.post(a);
        Worker.Task b = task("b");
        b.setId("album");
        mWorker.post(b);
        Worker.Task c = task("c");
        c.setId("album");
        mWorker.post(c);
        mWorker.post(task("d"));
        mWorker.cancel(a);
        // The cast picks the overload taking an Object, which is expected to drop both tasks whose
        // id is "album".
        mWorker.cancel((Object)"album");
        openGateAndRun();
        assertEquals(List.of("d", "d done"), mRan);

        postGate();
        mWorker.post(task("e"));
        mWorker.post(task("f"));
        // e and f are still queued behind the gate and are dropped, so mRan keeps only d's two
        // entries.
        mWorker.cancelAll();
        openGateAndRun();
        assertEquals(List.of("d", "d done"), mRan);
    }

    @Test
    public void postOnMainThreadExecutesOnTheMainThread() {
        final Thread[] ran = new Thread[1];
        mWorker.postOnMainThread(new Worker.Task() {
            @Override
            public void onExecute() {
                ran[0] = Thread.currentThread();
            }
        });
        until(() -> ran[0] != null);
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
    }

    @Test
    public void poolHandsAWorkerOutOnce() {
        Worker pooled = Worker.obtain(7);
        // Releasing the same worker a second time must not put it in the pool twice; the third
        // obtain below checks this.
        Worker.release(pooled);
        Worker.release(pooled);
        // The pool is keyed by the argument, so asking for 8 does not return the worker released
        // under 7.
        assertNotSame(pooled, Worker.obtain(8));
        assertSame(pooled, Worker.obtain(7));
        assertNotSame(pooled, Worker.obtain(7));

        Worker.release(pooled);
        Worker.clearPool();
        assertNotSame(pooled, Worker.obtain(7));
    }

    @Test
    public void closeWhenEmptyRunsWhatIsQueuedAndClosedRunsNothing() {
        postGate();
        mWorker.post(task("a"));
        // Tasks already queued still run; the post that comes after this call is ignored.
        mWorker.closeWhenEmpty();
        openGateAndRun();
        mWorker.post(task("b"));
        settle();
        assertEquals(List.of("a", "a done"), mRan);

        Worker closed = new Worker(Process.THREAD_PRIORITY_BACKGROUND);
        // After close, a post runs nothing, even though the queue is empty.
        closed.close();
        closed.post(task("c"));
        settle();
        assertEquals(List.of("a", "a done"), mRan);
    }
}
