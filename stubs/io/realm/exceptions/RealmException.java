// Stand-in for io.realm.exceptions.RealmException (Realm Java): a misuse of the store, e.g. a class
// that is not part of the realm's schema.
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String message) {
        super(message);
    }

    public RealmException(String message, Throwable cause) {
        super(message, cause);
    }
}
