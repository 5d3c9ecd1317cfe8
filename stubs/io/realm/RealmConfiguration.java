// Stand-in for io.realm.RealmConfiguration (Realm Java): where a realm file lives, its encryption
// key and the model classes (modules) it holds. Used by the stand-in store in Realm/RealmStore.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import io.realm.annotations.RealmModule;

public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";
    public static final int KEY_LENGTH = 64;

    private final File realmDirectory;
    private final String realmFileName;
    private final byte[] key;
    private final Set<Class<?>> modelClasses; // empty: every class may be stored
    private final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(Builder builder) {
        this.realmDirectory = builder.directory;
        this.realmFileName = builder.fileName;
        this.key = builder.key == null ? null : builder.key.clone();
        this.modelClasses = Collections.unmodifiableSet(new LinkedHashSet<>(builder.classes));
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    /** The absolute path of the realm file. */
    public String getPath() {
        // This stub returns the absolute path, while Realm's RealmConfiguration keeps the
        // canonical path. Here '..' parts and symbolic links in the folder or file name stay as
        // written, so two spellings of the same file give different paths and unequal
        // configurations.
        return new File(realmDirectory, realmFileName).getAbsolutePath();
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    /** The model classes named by the modules; empty when no module was given. */
    Set<Class<?>> getModelClasses() {
        return modelClasses;
    }

    byte[] keyOrNull() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RealmConfiguration)) return false;
        RealmConfiguration that = (RealmConfiguration) o;
        return getPath().equals(that.getPath()) && Arrays.equals(key, that.key)
                && modelClasses.equals(that.modelClasses)
                && deleteRealmIfMigrationNeeded == that.deleteRealmIfMigrationNeeded;
    }

    @Override
    public int hashCode() {
        return getPath().hashCode() * 31 + Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return "realmDirectory: " + realmDirectory + "\nrealmFileName : " + realmFileName
                + "\nencrypted: " + (key != null) + "\nmodelClasses: " + modelClasses;
    }

    public static class Builder {
        private File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private byte[] key;
        private final Set<Class<?>> classes = new LinkedHashSet<>();
        private boolean deleteRealmIfMigrationNeeded;

        /** The file goes to the app's files folder; Realm.init must have been called. */
        public Builder() {
            Context context = Realm.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.directory = context.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("A non-null key must be provided");
            }
            if (key.length != KEY_LENGTH) {
                throw new IllegalArgumentException(String.format(java.util.Locale.US,
                        "The provided key must be %s bytes. Yours was: %s", KEY_LENGTH, key.length));
            }
            this.key = key.clone();
            return this;
        }

        /** Replaces the modules: the realm then holds only the classes named by their @RealmModule. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            addModule(baseModule);
            if (additionalModules != null) {
                for (Object module : additionalModules) {
                    addModule(module);
                }
            }
            return this;
        }

        private void addModule(Object module) {
            if (module == null) {
                throw new IllegalArgumentException("Module is null");
            }
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module.getClass().getCanonicalName()
                        + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            // A module with allClasses adds no class here, so it stands for every class only while
            // no other module names classes. Mixed with a module that lists classes, this stub
            // keeps only the listed ones, whereas in Realm an allClasses module still brings in
            // every model class.
            if (!annotation.allClasses()) {
                classes.addAll(Arrays.asList(annotation.classes()));
            }
        }

        /** A realm whose stored fields differ from the model classes is deleted instead of failing. */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
