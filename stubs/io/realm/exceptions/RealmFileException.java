// Stand-in for io.realm.exceptions.RealmFileException (Realm Java): a realm file that cannot be
// opened, read or written (wrong encryption key, damaged file, I/O failure).
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {

    public enum Kind {
        /** The file could not be read or written, or its key does not match. */
        ACCESS_ERROR,
        /** The file is not a realm file or is damaged. */
        FORMAT_UPGRADE_REQUIRED
    }

    private final Kind kind;

    public RealmFileException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public RealmFileException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    @Override
    public String toString() {
        return super.toString() + " Kind: " + kind + ".";
    }
}
