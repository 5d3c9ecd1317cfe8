/*
 * Downloads push images missing from private storage. doInBackground posts a request for a list of
 * image ids through the shared Volley queue. The response is parsed on a new thread by
 * findMissingImages, and enqueueImages queues at most one or two ImageRequests. Each decoded
 * bitmap reaches writeBitmap, which recompresses it to JPEG in the files directory unless a
 * matching file or saved record already exists. onPostExecute finishes the task as soon as the
 * list request is queued, while the downloads continue on Volley.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.StringIds;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

import app.ads.AppUtils;

public class PushImageTask extends BackgroundTask {
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsLogger logger = AnalyticsLogger.INSTANCE;
    private final AppUtils fileHelper = AppUtils.INSTANCE;
    /**
     * Static, so shared by all instances; it is re-read from ApartRecibio.getConfig before each
     * use.
     */
    private static RequestQueue imageQueue;
    /**
     * Caps downloads per run: one when constructed with isRunning true, two otherwise.
     */
    private final int imageLimit;
    private final Context appContext;

    public PushImageTask(Context context, boolean isRunning) {
        appContext = context;
        imageLimit = isRunning ? 1 : 2;
    }

    /**
     * Returns null without a context. Bitmaps are decoded to at most 540 or 1080 px per side,
     * depending on ApartRecibio.lowMemory, in RGB_565 at 2 bytes per pixel, so a 1080×1080 image
     * takes about 2.3 MB.
     */
    private ImageRequest createImageRequest(Context context, String url) {
        if (context == null) return null;
        int maxSize = ApartRecibio.lowMemory ? 540 : 1080;
        return new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                handleBitmap(response);
            }

            public void handleBitmap(Bitmap response) {
                // The saved name is the last path segment, e.g. ".../push/img/img_7.jpg" gives
                // "img_7.jpg".
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                saveBitmap(PushImageTask.this, context, response, fileName);
            }
        }, maxSize, maxSize, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request", NotoriaPeleth.zferiasAvisare.getEncryptionKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };
    }

    private void fetchImageList(Context context) {
        if (context == null || !fileHelper.isNetworkAvailable(context)) {
            return;
        }
        String imgListUrl = context.getResources().getString(StringIds.BASE_URL) + "push/img/";
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                imgListUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onResponseString(response);
            }

            public void onResponseString(String response) {
                // Parsing and the directory listing run on a separate thread, off the thread that
                // delivers the response.
                new Thread(() -> processResponse(context, response)).start();
            }

            private void processResponse(Context context, String response) {
                try {
                    // URLEncoder with ISO-8859-1 turns each char into a percent-encoded byte, and
                    // URLDecoder with UTF-8 reads those bytes back as UTF-8, so text decoded as
                    // Latin-1 becomes proper UTF-8 characters.
                    ArrayList<String> missingImages = findMissingImages(context, URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8"));
                    saveImages(PushImageTask.this, context, missingImages);
                } catch (UnsupportedEncodingException e) {
                    getLogger(PushImageTask.this).logEvent("Save img", "Find img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request", NotoriaPeleth.zferiasAvisare.getEncryptionKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };

        // Allows 20 s per attempt and 2 retries; a backoff multiplier of 1 keeps every retry at 20
        // s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
        // The class tag lets every request from this task be cancelled together through the queue.
        stringRequest.setTag(PushImageTask.class);
        // Caching is off, so each run fetches a fresh list.
        stringRequest.setShouldCache(false);

        imageQueue = ApartRecibio.getConfig();
        if (imageQueue != null) {
            imageQueue.add(stringRequest);
        }
    }

    /**
     * Static bridges let the anonymous listeners reach this instance's logger and methods.
     */
    static AnalyticsLogger getLogger(PushImageTask pushImageTask) {
        return pushImageTask.logger;
    }

    static void saveImages(PushImageTask pushImageTask, Context context, ArrayList images) {
        pushImageTask.enqueueImages(context, images);
    }

    static void saveBitmap(PushImageTask pushImageTask, Context context, Bitmap bitmap, String url) {
        pushImageTask.writeBitmap(context, bitmap, url);
    }

    private void enqueueImages(Context context, ArrayList images) {
        if (context == null) {
            return;
        }
        if (!fileHelper.isNetworkAvailable(context)) {
            return;
        }
        imageQueue = ApartRecibio.getConfig();
        // The counter starts at 1 and only non-empty ids advance it. With a limit of 2, ["",
        // "img_1", "img_2", "img_3"] queues img_1 and img_2.
        int queued = 1;
        for (Object imageObj : images) {
            String img = (String) imageObj;
            if (img != null && !img.isEmpty() && queued <= imageLimit) {
                // Builds a URL such as BASE_URL + "push/img/img_7.jpg", which is the URL the
                // response listener later takes its file name from.
                String imageUrl = context.getResources().getString(StringIds.BASE_URL) + "push/img/" + img + ".jpg";
                Request<Bitmap> imageRequest = createImageRequest(context, imageUrl);
                if (imageRequest != null) {
                    imageRequest.setTag(PushImageTask.class);
                    if (imageQueue != null) {
                        imageQueue.add(imageRequest);
                    }
                }
                queued++;
            }
        }
    }

    /**
     * Derives the stored name from the URL segment: "img_7.jpg" becomes
     * "reina_valera_gratis1909_img_7.nomedia". Every "jpg" in the name is replaced, and an empty
     * name gets "img_" plus a number from AppHelper.randomInt(1000, 5000). Nothing is written if
     * the helper reports the image saved or a .jpg or .nomedia file of that base name exists. The
     * content is JPEG at quality 85 whatever the extension.
     */
    private void writeBitmap(Context context, Bitmap bitmap, String filePath) {
        String fileName;
        if (context == null) {
            return;
        }
        if (filePath.isEmpty()) {
            String randomNum = "img_" + AppHelper.INSTANCE.randomInt(1000, 5000);
            fileName = randomNum + ".nomedia";
        } else {
            fileName = filePath.replace("jpg", "nomedia");
        }
        fileName = "reina_valera_gratis1909_" + fileName;

        if (appHelper.isImageSaved(context, fileName)) {
            return;
        }

        // Stripping ".nomedia" lets both extensions be checked for the same base name.
        String baseName = fileName.endsWith(".nomedia") ? fileName.substring(0, fileName.length() - ".nomedia".length()) : fileName;
        if (fileHelper.hasFile(context, baseName + ".jpg")) {
            return;
        }

        if (fileHelper.hasFile(context, baseName + ".nomedia")) {
            return;
        }

        try {
            // MODE_PRIVATE creates or overwrites the file in the app's own files directory.
            OutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fileOutputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.logEvent("Save img", "Save img", "Error: " + e);
        }
    }

    @Override
    protected Object doInBackground(Object param) {
        fetchImageList(appContext);
        return null;
    }

    @Override
    protected void onPostExecute(Object param) {
        // Runs right after the list request is queued, not when downloads complete.
        finish();
    }

    /**
     * Expects JSON whose "img" field holds comma-separated ids; a parse failure or a missing or
     * empty field yields an empty list. For package "a.b.c", the response {"img":"7,9"} checks
     * "a_b_c_img_7.jpg" and ".nomedia". If neither file exists and the image is not recorded as
     * saved, "img_7" is added.
     */
    public ArrayList findMissingImages(Context context, String jsonString) {
        ArrayList<String> missingImages = new ArrayList<>();
        String[] files = context.getFilesDir().list();

        Set<String> existingFiles = new HashSet<>();
        if (files != null) {
            java.util.Collections.addAll(existingFiles, files);
        }

        String imgCsv = null;

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(jsonString);
            // An empty object skips the lookup; a missing "img" key throws and is only logged.
            if (jsonObject.length() != 0) {
                try {
                    imgCsv = String.valueOf(jsonObject.get("img"));
                } catch (JSONException e) {
                    logger.logEvent("Save img", "Parse json img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (JSONException e) {
            logger.logEvent("Save img", "Parse json img", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (imgCsv == null || imgCsv.isEmpty()) {
            return missingImages;
        }
        // Ids are not trimmed, so "7, 9" yields " 9".
        String[] imgArray = imgCsv.split(",");
        String prefix = context.getPackageName().replace(".", "_") + "_img_";
        String imgBase = "img_";
        for (String imgId : imgArray) {
            String file = prefix + imgId;
            String trueName = imgBase + imgId;
            if (appHelper.isImageSaved(context, file)) continue;
            if (!existingFiles.contains(file + ".jpg") && !existingFiles.contains(file + ".nomedia")) {
                missingImages.add(trueName);
            }
        }
        return missingImages;
    }
}
