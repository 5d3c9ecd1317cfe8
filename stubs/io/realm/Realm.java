// Stand-in for io.realm.Realm (Realm Java), whose native core cannot run on a desktop JVM.
// A small working object store: each Realm instance is a handle on the data of one realm file
// (RealmStore), kept in memory while any instance of that file is open and written to the file on
// every commit, so it persists between runs. Objects found by queries are the stored objects
// themselves: changing them inside a transaction and committing stores the change, as with managed
// Realm objects. Unlike real Realm, a change made outside a transaction is not refused; it is
// stored with the next commit.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import io.realm.exceptions.RealmException;

public class Realm {

    private static volatile Context applicationContext;
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async-transaction");
        t.setDaemon(true);
        return t;
    });

    private final RealmConfiguration configuration;
    private RealmStore store;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** Must be called once before a RealmConfiguration is built; realm files go under the app's files folder. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Opens the realm file of the configuration, creating it when it does not exist. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration, RealmStore.acquire(configuration));
    }

    /**
     * Deletes the realm file and its auxiliary files. Returns false when there was nothing to delete.
     *
     * @throws IllegalStateException if an instance of this realm is still open.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        String path = configuration.getPath();
        if (RealmStore.isOpen(path)) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                    + "Remember to close() all the instances of the Realm before deleting its file: " + path);
        }
        boolean deleted = false;
        for (String suffix : new String[]{"", ".lock", ".note", ".tmp"}) {
            File f = new File(path + suffix);
            if (f.exists() && f.delete() && suffix.isEmpty()) deleted = true;
        }
        deleteRecursive(new File(path + ".management"));
        return deleted;
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        f.delete();
    }

    /** The classes of this realm's modules and the classes stored in its file. */
    public RealmSchema getSchema() {
        checkIfValid();
        return new RealmSchema(store.classNames());
    }

    public boolean isClosed() {
        return store == null;
    }

    /** Closes this instance; an open transaction is cancelled. */
    public void close() {
        if (store == null) return;
        if (inTransaction) cancelTransaction();
        RealmStore s = store;
        store = null;
        s.release();
    }

    // ---- transactions ----

    /** Starts a write transaction; waits while another instance of the same file is writing. */
    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        store.writeLock.lock();
        try {
            store.beginWrite();
        } catch (RuntimeException e) {
            store.writeLock.unlock();
            throw e;
        }
        inTransaction = true;
    }

    /** Writes every change made since beginTransaction to the realm file. */
    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commitWrite();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    /** Drops every change made since beginTransaction. */
    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.cancelWrite();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return store != null && inTransaction;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance of this realm, then calls
     * onSuccess or onError on the calling thread's Looper (the main Looper when it has none).
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction,
                                                 final Transaction.OnSuccess onSuccess,
                                                 final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final RealmConfiguration config = configuration;
        final Future<?> future = ASYNC.submit(() -> {
            Throwable failure = null;
            Realm background = null;
            try {
                background = Realm.getInstance(config);
                background.beginTransaction();
                transaction.execute(background);
                background.commitTransaction();
            } catch (Throwable e) {
                failure = e;
                if (background != null && background.isInTransaction()) background.cancelTransaction();
            } finally {
                if (background != null) background.close();
            }
            final Throwable error = failure;
            if (error == null && onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            } else if (error != null && onError != null) {
                handler.post(() -> onError.onError(error));
            } else if (error != null) {
                handler.post(() -> {
                    throw new RealmException("Async transaction failed", error);
                });
            }
        });
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    // ---- writing objects ----

    /**
     * Stores a copy of the object. When its class has a @PrimaryKey field and a row with that key
     * exists, that row takes the object's values instead.
     */
    public void insertOrUpdate(Object object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<?> type = object.getClass();
        store.checkInSchema(type);
        java.lang.reflect.Field key = RealmStore.primaryKey(type);
        synchronized (store) {
            List<Object> rows = store.rows(type);
            if (key != null) {
                Object keyValue = RealmStore.get(key, object);
                for (Object row : rows) {
                    if (row == object) return;
                    if (java.util.Objects.equals(RealmStore.get(key, row), keyValue)) {
                        RealmStore.copyFields(object, row);
                        return;
                    }
                }
            } else {
                for (Object row : rows) {
                    if (row == object) return;
                }
            }
            Object copy = RealmStore.newInstance(type);
            RealmStore.copyFields(object, copy);
            rows.add(copy);
        }
    }

    // ---- queries ----

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        store.checkInSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    RealmStore store() {
        checkIfValid();
        return store;
    }

    private void checkIfValid() {
        if (store == null) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
