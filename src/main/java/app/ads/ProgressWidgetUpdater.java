/*
 * Publishes the reader's progress in the last opened book as one progress entity through
 * PublishClient. scheduleProgressUpdate queues the work on a single background thread. There,
 * publishLastBookProgress reads the last book id and read position from preferences, computes a
 * percentage, and builds a deep link and an image spec. It publishes only after the service
 * reports itself available. runSafely wraps the work so any exception is recorded instead of
 * escaping the task.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.StringIds;

import app.core.AppHelper;
import app.core.VerseRepository;

import app.model.Verse;

import cluster.EntityCluster;
import cluster.ImageSpec;

import entity.ProgressEntity;

import publish.PublishClient;
import publish.PublishRequest;

public enum ProgressWidgetUpdater {
    INSTANCE;

    /**
     * One worker thread, so queued updates run one at a time in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private void runSafely(Context context) {
        try {
            publishLastBookProgress(context);
        } catch (Exception throwable) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    private void publishLastBookProgress(Context context) {
        VerseRepository repository = VerseRepository.INSTANCE;
        AppHelper helper = AppHelper.INSTANCE;
        SharedPreferences appPreferences = helper.getPreferences(context);
        // Missing preferences or a stored id of 0 or less ends the update without publishing.
        int lastBookId = appPreferences != null ? appPreferences.getInt("lastBook", 0) : 0;
        if (lastBookId <= 0) {
            return;
        }
        Verse bookInfo = repository.getBookInfo(context, lastBookId);
        if (bookInfo == null) {
            return;
        }
        String bookCode = bookInfo.getBookCode();
        int totalVerses = bookInfo.getVerseCount();
        // The read position is stored as a string under last plus the book code, with 1 passed to
        // helper.parseIntOrDefault as the fallback.
        int lastReadVerse = helper.parseIntOrDefault(appPreferences.getString("last" + bookCode, "1"), 1);
        int progressPercent = 0;
        if (totalVerses > 0) {
            // The percentage is rounded, then clamped to 0..100. Verse 30 of 120 gives 25, while
            // 130 of 120 gives 108 and is clamped to 100. With no verse count it stays 0.
            progressPercent = (int) Math.round(lastReadVerse * 100.0 / totalVerses);
            if (progressPercent < 0) {
                progressPercent = 0;
            }
            if (progressPercent > 100) {
                progressPercent = 100;
            }
        }
        // Deep link back into the app at the last read position
        Uri shareUri = new Uri.Builder()
                .scheme(context.getPackageName())
                .authority("R")
                .appendQueryParameter("B", String.valueOf(lastBookId))
                .appendQueryParameter("C", String.valueOf(lastReadVerse))
                .build();
        // The image points at the app's own launcher foreground drawable, declared as 900 by 600.
        Uri imageUri = Uri.parse("android.resource://" + context.getPackageName() + "/drawable/ic_launcher_foreground");
        ImageSpec product = new ImageSpec.Builder()
                .setUri(imageUri)
                .setWidth(900)
                .setHeight(600)
                .build();
        ProgressEntity progressValue = new ProgressEntity.Builder()
                .setTitle(bookCode)
                .setImage(product)
                .setAppName(context.getString(StringIds.APP_NAME))
                .setActionUri(shareUri)
                .setProgressPercent(progressPercent)
                .build();
        EntityCluster widgetItem = new EntityCluster.Builder().addEntity(progressValue).build();
        PublishRequest updateRequest = new PublishRequest.Builder().setCluster(widgetItem).build();
        PublishClient progressClient = new PublishClient(context);
        // Publishing waits for isServiceAvailable. A failed check, or any result other than TRUE
        // including null, drops this update, and publish failures are only recorded.
        progressClient.isServiceAvailable().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            Boolean isAvailable = task.getResult();
            if (Boolean.TRUE.equals(isAvailable)) {
                progressClient.publish(updateRequest)
                        .addOnSuccessListener(unused -> {
                        })
                        .addOnFailureListener(exception -> com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception));
            }
        });
    }

    public void scheduleProgressUpdate( Context context) {
        if (context == null) {
            return;
        }
        // The queued task holds the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        // A shut-down executor would reject execute, so the call returns before queuing.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> runSafely(appContext));
    }
}
