// Stand-in for io.realm.exceptions.RealmMigrationNeededException (Realm Java): the fields stored in
// a realm file differ from the model class and the configuration does not allow deleting the file.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    private final String canonicalRealmPath;

    public RealmMigrationNeededException(String canonicalRealmPath, String message) {
        super(message);
        this.canonicalRealmPath = canonicalRealmPath;
    }

    public String getPath() {
        return canonicalRealmPath;
    }
}
