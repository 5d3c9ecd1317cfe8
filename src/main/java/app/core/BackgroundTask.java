package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's replacement for AsyncTask: execute() runs onPreExecute on the calling thread,
 * doInBackground on a worker thread of its own, then hands the result to onPostExecute on the main
 * thread. Each instance runs once. shutdown() (or cancel(), which also interrupts the worker)
 * stops it, and a result that arrives after that is dropped; finish() only releases the worker once
 * the task has done its work.
 *
 * @param <T> the type of the background step's input and result (raw subclasses use Object)
 */
public abstract class BackgroundTask<T> {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final ExecutorService executor;
    private volatile boolean stopped = false;

    /** The worker runs at background thread priority. */
    protected BackgroundTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * @param threadPriority the worker's priority, as for Process.setThreadPriority (10 = background)
     */
    protected BackgroundTask(int threadPriority) {
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(() -> {
                Process.setThreadPriority(threadPriority);
                runnable.run();
            }, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs on the worker thread with a null input. */
    protected abstract T doInBackground(T input);

    /** Runs on the main thread with what doInBackground returned, unless the task was stopped. */
    protected void onPostExecute(T result) {
        finish();
    }

    /** Runs on the thread that calls execute, before the background step; a hook for subclasses. */
    protected void onPreExecute() {
    }

    /** Starts the task. A task that was shut down does nothing. */
    public void execute() {
        if (executor.isShutdown()) {
            return;
        }
        onPreExecute();
        executor.execute(() -> {
            if (stopped) {
                return;
            }
            final T result = doInBackground(null);
            MAIN_HANDLER.post(() -> {
                if (!stopped) {
                    onPostExecute(result);
                }
            });
        });
    }

    /** Stops the task: a pending result is dropped and the worker ends after its current step. */
    public void shutdown() {
        stopped = true;
        executor.shutdown();
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /** Like shutdown, and also interrupts the background step if it is still running. */
    public void cancel() {
        stopped = true;
        executor.shutdownNow();
    }

    /** Called by a subclass when its work is done: releases the worker thread. */
    protected void finish() {
        executor.shutdown();
    }
}
