/*
 * Installs bundled database content once by copying each asset into a temp folder under the files
 * directory. If a checksum string resource is set, it then verifies the package-named zip against
 * it. Next it extracts every password-protected archive into the files directory, reporting
 * percentages through the callback. Percentages divide by a pre-count from countEntries that uses
 * the same entry filter as extraction. After extraction it stores the version code in preferences
 * and marks the install done. A scheduled task deletes the temp folder ten seconds after every
 * attempt that gets past the ready check.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import app.StringIds;

import callbacks.ProgressCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import reina.valera.gratis1909.ApartRecibio;

import app.ads.AppUtils;

/**
 * A single-element enum gives one shared installer that holds no mutable state, only references to
 * other singletons.
 */
public enum DatabaseInstaller {
    INSTANCE;

    private final AppHelper helper = AppHelper.INSTANCE;
    private final AppUtils fileHelper = AppUtils.INSTANCE;

    public void installDatabase(ProgressCallback progressCallback) {
        // When the database is already flagged ready, the callback gets onComplete and nothing is
        // copied, extracted or cleaned up.
        if (ApartRecibio.databaseReady) {
            if (progressCallback != null) {
                progressCallback.onComplete();
            }
            return;
        }

        Context context = ApartRecibio.getAppContext();
        String basePath = ApartRecibio.getFilesDirPath();
        // Paths below are built by string concatenation, so the slash matters: "/x/files" becomes
        // "/x/files/" and the temp folder is "/x/files/temp", not "/x/filestemp".
        if (!basePath.endsWith("/")) basePath += "/"; // safe guard
        File tempDir = new File(basePath + "temp");

        try {
            // If the folder cannot be created the install stops before any copying, but the
            // finally block still schedules cleanup.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                if (progressCallback != null) progressCallback.onError("Can't create temp directory: " + tempDir.getAbsolutePath());
                FirebaseCrashlytics.getInstance().log("Can't create temp directory: " + tempDir.getAbsolutePath());
                return;
            }

            // Each listed asset is copied under its own name; copy errors are logged inside
            // copyAssetToFile and do not stop this loop.
            List<String> assetFiles = helper.listAssets(context);
            for (String assetName : assetFiles) {
                File outputFile = new File(tempDir, assetName);
                this.copyAssetToFile(context, assetName, outputFile);
            }

            // An empty checksum resource skips verification. Otherwise the copied asset named
            // after the package, e.g. "a.b.c.zip", must exist and match, and a mismatching file is
            // deleted before onError.
            String zipChecksum = context.getString(StringIds.ZIP_CHECKSUM);
            if (!zipChecksum.isEmpty()) {
                String zipFileName = context.getPackageName() + ".zip";
                File zipFile = new File(tempDir, zipFileName);
                if (!zipFile.exists()) {
                    if (progressCallback != null) progressCallback.onError("Zip file not found: " + zipFileName);
                    FirebaseCrashlytics.getInstance().log("Zip file not found: " + zipFileName);
                    return;
                }
                if (!fileHelper.verifyChecksum(zipFile, zipChecksum)) {
                    FirebaseCrashlytics.getInstance().log("ZIP checksum mismatch: " + zipFileName);
                    zipFile.delete();
                    if (progressCallback != null) progressCallback.onError("Checksum verification failed");
                    return;
                }
            }

            // countEntries returns at least 1, so the divisions below never divide by zero; with
            // 120 qualifying entries, 30 extracted gives 30*100/120 = 25 percent.
            int totalFiles = countEntries(tempDir, assetFiles);
            // One password opens every archive; countEntries opens them without it because it only
            // lists headers.
            String key = helper.decodeKey(helper.getKeySource());
            char[] password = key.toCharArray();

            int totalExtracted = 0;

            for (String assetName : assetFiles) {
                if (progressCallback != null) {
                    // Reported before each archive, from the entries extracted so far.
                    int percent = (totalExtracted * 100) / totalFiles;
                    progressCallback.onProgress(percent, context.getString(StringIds.COPYING_DATABASE));
                }

                File zipFile = new File(tempDir, assetName);
                // A failed validity check throws into the per-archive catch, so the remaining
                // archives are still tried.
                try (ZipFile zipFileObj = new ZipFile(zipFile, password)) {
                    if (!zipFileObj.isValidZipFile()) {
                        throw new IOException("Corrupted file: " + assetName);
                    }

                    for (FileHeader entry : zipFileObj.getFileHeaders()) {
                        String entryName = entry.getFileName();
                        // Directories and names containing "user" or "zip" are skipped; this
                        // filter must match countEntries or the percentages drift.
                        if (entry.isDirectory() || entryName.contains("user") || entryName.contains("zip")) {
                            continue;
                        }
                        // Each entry lands under basePath with its internal path kept.
                        zipFileObj.extractFile(entry, basePath);
                        totalExtracted++;
                        if (progressCallback != null) {
                            int percent = (totalExtracted * 100) / totalFiles;
                            progressCallback.onProgress(percent, context.getString(StringIds.PROCESSING_IMAGES));
                        }
                    }
                } catch (Exception e) {
                    // A failure in one archive is recorded and reported, and the loop moves on to
                    // the next asset.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (progressCallback != null) progressCallback.onError(e.getMessage());
                }
            }

            // The stored value is the current version code, written asynchronously by apply; a
            // null preferences object skips the write but the install is still marked.
            SharedPreferences prefs = helper.getPreferences(context);
            if (prefs != null) {
                prefs.edit().putInt("dtierrasSabad", fileHelper.getVersionCode(context)).apply();
            }

            // Reached after the loop even when some archives reported errors above.
            helper.markInstalled();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (progressCallback != null) progressCallback.onError(e.getMessage());
        } finally {
            // Remove the temp directory 10 seconds later
            try {
                // A new single-thread executor per call; the scheduled task shuts it down after
                // deleting, so its thread does not linger.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> cleanupAndShutdown(tempDir, executor), 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void cleanupAndShutdown(File tempDir, ScheduledExecutorService executor) {
        deleteDirectory(tempDir);
        executor.shutdown();
    }

    /**
     * Streams one asset to the file in 64 KB chunks, using Files.newOutputStream on API 26 and
     * above and FileOutputStream below. A null context returns silently, so later steps find no
     * file for that asset.
     */
    private void copyAssetToFile(Context context, String assetName, File outputFile) {
        if (context == null) return;
        int bufferSize = 65536;
        byte[] buffer = new byte[bufferSize];
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Files.newOutputStream(outputFile.toPath()) : new FileOutputStream(outputFile)) {
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        } catch (IOException e) {
            AnalyticsLogger.INSTANCE.logEvent("DB Helper", "Copy db file", "Error: "  + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Deletes only the direct children and then the folder; a child that is itself a non-empty
     * folder fails to delete and is logged, not recursed into.
     */
    private void deleteDirectory(File directory) {
        try {
            if (directory != null && directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.delete()) {
                            FirebaseCrashlytics.getInstance().log("Can't delete temp file: " + file.getAbsolutePath());
                        }
                    }
                }
                if (!directory.delete()) {
                    FirebaseCrashlytics.getInstance().log("Can't delete temp dir: " + directory.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Counts extractable entries across all archives with the same filter as extraction. Zero
     * becomes 1, and any exception, such as an unreadable archive, makes the whole count 1.
     */
    private int countEntries(File tempDir, List<String> assetFiles) {
        try {
            int total = 0;
            for (String assetName : assetFiles) {
                File zipFile = new File(tempDir, assetName);
                try (ZipFile zipFileObj = new ZipFile(zipFile)) {
                    for (FileHeader entry : zipFileObj.getFileHeaders()) {
                        String name = entry.getFileName();
                        if (!entry.isDirectory() && !name.contains("user") && !name.contains("zip")) total++;
                    }
                }
            }
            return Math.max(total, 1);
        } catch (Exception ignored) {
            return 1;
        }
    }

}
