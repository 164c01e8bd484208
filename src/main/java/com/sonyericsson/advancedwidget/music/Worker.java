package com.sonyericsson.advancedwidget.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * This class creates a new worker thread and handles asynchronous tasks.
 */
public final class Worker {
    protected static final boolean LOG = false;

    protected static final String THREAD_PREFIX = "Worker [";
    protected static final String THREAD_POSTFIX = "]";

    private static final String TAG = Worker.class.getSimpleName();
    private static final boolean ERROR_LOG = true;

    private static final int MAX_POOL_SIZE = 64;

    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    /**
     * Returns a worker with the given priority from the worker thread pool.
     * If no worker can be found in the pool a new worker with the given priority will be created.
     *
     * @param priority The priority of the worker.
     * @return Worker instance.
     * @see #release(Worker)
     */
    public static Worker obtain(int priority) {
        // Scans from the end and removes the match, so a pooled worker is never handed to two
        // callers. Priority must match exactly.
        synchronized (sPool) {
            final ArrayList<Worker> pool = sPool;
            for (int i = pool.size() - 1; i >= 0; --i) {
                final Worker w = pool.get(i);
                if (w.getPriority() == priority) {
                    return pool.remove(i);
                }
            }
            // A new worker needs a Looper on the calling thread; see the constructor.
            return new Worker(priority);
        }
    }

    /**
     * Releases a worker and add it to the worker thread pool.
     * This method will close the worker thread if maximum number
     * of worker threads has exceeded.
     *
     * @param w The worker that's released.
     * @see #obtain(int)
     */
    public static void release(Worker w) {
        synchronized (sPool) {
            if (w != null) {
                // At most 64 idle workers are kept. A closing worker, or one already pooled, is
                // not added again. Past the cap, the worker is closed once its queue drains.
                if (sPool.size() < MAX_POOL_SIZE) {
                    if (!w.mClosing && !sPool.contains(w)) {
                        sPool.add(w);
                    }
                } else {
                    if (ERROR_LOG) {
                        Log.w(TAG, "Worker thread pool is full.");
                    }
                    w.closeWhenEmpty();
                }
            }
        }
    }

    /**
     * Clears the worker thread pool.
     * Note: Running tasks will not be aborted.
     */
    public static void clearPool() {
        synchronized (sPool) {
            final ArrayList<Worker> pool = sPool;
            for (int i = pool.size() - 1; i >= 0; --i) {
                // close() takes the sPool lock again, which Java monitors allow. Its own remove
                // finds nothing, since the worker is already out.
                pool.remove(i).close();
            }
        }
    }

    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // A task canceled after setup skips onExecute but still gets onFinish. onFinish also
            // clears mExecutingTask, so later tasks can start.
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            mExecutingTask.onFinish();
            // Must be cleared before executeNextTask, which starts a task only while
            // mExecutingTask is null.
            mExecutingTask = null;
            executeNextTask();
        }
    };

    protected final String mWorkerName;
    protected final int mPriority;

    protected final PriorityQueue<Task> mTaskQueue;
    protected final HandlerThread mBackgroundThread;
    protected final Handler mBackgroundThreadHandler;
    protected final Handler mMainThreadHandler;

    protected int mSequenceIndex;
    protected Task mExecutingTask;

    private boolean mClosing;
    private boolean mClosed;

    /**
     * Creates a new worker thread with the specified priority.
     * @param priority The priority of the worker thread.
     * i.e. {@link android.os.Process#THREAD_PRIORITY_BACKGROUND}
     */
    public Worker(int priority) {
        mPriority = priority;
        // The no-arg Handler binds to the constructing thread's Looper; onFinish runs there.
        mMainThreadHandler = new Handler();
        mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;

        // Higher task priority first, then posting order
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                if (lhs.mPriority != rhs.mPriority) {
                    // E.g. lhs priority 5 and rhs priority 1 give 1 - 5 = -4, so lhs leaves the
                    // queue first. With equal priorities, the lower mSequence goes first.
                    return rhs.mPriority - lhs.mPriority;
                }
                return lhs.mSequence - rhs.mSequence;
            }
        });

        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();

        // getLooper() waits until the started thread has prepared its Looper; null means the
        // thread is no longer alive.
        Looper looper = mBackgroundThread.getLooper();
        if (looper != null) {
            mBackgroundThreadHandler = new Handler(looper);
        } else {
            throw new IllegalStateException("Thread looper is null.");
        }

        executeNextTask();
    }

    /**
     * Closes the worker thread.
     * Note: Pending and running tasks will not be executed.
     */
    public void close() {
        // Locks are taken sPool first, then mTaskQueue, here and in closeWhenEmpty; the reverse
        // order elsewhere could deadlock. mClosed stops executeNextTask from starting anything
        // more.
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;
                mClosed = true;

                quit();
            }
        }
    }

    /**
     * Closes this worker after all pending tasks have been executed.
     * The worker thread will be removed from the worker thread pool.
     */
    public void closeWhenEmpty() {
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;

                // With tasks still queued, executeNextTask completes the close once the queue runs
                // empty.
                if (mTaskQueue.isEmpty()) {
                    mClosed = true;
                    quit();
                }
            }
        }
    }

    /**
     * Executes the asynchronous task.
     *
     * @param task The task that's going to be executed.
     */
    public void post(Task task) {
        post(task, 0, false);
    }

    /**
     * @see #post(Task)
     *
     * @param task The task that's going to be executed.
     * @param priority The priority of the task.
     */
    public void post(Task task, int priority) {
        post(task, priority, false);
    }

    /**
     * @see #post(Task)
     *
     * @param task The task that's going to be executed.
     * @param interruptOnCancel True to interrupt the worker thread if the task is canceled.
     */
    public void post(Task task, boolean interruptOnCancel) {
        post(task, 0, interruptOnCancel);
    }

    /**
     * @see #post(Task, int)
     * @see #post(Task, boolean)
     *
     * @param task The task that's going to be executed.
     * @param priority The priority of the task.
     * @param interruptOnCancel True to interrupt the worker thread if the task is canceled.
     */
    public void post(Task task, int priority, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        synchronized (mTaskQueue) {
            // Reposting a task resets its cancel flag and gives it a fresh sequence number. A task
            // already queued is not added twice.
            task.mCanceled = false;
            task.mOnMainThread = false;
            task.mInterruptOnCancel = interruptOnCancel;
            task.mPriority = priority;
            // set sequence number
            task.mSequence = mSequenceIndex++;

            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }

        }

        // Called outside the queue lock. The task starts right away if the worker is idle;
        // otherwise it waits for the running task's onFinish.
        executeNextTask();
    }

    /**
     * @param task The task that's going to be executed.
     * @see #post(Task)
     */
    public void postOnMainThread(Task task) {
        postOnMainThread(task, 0, false);
    }

    /**
     * @see #postOnMainThread(Task)
     *
     * @param task The task that's going to be executed.
     * @param priority The priority of the task.
     */
    public void postOnMainThread(Task task, int priority) {
        postOnMainThread(task, priority, false);
    }

    /**
     * @see #postOnMainThread(Task)
     *
     * @param task The task that's going to be executed.
     * @param interruptOnCancel True to interrupt the worker thread if the task is canceled.
     */
    public void postOnMainThread(Task task, boolean interruptOnCancel) {
        postOnMainThread(task, 0, interruptOnCancel);
    }

    /**
     * @see #postOnMainThread(Task, int)
     * @see #postOnMainThread(Task, boolean)
     *
     * @param task The task that's going to be executed.
     * @param priority The priority of the task.
     * @param interruptOnCancel True to interrupt the worker thread if the task is canceled.
     */
    public void postOnMainThread(Task task, int priority, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        synchronized (mTaskQueue) {
            task.mCanceled = false;
            task.mOnMainThread = true;
            task.mInterruptOnCancel = interruptOnCancel;
            task.mPriority = priority;
            // set sequence number
            task.mSequence = mSequenceIndex++;

            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }

        executeNextTask();
    }

    /**
     * Cancels the posted task.
     *
     * @param task The task that's going to be canceled.
     */
    public void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            // Only sets the flag. A queued task is skipped when reached, and a running one is
            // interrupted only if it was posted with interruptOnCancel. onExecute must check
            // isCanceled or the interrupt to stop early.
            task.mCanceled = true;
            if (mExecutingTask == task) {
                if (task.mInterruptOnCancel) {
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancels the posted task.
     *
     * @param id The id of the task.
     */
    public void cancel(Object id) {
        if (id == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            // Only queued tasks are matched; the running task has already left the queue and keeps
            // running.
            for (Task task : mTaskQueue) {
                if (id.equals(task.mId)) {
                    task.mCanceled = true;
                }
            }
        }
    }

    /**
     * Cancels all pending tasks.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            // The running task is not in the queue and is not canceled here.
            for (Task task : mTaskQueue) {
                task.mCanceled = true;
            }
        }
    }

    /**
     * Gets the priority of the worker thread.
     *
     * @return The priority of the worker thread.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Gets the worker thread's name.
     *
     * @return The name of the worker thread.
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * @return The number of pending tasks.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * @return True if queue is empty, false otherwise.
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    protected void executeNextTask() {
        synchronized (mTaskQueue) {
            // Only one task runs at a time; the next one starts from the previous task's onFinish.
            if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                Task task;
                // Skip canceled tasks while more are pending
                do {
                    // The last remaining task is removed even if canceled and then dropped below,
                    // so canceled tasks never get onSetup or onFinish.
                    task = mTaskQueue.remove();
                } while (task.isCanceled() && !mTaskQueue.isEmpty());

                if (!task.isCanceled()) {
                    // onSetup runs on whatever thread called executeNextTask, with the queue lock
                    // held.
                    task.onSetup();

                    mExecutingTask = task;

                    if (task.mOnMainThread) {
                        synchronized (mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }

            // Finishes closeWhenEmpty once the queue is empty and the last task has finished;
            // quitting earlier would drop the task just posted to the worker thread.
            if (mClosing && mTaskQueue.isEmpty() && mExecutingTask == null) {
                mClosed = true;

                quit();
            }
        }
    }

    protected void quit() {
        // Quitting the Looper ends the background thread's loop; later posts to its Handler are
        // not delivered.
        Looper looper = mBackgroundThread.getLooper();

        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * This class represents an executable asynchronous task.
     */
    public static abstract class Task {
        final String mName;
        Object mId;
        boolean mOnMainThread;
        boolean mCanceled;
        boolean mInterruptOnCancel;
        int mPriority;
        int mSequence;

        /**
         * Creates a new asynchronous task without a name.
         */
        public Task() {
            this(null);
        }

        /**
         * Creates a new asynchronous task.
         *
         * @param name The name of the task.
         */
        public Task(String name) {
            this.mName = name;
        }

        /**
         * Sets the id of the task.
         * @param id The id.
         */
        public void setId(Object id) {
            // cancel(Object) matches ids with equals(), so every queued task with an equal id is
            // canceled together.
            this.mId = id;
        }

        /**
         * @return The task id.
         */
        public Object getId() {
            return mId;
        }

        /**
         * Should be overridden in subclass for long running execution.
         * This method will be called on the worker thread.
         */
        public abstract void onExecute();

        /**
         * This method will be called after {@link #onExecute()},
         * on the main thread.
         */
        public void onFinish() {
        }

        /**
         * Called when the task is taken from the queue, before {@link #onExecute()}.
         */
        public void onSetup() {
        }

        /**
         * @return Whether the task is canceled.
         * @see Worker#cancel(Task)
         */
        public boolean isCanceled() {
            return mCanceled;
        }
    } // Task
}
