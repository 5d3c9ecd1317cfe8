/*
 * Image helpers that resolve numbered images to drawables, pick a random image id while avoiding
 * recent ones, render views and drawables into bitmaps, and save a bitmap as a JPEG in the shared
 * pictures collection. pickRandomImageId draws from collectCachedImageIds, which merges ids parsed
 * from file names in the app's files directory with a fixed list. Each pick is recorded in the
 * shared ApartRecibio.counters history. getImageDrawable tries a packaged resource, then a local
 * file, then a placeholder. saveImageToGallery writes to a FileProvider file before Android Q and
 * through a MediaStore insert from Q on.
 */
package app.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.DrawableIds;
import app.StringIds;

import app.core.AnalyticsLogger;
import app.core.AppHelper;

import androidx.core.content.res.ResourcesCompat;

import reina.valera.gratis1909.ApartRecibio;

public enum ImageUtils {
    INSTANCE;

    /**
     * Collects ids from files in the files directory whose names start with the image prefix and
     * end in .jpg or .nomedia. The fixed ids are added after them.
     */
    private ArrayList collectCachedImageIds( Context contextParam) {
        ArrayList cachedIds = new ArrayList();
        // A null context falls back to ApartRecibio.getAppContext. With neither available, an
        // empty list is returned, and the same fallback rule applies in the other methods here.
        Context context = contextParam == null ? ApartRecibio.getAppContext() : contextParam;
        if (context == null) {
            return cachedIds;
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            String[] fileNames = filesDir.list();
            if (fileNames != null) {
                for (String currentFileName : fileNames) {
                    boolean fileIsJpg = currentFileName.startsWith("reina_valera_gratis1909_img_") && currentFileName.endsWith(".jpg");
                    boolean fileIsNoMedia = currentFileName.startsWith("reina_valera_gratis1909_img_") && currentFileName.endsWith(".nomedia");
                    if (!fileIsJpg && !fileIsNoMedia) {
                        continue;
                    }
                    try {
                        // The id is the last underscore-separated piece before the first dot. For
                        // example, the prefix followed by 42 and .jpg gives a base ending in _42,
                        // so the id is 42. A last piece that is not a number throws
                        // NumberFormatException, which is recorded, and the file is skipped.
                        String[] prefixParts = currentFileName.split("[.]", 0);
                        if (prefixParts.length > 0) {
                            String[] idParts = prefixParts[0].split("_", 0);
                            if (idParts.length > 0) {
                                cachedIds.add(Integer.parseInt(idParts[idParts.length - 1]));
                            }
                        }
                    } catch (NumberFormatException exception) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            }
        }
        // Eighteen fixed ids are always appended, so the list is never empty once a context is
        // found. An id found both on disk and here appears twice, which doubles its chance in
        // pickRandomImageId.
        List<Integer> fallbackIds = Arrays.asList(125, 13, 164, 192, 193, 227, 236, 0xf8, 0x19, 267, 0x28, 0x29, 0x2e, 0x35, 0x37, 0x3e, 72, 1);
        cachedIds.addAll(new ArrayList(fallbackIds));
        return cachedIds;
    }

    /**
     * Resolution order is a drawable resource named prefix plus id, then a decoded file in the
     * files directory, then DrawableIds.PLACEHOLDER.
     */
    public Drawable getImageDrawable( Context contextParam,  int imageId) {
        Context context = contextParam == null ? ApartRecibio.getAppContext() : contextParam;
        if (context == null) {
            return null;
        }
        try {
            // getIdentifier returns 0 when no such drawable exists, which sends the lookup to the
            // local file.
            int directDrawableResId = context.getResources().getIdentifier("reina_valera_gratis1909_img_" + imageId, "drawable", context.getPackageName());
            Drawable resolvedDrawable;
            if (directDrawableResId != 0) {
                resolvedDrawable = ResourcesCompat.getDrawable(context.getResources(), directDrawableResId, null);
            } else {
                // This file name is built from the package name. A package a.b gives a_b_img_,
                // then the id, then .nomedia.
                String localPrefix = context.getPackageName().replace(".", "_") + "_img_";
                String localFilePath = localPrefix + imageId + ".nomedia";
                boolean fileExists = AppUtils.INSTANCE.hasFile(context, localFilePath);
                if (fileExists) {
                    Bitmap loadedBitmap = BitmapFactory.decodeFile(context.getApplicationContext().getFilesDir() + "/" + localFilePath);
                    // A file that fails to decode yields null, which the return line replaces with
                    // the placeholder.
                    resolvedDrawable = loadedBitmap != null ? new BitmapDrawable(context.getResources(), loadedBitmap) : null;
                } else {
                    resolvedDrawable = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.PLACEHOLDER, null);
                }
            }
            return resolvedDrawable != null ? resolvedDrawable : ResourcesCompat.getDrawable(context.getResources(), DrawableIds.PLACEHOLDER, null);
        } catch (Resources.NotFoundException exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            return ResourcesCompat.getDrawable(context.getResources(), DrawableIds.PLACEHOLDER, null);
        }
    }

    /**
     * Returns null for a null view or one not yet laid out, because createBitmap rejects a zero
     * width or height.
     */
    public Bitmap captureView( View targetView) {
        if (targetView == null) {
            return null;
        }
        if (targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
            return null;
        }
        Bitmap viewBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas snapshotCanvas = new Canvas(viewBitmap);
        // The background is painted first and the view on top of it. With no background, -1 has
        // every ARGB bit set and fills the bitmap with opaque white.
        Drawable viewBackground = targetView.getBackground();
        if (viewBackground != null) {
            viewBackground.draw(snapshotCanvas);
        } else {
            snapshotCanvas.drawColor(-1);
        }
        targetView.draw(snapshotCanvas);
        return viewBitmap;
    }

    /**
     * Other drawables are rendered at their intrinsic size. Any non-positive dimension is raised
     * to 1 because createBitmap rejects zero, so a ColorDrawable, whose intrinsic size is -1,
     * becomes a 1 by 1 bitmap.
     */
    public Bitmap drawableToBitmap( Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int bitmapWidth = drawable.getIntrinsicWidth();
        if (bitmapWidth <= 0) {
            bitmapWidth = 1;
        }
        int bitmapHeight = drawable.getIntrinsicHeight();
        int drawableBitmapHeight = bitmapHeight > 0 ? bitmapHeight : 1;
        Bitmap drawableBitmap = Bitmap.createBitmap(bitmapWidth, drawableBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(drawableBitmap);
        drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
        drawable.draw(bitmapCanvas);
        return drawableBitmap;
    }

    /**
     * Picks a random image id, avoiding ids in the ApartRecibio.counters history, and records it there.
     * Never returns 0 when a context is available.
     */
    public int pickRandomImageId( Context contextParam) {
        Context context = contextParam == null ? ApartRecibio.getAppContext() : contextParam;
        if (context == null) {
            return 0;
        }
        // The history is read before this pick is recorded, so the contains checks compare only
        // against earlier picks.
        List<Integer> recentCounters = Arrays.asList(ApartRecibio.counters);
        ArrayList availableImages = collectCachedImageIds(context);
        int availableSize = availableImages.size();
        int selectedImageId = 0;
        if (availableSize != 0) {
            // The index is drawn by AppHelper.randomInt between 0 and size minus 1. The fixed ids
            // make availableSize at least eighteen here.
            int randomIndex = AppHelper.INSTANCE.randomInt(0, availableSize - 1);
            if (availableImages.get(randomIndex) != null) {
                selectedImageId = (Integer) availableImages.get(randomIndex);
            }
        }
        boolean hasRecentSelection = recentCounters.contains(selectedImageId);
        boolean shouldSearchAnotherImage = hasRecentSelection || selectedImageId == 0;
        // Retry a few times to avoid recently shown images
        if (shouldSearchAnotherImage) {
            int retryCount = 0;
            // At most ten more draws. If every draw is recent, the last one drawn is kept anyway,
            // so a repeat is still possible.
            while (retryCount < 10) {
                int randomIndex = AppHelper.INSTANCE.randomInt(0, availableSize - 1);
                if (availableImages.get(randomIndex) != null) {
                    int retrySelectedId = (Integer) availableImages.get(randomIndex);
                    selectedImageId = retrySelectedId;
                    hasRecentSelection = recentCounters.contains(retrySelectedId);
                    if (!hasRecentSelection && selectedImageId != 0) {
                        break;
                    }
                }
                retryCount++;
            }
        }
        // An id that is still 0, for example from a file numbered 0, becomes 1, so 0 is never
        // returned.
        if (selectedImageId == 0) {
            selectedImageId = 1;
        }
        // Shift the history and remember the new selection first
        int counterIndex = ApartRecibio.counters.length - 1;
        // With a three-slot history [a, b, c], the loop gives [a, a, b], and slot 0 then takes the
        // new id: [new, a, b]. The oldest entry drops off.
        while (counterIndex > 0) {
            ApartRecibio.counters[counterIndex] = ApartRecibio.counters[counterIndex - 1];
            counterIndex--;
        }
        ApartRecibio.counters[0] = selectedImageId;
        return selectedImageId;
    }

    /**
     * Returns the URI written to, or null when there is no context or the MediaStore insert fails.
     * Once a URI exists, write failures are recorded and the URI is still returned.
     */
    public Uri saveImageToGallery( Context contextParam,  Bitmap imageBitmap,  boolean requestLegacyStorage,  String title,  String description,  String displayNameInput,  String albumNameInput) {
        Context context = contextParam == null ? ApartRecibio.getAppContext() : contextParam;
        if (context == null) {
            return null;
        }
        Uri savedOutputUri = null;
        String savedFilePath = null;
        String folderName = context.getResources().getString(StringIds.APP_NAME);
        // An empty albumNameInput gives the package name, a dash and a number from
        // AppHelper.randomInt(1, 10000). The name is used only for the pre-Q file.
        String imageName = albumNameInput.isEmpty() ? context.getPackageName() + "-" + AppHelper.INSTANCE.randomInt(1, 10000) : albumNameInput;
        ContentValues imageValues = new ContentValues();
        imageValues.put("title", title);
        imageValues.put("description", description);
        imageValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayNameInput);
        imageValues.put("mime_type", "image/jpeg");
        // DATE_ADDED is in seconds, while DATE_TAKEN below is in milliseconds, as MediaStore
        // columns expect.
        imageValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        // Before Android Q the image is a real file under the public Pictures directory. It goes
        // in a subfolder named after the app, or in Pictures itself if that folder cannot be
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + folderName);
            boolean picturesDirectoryExists = picturesDirectory.exists();
            if (!picturesDirectoryExists) {
                boolean picturesDirectoryCreated = picturesDirectory.mkdirs();
                if (!picturesDirectoryCreated) {
                    picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                }
            }
            File outputImageFile = new File(picturesDirectory, "/" + imageName + ".jpg");
            imageValues.put("_data", outputImageFile.getAbsolutePath());
            savedFilePath = outputImageFile.getAbsolutePath();
            // The URI comes from FileProvider under the authority package name plus .provider,
            // which has to match a provider declared for the app.
            savedOutputUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outputImageFile);
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{outputImageFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted( String scannedPath,  Uri scannedUri) {
                }
            });
        } else {
            // From Q on the values go straight into MediaStore and no file path is kept, so the
            // later rescan is skipped.
            imageValues.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, folderName);
            imageValues.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folderName);
            imageValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            // RELATIVE_PATH places the image under Pictures and the app-named folder. It is set
            // only when requestLegacyStorage is true; otherwise the default location applies.
            if (requestLegacyStorage) {
                imageValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/" + folderName);
            }
            Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                savedOutputUri = context.getContentResolver().insert(mediaContentUri, imageValues);
            } catch (Exception exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                AnalyticsLogger.INSTANCE.logEvent("Utils", "Image final uri", "Error: " + exception);
            }
        }
        if (savedOutputUri != null) {
            try {
                // The image is written as JPEG at quality 90. close sits in finally so the stream
                // is released even when compress or flush throws.
                OutputStream imageOutputStream = context.getContentResolver().openOutputStream(savedOutputUri);
                if (imageOutputStream != null) {
                    try {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOutputStream);
                        imageOutputStream.flush();
                    } finally {
                        imageOutputStream.close();
                    }
                    try {
                        // Only the pre-Q path sets savedFilePath, so only that file is rescanned
                        // after its bytes are written.
                        if (savedFilePath != null) {
                            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{savedFilePath}, new String[]{"image/jpeg", "image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted( String scannedPath,  Uri scannedUri) {
                                }
                            });
                        }
                    } catch (IllegalStateException exception) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                        AnalyticsLogger.INSTANCE.logEvent("Utils", "Media scanner", "Error: " + exception);
                    }
                }
            } catch (Exception exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                AnalyticsLogger.INSTANCE.logEvent("Utils", "Save image", "Error: " + exception);
            }
        }
        return savedOutputUri;
    }
}
