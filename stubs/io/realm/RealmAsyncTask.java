// Stand-in for io.realm.RealmAsyncTask (Realm Java): handle of an executeTransactionAsync call.
package io.realm;

public interface RealmAsyncTask {
    /** Cancels the transaction if it has not started yet. */
    void cancel();

    boolean isCancelled();
}
