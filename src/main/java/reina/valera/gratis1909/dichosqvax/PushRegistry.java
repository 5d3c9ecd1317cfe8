/*
 * Sends a push token and a profile of the device to the app's server. register creates a
 * RegisterTask, whose constructor runs sendRegistration on a new thread. That thread builds a JSON
 * body from device, install and purchase details, wraps it in a Volley POST to base_url +
 * "push/api-user/", and adds it to the queue returned by ApartRecibio.getConfig(). The caller's
 * ResultCallback is called from the request's listeners, or directly with onError if building the
 * body throws. Every request is tagged with PushRegistry.class, and cancelPending uses that tag to
 * cancel requests on the shared static queue.
 */
package reina.valera.gratis1909.dichosqvax;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.StringIds;
import app.ads.AppUtils;
import app.core.AppHelper;
import notification.ResultCallback;

import org.json.JSONObject;

import reina.valera.gratis1909.ApartRecibio;

public enum PushRegistry {
    INSTANCE;

    /**
     * This is replaced on every send with ApartRecibio.getConfig(), so the queue that
     * cancelPending sees is the one from the last send.
     */
    private static RequestQueue requestQueue = null;

    static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static void setRequestQueue(RequestQueue mRequestQueue) {
        PushRegistry.requestQueue = mRequestQueue;
    }

    /**
     * Returns immediately. The callback arrives later from the request listeners, and it is not
     * called at all if sendRegistration finds no app context.
     */
    void register(String token, ResultCallback callback) {
        new RegisterTask(token, callback);
    }

    /**
     * Cancels only requests tagged with PushRegistry.class on the most recently stored queue.
     * Before any send has stored a queue, it does nothing.
     */
    public void cancelPending(){
        if(requestQueue != null) {
            requestQueue.cancelAll(PushRegistry.class);
        }
    }

    /**
     * statusCode receives the HTTP status of the parsed response; it is written from Volley's
     * parsing step.
     */
    private static class RegisterTask {
        int statusCode;

        RegisterTask(String token, ResultCallback callback) {
            new Thread(() -> sendRegistration(token, callback)).start();
        }

        private void sendRegistration(String token, ResultCallback callback) {
            AppUtils appUtils = AppUtils.INSTANCE;

            Context context = ApartRecibio.getAppContext();
            if (context == null) return;

            AppHelper settings = AppHelper.INSTANCE;
            settings.prepare(context);

            // Purchase info, the ads-removed flag and the install referrer are read from a
            // separate preference file. The defaults "", 0 and "*" are sent when the keys are
            // absent.
            SharedPreferences prefs = context.getSharedPreferences("oocsmeSubia", Context.MODE_PRIVATE);
            String billing = "";
            int adsRemoved = 0;
            String referrer = "*";
            if (prefs != null) {
                billing = prefs.getString("purchaseInfo", "");
                adsRemoved = prefs.getInt("removeAds", 0);
                referrer = prefs.getString("installReferer", "*");
            }

            // buildRequest appends "api-user/" to this URL, so the final path ends in
            // "push/api-user/".
            String url = context.getResources().getString(StringIds.base_url) + "push/";

            JSONObject json = new JSONObject();
            try {
                json.put("gcm_regid", token);
                json.put("name", appUtils.getDeviceName());
                json.put("package", context.getPackageName());
                json.put("version", appUtils.getOsVersion());
                json.put("language", Locale.getDefault().toString());
                json.put("country", appUtils.getCountryCode(context));
                json.put("ver_code", appUtils.getAppVersion(context));
                json.put("ver_name", appUtils.getAppName(context));
                json.put("source", appUtils.getInstallerPackage(context));
                json.put("billing", billing);
                // getSocialFlag is called with the codes 1 to 5, which become the keys fb, tw, ig,
                // wa and ch.
                json.put("fb", appUtils.getSocialFlag(1, context));
                json.put("tw", appUtils.getSocialFlag(2, context));
                json.put("ig", appUtils.getSocialFlag(3, context));
                json.put("wa", appUtils.getSocialFlag(4, context));
                json.put("ch", appUtils.getSocialFlag(5, context));
                json.put("ads", adsRemoved);
                json.put("uid", appUtils.getUserId(context));
                json.put("ref", referrer);
                // The debuggable and emulator booleans are sent as the integers 1 or 0, not as
                // JSON booleans.
                json.put("debug", appUtils.isDebuggable(context) ? 1 : 0);
                json.put("emulator", appUtils.isEmulator(context) ? 1 : 0);

                JsonObjectRequest postRequest = buildRequest(callback, url, json);

                // The queue is replaced on every send so that cancelPending acts on this request's
                // queue. If getConfig returns null, the request is never added and no callback
                // fires.
                PushRegistry.setRequestQueue(ApartRecibio.getConfig());

                // adding the request to request queue
                if(PushRegistry.getRequestQueue() != null) {
                    PushRegistry.getRequestQueue().add(postRequest);
                }

            } catch (Exception e) {
                // Any exception while filling the body or building the request goes to both the
                // callback and Crashlytics. No request is queued in that case.
                callback.onError(e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        private JsonObjectRequest buildRequest(final ResultCallback callback, String url, JSONObject json) {
            String registerUrl = url + "api-user/";
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, registerUrl, json,
                    new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // The listener is a raw type, so the response is cast back to the JSONObject
                    // that parseNetworkResponse produced.
                    handleJson((JSONObject) response);
                }

                public void handleJson(JSONObject response) {
                    // A null response is replaced by the text "Volley Ok", so onSuccess always
                    // receives a non-null string.
                    if (response != null) {
                        callback.onSuccess(response.toString());
                    }
                    else {
                        callback.onSuccess("Volley Ok");
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onError(error.toString());
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    })
            {
                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    // An empty body is turned into a successful empty JSONObject instead of a
                    // parse error. For example, a 204 reply reaches onSuccess as "{}".
                    RegisterTask.this.statusCode = response.statusCode;
                    if(response.data == null || response.data.length == 0) {
                        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                    }

                    return super.parseNetworkResponse(response);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                /**
                 * Passing some request headers
                 */
                @Override

                public Map getHeaders() {
                    Map headers = new HashMap();
                    // The JSON content type is also sent as an explicit header, in addition to
                    // getBodyContentType.
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };

            // Each attempt has a 20000 ms timeout, and the request is retried up to 2 times. The
            // backoff multiplier of 1.0 keeps every retry at 20 s, so a request makes at most 3
            // attempts.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
            // This tag is what cancelPending matches when it cancels requests.
            postRequest.setTag(PushRegistry.class);
            postRequest.setShouldCache(false);

            return postRequest;
        }

    }

}
