// Stand-in for com.tonyodev.fetch2.Fetch (Fetch2 download manager): a small working download queue.
// Requests run on background threads (at most the configuration's concurrent limit at once, higher
// priority first) through the configured downloader, which really downloads over HTTP; enqueue
// results and listener events are posted to the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2.database.DownloadInfo;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

public interface Fetch {

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    /** Stops every download that has not finished; each one's listeners hear onCancelled. */
    Fetch cancelAll();

    /** Stops the queue: running downloads end, no more events are sent, later calls fail. */
    void close();

    boolean isClosed();

    final class Impl implements Fetch {
        /**
         * Progress events come at most every 300 ms, a fixed gap; real Fetch takes the progress
         * reporting interval from its configuration.
         */
        private static final long PROGRESS_INTERVAL_MS = 300;

        private final FetchConfiguration configuration;
        private final ThreadPoolExecutor executor;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Downloads are held only in memory, and only while they run; real Fetch keeps every
         * download in a database, so it survives restarts and can be looked up after it ends.
         */
        private final Map<Integer, AtomicBoolean> active = new ConcurrentHashMap<>();
        private final AtomicLong sequence = new AtomicLong();
        private volatile boolean closed;

        private Impl(FetchConfiguration configuration) {
            this.configuration = configuration;
            int threads = Math.max(1, configuration.concurrentLimit);
            this.executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
            this.executor.allowCoreThreadTimeOut(true);
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Impl(configuration);
        }

        private void checkOpen() {
            if (closed) throw new IllegalStateException("This fetch instance has been closed. Create a new instance.");
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            checkOpen();
            final DownloadInfo info = new DownloadInfo(request);
            final AtomicBoolean cancelled = new AtomicBoolean();
            if (active.putIfAbsent(request.getId(), cancelled) != null) {
                if (func2 != null) main.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
                return this;
            }
            if (func != null) main.post(() -> func.call(request));
            emit(l -> l.onAdded(info));
            // The waiting-on-network flag is always false because this queue never checks the
            // network or the request's network type; real Fetch holds a download until a network
            // that the request allows is available.
            emit(l -> l.onQueued(info, false));
            executor.execute(new Job(info, cancelled, sequence.getAndIncrement()));
            return this;
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            checkOpen();
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            checkOpen();
            listeners.remove(listener);
            return this;
        }

        @Override
        public Fetch cancelAll() {
            checkOpen();
            for (AtomicBoolean flag : active.values()) flag.set(true);
            return this;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            for (AtomicBoolean flag : active.values()) flag.set(true);
            listeners.clear();
            executor.shutdownNow();
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        private interface Event {
            void send(FetchListener listener);
        }

        private void emit(Event event) {
            main.post(() -> {
                if (closed) return;
                for (FetchListener l : listeners) event.send(l);
            });
        }

        /** One download; queued jobs run by priority, then in the order they came. */
        private final class Job implements Runnable, Comparable<Job> {
            final DownloadInfo info;
            final AtomicBoolean cancelled;
            final long order;

            Job(DownloadInfo info, AtomicBoolean cancelled, long order) {
                this.info = info;
                this.cancelled = cancelled;
                this.order = order;
            }

            @Override
            public int compareTo(Job other) {
                int byPriority = other.info.getRequest().getPriority().compareTo(info.getRequest().getPriority());
                return byPriority != 0 ? byPriority : Long.compare(order, other.order);
            }

            @Override
            public void run() {
                try {
                    if (cancelled.get()) {
                        emit(l -> l.onCancelled(info));
                        return;
                    }
                    final DownloadBlock block = new DownloadBlock() {
                        @Override
                        public int getDownloadId() {
                            return info.getId();
                        }

                        @Override
                        public int getBlockPosition() {
                            return 0;
                        }

                        @Override
                        public long getDownloadedBytes() {
                            return info.getDownloaded();
                        }
                    };
                    emit(l -> l.onStarted(info, Collections.singletonList(block), 1));
                    // Retries do not watch the network: with the flag set, a connection failure is
                    // tried twice more after sleeps of 2000 and 4000 ms. Real Fetch instead
                    // retries a download that failed for lack of network once the network comes
                    // back.
                    int attempts = configuration.retryOnNetworkGain ? 3 : 1;
                    for (int attempt = 1; ; attempt++) {
                        try {
                            transfer(block);
                            break;
                        } catch (IOException e) {
                            boolean connectionFailure = !(e instanceof Downloader.HttpStatusException)
                                    && !(e instanceof FileNotFoundException);
                            if (connectionFailure && attempt < attempts && !cancelled.get()) {
                                Thread.sleep(2000L * attempt);
                                continue;
                            }
                            info.setError(errorOf(e));
                            emit(l -> l.onError(info, info.getError(), e));
                            return;
                        }
                    }
                    if (cancelled.get()) {
                        emit(l -> l.onCancelled(info));
                    } else {
                        emit(l -> l.onCompleted(info));
                    }
                } catch (InterruptedException e) {
                    emit(l -> l.onCancelled(info));
                } finally {
                    active.remove(info.getId(), cancelled);
                }
            }

            private void transfer(DownloadBlock block) throws IOException {
                final long started = System.currentTimeMillis();
                final long[] lastReport = {0};
                configuration.downloader.transfer(info.getRequest(), new File(info.getFile()), new Downloader.Progress() {
                    @Override
                    public void onTotal(long total) {
                        info.setTotal(total);
                    }

                    @Override
                    public void onBytes(long downloaded) {
                        info.setDownloaded(downloaded);
                        long now = System.currentTimeMillis();
                        if (now - lastReport[0] < PROGRESS_INTERVAL_MS) return;
                        lastReport[0] = now;
                        long elapsed = Math.max(1, now - started);
                        long perSecond = downloaded * 1000 / elapsed;
                        long total = info.getTotal();
                        long eta = total > 0 && perSecond > 0 ? (total - downloaded) * 1000 / perSecond : -1;
                        emit(l -> l.onDownloadBlockUpdated(info, block, 1));
                        emit(l -> l.onProgress(info, eta, perSecond));
                    }
                }, cancelled);
            }
        }

        private static Error errorOf(IOException e) {
            if (e instanceof Downloader.HttpStatusException) {
                return ((Downloader.HttpStatusException) e).statusCode == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL;
            }
            if (e instanceof SocketTimeoutException) return Error.CONNECTION_TIMED_OUT;
            if (e instanceof UnknownHostException) return Error.UNKNOWN_HOST;
            if (e instanceof FileNotFoundException) return Error.FILE_NOT_CREATED;
            if (e instanceof java.net.ConnectException) return Error.NO_NETWORK_CONNECTION;
            return Error.UNKNOWN;
        }
    }
}
