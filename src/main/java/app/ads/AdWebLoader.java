package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicLong;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;

/**
 * Singleton that loads a web banner into the layout held by BannerAdManager, at most once every 10
 * seconds.
 */
public enum AdWebLoader {

    INSTANCE;
    /** Same object as INSTANCE, under the name other classes use. */
    public static final AdWebLoader instance = INSTANCE;
    /**
     * Shared by every WebView created here. It is reset on page start and set on a load error.
     */
    public boolean pageFailed;
    // Holds the banner layout
    private final BannerAdManager bannerAdManager = BannerAdManager.getInstance();
    // Track last load time to prevent loading too frequently
    private final AtomicLong lastLoadTime = new AtomicLong(0);

    /**
     * When true, showAd empties the previously held banner layout before adding a new view.
     */
    public boolean clearOnShow;

    /**
     * Create and configure a new WebView
     */
    private WebView createWebView(final Context context, final String currentPage) {
        // Returns null for a null context or until ApartRecibio.webViewWarmed is set. showAd then
        // loads nothing, but the attempt still counts toward the 10-second gap.
        if (context == null) return null;

        if (!ApartRecibio.webViewWarmed) {
            return null;
        }

        // Built on the application context so the view does not hold the activity.
        WebView webView = new WebView(context.getApplicationContext());
        webView.setVisibility(View.VISIBLE);
        if (!ApartRecibio.lowMemory) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
        WebSettings webSettings = webView.getSettings();

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Lower render priority on low-memory devices
        if (ApartRecibio.lowMemory) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        } else {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        // Only installed when AppUtils reports Chrome. The new popup view hands its navigations to
        // openUrl.
        if (AppUtils.INSTANCE.hasChrome(context)) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView destinationPage = new WebView(view.getContext());
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(destinationPage);
                    resultMsg.sendToTarget();
                    destinationPage.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webRequest) {
                            return shouldOverrideUrlLoading(view, webRequest.getUrl().toString());
                        }


                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url != null && !url.isEmpty()) {
                                AppHelper.INSTANCE.openInBrowser(context, url);
                            }
                            view.stopLoading();
                            new Handler(Looper.getMainLooper()).post(view::destroy);
                            return true;
                        }
                    });
                    return true;
                }
            });
        }


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onLoadResource(WebView view, String url) {


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE, so the failed banner keeps its space. Nothing here
                // makes it visible again.
                if (pageFailed) {
                    webView.setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                pageFailed = false;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


                pageFailed = true;


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // http, https and market links that don't end with currentPage open outside
                // through openUrl. The banner page itself and other schemes load in place.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {

                    if (!url.endsWith(currentPage)) {
                        AppHelper.INSTANCE.openInBrowser(context, url);
                        return true;
                    }
                }

                return false;
            }


        });

        return webView;
    }

    /**
     * Load URL into a created WebView and add to layout
     */
    private void loadAdUrl(Activity activity, WebView webView, final Context context, final String currentPage) {
        // If the activity is gone or no layout is held, the view is destroyed without being attached or loaded.
        if (activity.isFinishing() || activity.isDestroyed() || bannerAdManager.getLayout() == null) {
            webView.destroy();
            return;
        }
        bannerAdManager.getLayout().addView(webView);
        // Registers with MobileAds and loads only once the add has attached the view.
        if (webView.getParent() != null) {
            MobileAds.registerWebView(webView);
            // Built in the order ad_base_url + "a/" + package name + currentPage + "&i=" +
            // tracking params.
            webView.loadUrl(context.getResources().getString(StringIds.ad_base_url) + "a/" + context.getPackageName() + currentPage + "&i=" + AppUtils.INSTANCE.getTrackingParams(context));
        }
    }


    /**
     * Only the first child is handled, and only if it is a WebView. While the activity is
     * finishing or destroyed, the old view stays in the layout.
     */
    private void removeOldWebView(FrameLayout layout, Activity activity) {

        if (layout.getChildCount() > 0) {
            // Get the first child of the layout (assuming it's a WebView)
            View firstChild = layout.getChildAt(0);

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Check if the first child is a WebView
                if (firstChild instanceof WebView) {
                    WebView webView = (WebView) firstChild;

                    // Remove WebView from the layout
                    layout.removeView(webView);

                    // Stops the load and swaps in empty clients before destroy, so late callbacks
                    // don't reach the old handlers.
                    webView.stopLoading();

                    webView.setWebViewClient(new WebViewClient());
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.destroy();

                }
            }
        }
    }

    /**
     * Load ad web into the layout
     *
     * @param context  Application or Activity context
     * @param activity Activity for layout manipulation
     * @param layout   FrameLayout to add the WebView to
     */
    public void showAd(final Context context, Activity activity, FrameLayout layout) {
        if (context == null || activity == null || layout == null) return;

        // Check minimum time between loads (10 seconds)
        if (System.currentTimeMillis() - lastLoadTime.get() < 10000) {
            return;
        }

        // Returns before lastLoadTime is updated, so the next call can retry at once.
        if (!AppUtils.INSTANCE.isNetworkAvailable(context)) {
            return;
        }

        removeOldWebView(layout, activity);

        final String currentPage = bannerAdManager.getBannerPageSuffix(activity);


        if (clearOnShow) {
            // Clear existing banner content
            if (!activity.isFinishing() && !activity.isDestroyed() && bannerAdManager.getLayout() != null) {
                while (bannerAdManager.getLayout().getChildCount() > 0) {
                    View oldChild = bannerAdManager.getLayout().getChildAt(0);
                    bannerAdManager.getLayout().removeViewAt(0);
                    if (oldChild instanceof WebView) {
                        ((WebView) oldChild).stopLoading();
                        ((WebView) oldChild).destroy();
                    }
                }
            }
        }
        // Update last load time
        lastLoadTime.set(System.currentTimeMillis());
        WebView webView = createWebView(context, currentPage);

        // The removeAllViews above acts on the previously held layout, because the new one is only
        // stored here.
        bannerAdManager.setLayout(layout);

        // The load is deferred to the main thread's queue. The activity may finish meanwhile, which
        // loadAdUrl checks again.
        if (webView != null) {
            // Load on the main thread's message queue

            new Handler(Looper.getMainLooper()).post(() -> loadAdUrl(activity, webView, context, currentPage));
        }

    }

}
