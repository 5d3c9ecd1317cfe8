/*
 * Holds the single handle to the bible.db SQLite file behind a reference count and a reentrant
 * lock. It also hands the notes, favorites and verse colors stored in that file to
 * VerseRepository. open and close must be paired: only the first open opens the file, and only the
 * close that brings the count to zero closes it. migrateNotes reads through the already-open
 * handle under the same lock, while deleteDatabase closes the file regardless of the count and
 * removes it.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import reina.valera.gratis1909.ApartRecibio;

import app.model.Verse;

public enum BibleDatabaseHelper {
    INSTANCE;

    /** Same object as INSTANCE, under the name other classes use. */
    public static final BibleDatabaseHelper instance = INSTANCE;
    /**
     * Null until the first successful open, and again after the last close, after deleteDatabase,
     * or when opening failed.
     */
    private volatile SQLiteDatabase database;
    private final AnalyticsLogger logger = AnalyticsLogger.INSTANCE;
    /**
     * A reference count: the first open opens the file and the matching last close closes it.
     * Every open needs one close.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Obtained lazily inside migrateNotes and reset to null at the end of every migrateNotes call.
     */
    private io.realm.Realm realm = null;

    public void close() {
    dbLock.lock();
        try {
            // An extra close with the count already at zero is ignored rather than driving the
            // count negative.
            if (openCount.get() > 0 && openCount.decrementAndGet() == 0) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Reentrant, so a thread already holding the lock may take it again.
     */
    private final ReentrantLock dbLock = new ReentrantLock();

    /**
     * Passes every notas row, in _id order, to saveNote, then turns every versiculos row with bis
     * = 1 or a non-zero mark into favorite and color calls. Any exception stops the rest of the
     * copy, is logged, and cancels an open Realm transaction; cursors and the Realm are closed in
     * every case. When the database is not open it only closes the Realm.
     */
    public void migrateNotes() {
        dbLock.lock();
        try {
            Cursor marks = null;
            Cursor notes = null;
            String[] notesField = {"book_number", "chapter", "verse", "text", "date"};
            if (database != null) {
                VerseRepository mainDAO = VerseRepository.INSTANCE;
                try {
                    notes = database.query("notas", notesField, null, null, null, null, "_id");
                    try {
                        // A failure to get the Realm is only reported; the copy still goes ahead.
                        if(realm == null){
                           realm = ApartRecibio.getRealm("user");
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    for (notes.moveToFirst(); !notes.isAfterLast(); notes.moveToNext()) {
                        mainDAO.saveNote(
                                notes.getInt(notes.getColumnIndexOrThrow("book_number")),
                                notes.getInt(notes.getColumnIndexOrThrow("chapter")),
                                notes.getInt(notes.getColumnIndexOrThrow("verse")),
                                notes.getString(notes.getColumnIndexOrThrow("text")),
                                notes.getString(notes.getColumnIndexOrThrow("date"))
                        );
                    }
                            String[] marksField = {"libro", "capitulo", "numero", "bis", "mark"};
                            marks = database.query("versiculos", marksField,
                                    "bis = 1 OR mark != 0", null, null, null, null);
                            for (marks.moveToFirst(); !marks.isAfterLast(); marks.moveToNext()) {
                                Verse bookInfo = mainDAO.getBookInfo(ApartRecibio.getAppContext(), marks.getInt(marks.getColumnIndexOrThrow("libro")));
                                // libro is turned into a book index through getBookInfo; a failed
                                // lookup falls back to index 1.
                                int bookIndex = bookInfo != null ? bookInfo.getIndex() : 1;
                                int chapter = marks.getInt(marks.getColumnIndexOrThrow("capitulo"));
                                int verse = marks.getInt(marks.getColumnIndexOrThrow("numero"));
                                // A row can carry both flags, e.g. bis = 1 and mark = 3 gives one
                                // toggleFavorite call and one setVerseColor call with 3.
                                if (marks.getInt(marks.getColumnIndexOrThrow("bis")) == 1) {
                                    mainDAO.toggleFavorite(bookIndex, chapter, verse);
                                }
                                int mark = marks.getInt(marks.getColumnIndexOrThrow("mark"));
                                if (mark != 0) {
                                    mainDAO.setVerseColor(bookIndex, chapter, verse, mark);
                                }
                            }

                } catch (Exception ex) {
                    logger.logEvent("DB Helper","Migrate db", "Error: " + ex);
                    // Cancels a transaction left open by the failed step before the Realm is
                    // closed below.
                    if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
                } finally {
                    if (notes != null) {
                        try {
                            notes.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (marks != null) {
                        try {
                            marks.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (realm != null && !realm.isClosed()) realm.close();
                    realm = null;
                }
            } else {
                if (realm != null && !realm.isClosed()) realm.close();
                realm = null;
            }
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * Closes the file even if other callers still hold opens and zeroes the count, so a later open
     * starts again from one and reopens the file.
     */
    public void deleteDatabase() {
        dbLock.lock();
        try {
            // Closes the database whatever the count, and clears the count before deleting the file.
            if (database != null) {
                database.close();
                database = null;
            }
            openCount.set(0);
            ApartRecibio.getAppContext().deleteDatabase("bible.db");
        } catch (Exception se) {
            File dbFile = ApartRecibio.getAppContext().getDatabasePath("bible.db");
            if (dbFile != null && dbFile.exists()) {
                if (!dbFile.delete()) {
                    FirebaseCrashlytics.getInstance().recordException(se);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(se);
            }
        }finally {
            dbLock.unlock();
        }
    }

    public void open() {
        dbLock.lock();
        try {
            // Only the step from zero to one opens the file. If opening throws, the count stays
            // raised while database stays null, so later opens do not retry until closes bring the
            // count back to zero.
            if (openCount.incrementAndGet() == 1) {
                try {
                    database = SQLiteDatabase.openDatabase(
                            ApartRecibio.getAppContext().getDatabasePath("bible.db").getAbsolutePath(),
                            null, SQLiteDatabase.OPEN_READWRITE);
                    database.execSQL("PRAGMA journal_mode=WAL;");
                } catch (SQLiteException ex) {
                    logger.logEvent("DB Helper","Open db", "Error: " + ex);
                }
            }
        }finally {
            dbLock.unlock();
        }
    }
}
