/*
 * Runs the subscription screen: it styles an edge-to-edge layout, connects a Play Billing client
 * kept in the shared static ApartRecibio.billingClient, fetches the one subscription product named
 * by a string resource, shows its price and starts the purchase flow on tap. Purchase results
 * arrive in onPurchasesUpdated, which acknowledges each purchased, unacknowledged item. A
 * successful acknowledgement reaches savePurchase, which records the purchase in preferences, sets
 * the static ApartRecibio.purchaseSucceeded flag and restarts this screen. onResume re-queries
 * owned subscriptions to acknowledge leftovers and shows a success dialog when that flag is set.
 * onDestroy ends the connection and clears the shared client.
 */
package reina.valera.gratis1909.allibjs;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import java.util.List;

import app.BaseActivity;
import app.ColorIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import widget.WidgetUpdater;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.dichosqvax.PushMessagingService;

public class RecompVeintid extends BaseActivity {


    /**
     * Static, so getProductId can read it without an instance; it is reloaded from a string
     * resource on every onCreate.
     */
    private static String productId;


    private Button subscribeButton;
    private TextView priceText;
    private TextView titleText;
    /**
     * Set to this in onCreate and null before then; the dialog, overlay and billing-flow code
     * check it before touching the window.
     */
    private AppCompatActivity activity;
    /**
     * Created once in onCreate and reused by onSubscribeClick, so onCreate must run before any
     * click.
     */
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout loadingOverlay;
    /**
     * Name of the last billing error; an unmapped response code leaves the previous name
     * (initially empty) in place.
     */
    private String errorMessage = "";
    /**
     * Starts at 1 and is never reset, so startConnection makes at most 10 attempts per instance:
     * the call seeing 10 bumps it to 11, and the next call sees 11 > 10 and does nothing.
     */
    private int retryCount = 1;
    /**
     * Becomes true once setup reports OK; from then on startConnection returns without
     * reconnecting.
     */
    private boolean billingReady = false;
    /**
     * Becomes the first field of the stored purchase record.
     */
    private String userKey;
    private int accentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the superclass call has already started finishing the activity, no views or billing
        // are set up.
        if (isFinishing()) return;

        // Content draws behind the system bars, which is why the two inset listeners below add
        // padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activitySubscription);

        accentColor = util.getThemeColor(this, "cfundiciViniese");
        int secondaryColor = util.getThemeColor(this, "chonrareProferi");
        subscribeButton = findViewById(ViewIds.subscribeButton);
        TextView accentText = findViewById(ViewIds.accentText);
        if (accentText != null) {
            accentText.setTextColor(accentColor);
        }
        if (subscribeButton != null) {
            subscribeButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        }
        priceText = findViewById(ViewIds.priceText);
        priceText.setText(util.getStringOr(context, StringIds.priceFormat, "1 USD"));
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            titleText = findViewById(ViewIds.toolbar_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (titleText != null) {
            titleText.setText(context.getResources().getString(StringIds.subscriptionTitle));
        }

        activity = this;

        if (analytics != null) {
            analytics.trackScreen(this, "Subscription");
        }


        CoordinatorLayout rootView = findViewById(ViewIds.coordinator);
        AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);

        if (rootView != null) {
            // Horizontal padding takes the larger of the navigation-bar and cutout insets per
            // side; for example, a navigation bar of 0 and a cutout of 80 on the left give 80. Top
            // and bottom padding are kept.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(sysBars.left, displayCutout.left);
                int right = Math.max(sysBars.right, displayCutout.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }

        if (appBarLayout != null) {
            util.styleAppBar(appBarLayout, accentColor, secondaryColor);
            // Only the app bar takes the status-bar height as top padding, so the toolbar sits
            // below the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        productId = context.getResources().getString(StringIds.c);

        // Once savePurchase has set this flag, a later onCreate hides the subscribe button instead
        // of connecting.
        boolean alreadySubscribed = prefs.getBoolean("finnumStjkn", false);
        // A missing key defaults to 1, so buying is allowed unless the preference is explicitly 0.
        boolean canBuyPref = prefs.getInt("canbuy", 1) != 0;

        userKey = checker.getUserId(context);

        prefsEditor = prefs.edit();
        // Reset to 1 on every open; onSubscribeClick raises it to 2 just before a purchase flow
        // starts.
        prefsEditor.putInt("removeAds", 1).apply();

        // Billing is prepared only for a user without the flag, with buying allowed and a
        // non-empty product id, and only when the network is up. Offline, the button stays but
        // never gets a click listener.
        if (!alreadySubscribed && canBuyPref && !productId.isEmpty()) {
            if (checker.isNetworkAvailable(context)) {
                util.prepareBilling(context);
                // The client goes into a shared static field that onResume, the acknowledge calls
                // and endConnection all read. Its listener routes every purchase update to
                // onPurchasesUpdated.
                ApartRecibio.billingClient = BillingClient
                        .newBuilder(ApartRecibio.getAppContext())
                        .enablePendingPurchases()
                        .setListener(this::onPurchasesUpdated)
                        .build();
                startConnection();
            }
        } else {
            if (subscribeButton != null) {
                subscribeButton.setEnabled(false);
                subscribeButton.setVisibility(View.GONE);
            }
        }

        TextView manage = findViewById(ViewIds.manageSubscription);
        if (manage != null) {
            manage.setTextColor(accentColor);
            manage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the store's subscription page for this product and package only when
                    // the network is available; otherwise the tap does nothing.
                    if (checker.isNetworkAvailable(context)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName()));
                        util.startActivitySafely(RecompVeintid.this, intent);
                    }
                }
            });
        }

        // Back presses and the toolbar's up arrow both end here, so the screen always closes
        // through util.finishActivity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                util.finishActivity(RecompVeintid.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying owned subscriptions on each resume lets onPurchasesRestored acknowledge
        // purchases left unacknowledged, for example when the screen closed mid-acknowledgement.
        if (checker.isNetworkAvailable(context)) {
            if (ApartRecibio.billingClient != null) {
                ApartRecibio.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                        this::onPurchasesRestored
                );
                // The flag is static, so savePurchase on the previous instance can make the
                // restarted screen show the dialog. It is cleared right away so the dialog appears
                // once, and only while a client exists.
                if (ApartRecibio.purchaseSucceeded) {
                    showSuccessDialog();
                    ApartRecibio.purchaseSucceeded = false;
                }
            }
        }
        // Runs on every resume, with or without network.
        prefs.edit().putString("wbkmuoXdgoa", "").apply();
    }

    private void showSuccessDialog() {
        // The dialog is not cancelable, so only its OK button closes it. That button also
        // refreshes the home-screen widgets through WidgetUpdater.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView =
                (ScrollView) LayoutInflater.from(context).inflate(LayoutIds.dialogPurchaseDone, null);
        Button buttonPremiumDialogMain = scrollView.findViewById(ViewIds.purchaseOkButton);

        if (buttonPremiumDialogMain != null) {
            buttonPremiumDialogMain.setBackgroundColor(accentColor);
            buttonPremiumDialogMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    WidgetUpdater.refresh(ApartRecibio.getAppContext());
                }
            });
        }

        dialog.setContentView(scrollView);
        dialog.setCancelable(false);

        // The dialog is skipped if the activity is not yet set or is already finishing, which
        // avoids showing a window for a closing activity.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // False gives light status-bar icons for the dark app bar; the call is reapplied
                // on each focus gain, and any exception it throws is ignored.
                windowInsetsController.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // The overlay is removed first, then the shared client is ended and nulled, so code that
        // checks for null treats billing as gone.
        hideLoadingOverlay();
        endConnection();
        super.onDestroy();
    }

    /**
     * Runs after an acknowledgement has already returned OK. The result of this second acknowledge
     * call is what drives savePurchase; a null purchase is ignored.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase != null) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ApartRecibio.billingClient.acknowledgePurchase(params, result -> savePurchase(purchase, result));
        }
    }

    // Connects the billing client, retrying on failure or disconnect up to a fixed number of attempts.
    private void startConnection() {
        // Does nothing without a client or once setup has succeeded, so repeated callbacks cannot
        // stack connections.
        if (ApartRecibio.billingClient != null && !billingReady) {
            int MAX_RETRY_COUNT = 10;
            if (retryCount <= MAX_RETRY_COUNT) {
                retryCount++;
                ApartRecibio.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Response code 0 is BillingResponseCode.OK. Any other code, and any
                        // disconnect, calls startConnection again, limited by retryCount.
                        if (billingResult.getResponseCode() == 0) {
                            // The setup callback may run off the UI thread, so the button is
                            // enabled through runOnUiThread, and only while the screen is alive.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isFinishing() && !isDestroyed() && subscribeButton != null){
                                        subscribeButton.setEnabled(true);
                                    }
                                }
                            });
                            billingReady = true;
                            queryProductDetails();
                        } else {
                            startConnection();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        startConnection();
                    }
                });
            }
        }
    }

    private void queryProductDetails() {
        if (ApartRecibio.billingClient != null) {
            // Asks only for the single product in productId, as a subscription ("subs").
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType("subs")
                            .build()
            );
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            ApartRecibio.billingClient.queryProductDetailsAsync(params, (result, details) -> onSkuDetailsResponse(result, details));
        }
    }

    /**
     * Only the entry whose id matches productId is used. An entry with no offers breaks out of the
     * loop before any click listener is set, so the button then does nothing.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        for (ProductDetails s : skuDetailsList) {
            if (s.getProductId().equals(productId)) {
                List<ProductDetails.SubscriptionOfferDetails> offers = s.getSubscriptionOfferDetails();
                if(offers==null || offers.isEmpty()) {
                    break;
                }
                if (s.getSubscriptionOfferDetails().get(0) != null) {
                    List<ProductDetails.PricingPhase> price =
                            ((ProductDetails.SubscriptionOfferDetails)s.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList();
                    // Each pricing phase with a non-empty formatted price queues its own
                    // PriceTextUpdater. Updates run in order, so the label ends on the last such
                    // phase; for example, phases "Free" then "$1.99" leave "$1.99".
                    for (ProductDetails.PricingPhase p : price) {
                        String priceText = p.getFormattedPrice();
                        if (!priceText.isEmpty()) {
                            runOnUiThread(new PriceTextUpdater(this, priceText));
                        }
                    }
                }
                // The click handler captures this product's details, which launchBillingFlow needs
                // for the offer token.
                subscribeButton.setOnClickListener(view -> onSubscribeClick(s, view));
            }
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 with a list acknowledges each purchase. Code 0 with a null list falls into the
        // error branch, where no case matches and the previous errorMessage is logged.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgeIfNeeded(purchase);
            }
        } else {
            // Maps response codes to their BillingResponseCode names for the analytics event; for
            // example, 1 logs "Error: USER_CANCELED". Codes not listed keep the earlier message.
            switch (billingResult.getResponseCode()) {
                case 1:
                    errorMessage="USER_CANCELED";
                    break;
                case 2:
                    errorMessage="SERVICE_UNAVAILABLE";
                    break;
                case 3:
                    errorMessage="BILLING_UNAVAILABLE";
                    break;
                case 4:
                    errorMessage="ITEM_UNAVAILABLE";
                    break;
                case 5:
                    errorMessage="DEVELOPER_ERROR";
                    break;
                case 6:
                    errorMessage="ERROR";
                    break;
                case 7:
                    errorMessage="ITEM_ALREADY_OWNED";
                    break;
                case 8:
                    errorMessage="ITEM_NOT_OWNED";
                    break;
                case -3:
                    errorMessage="SERVICE_TIMEOUT";
                    break;
                case -2:
                    errorMessage="FEATURE_NOT_SUPPORTED";
                    break;
                case -1:
                    errorMessage="SERVICE_DISCONNECTED";
                    break;
                case 12:
                    errorMessage="NETWORK_ERROR";
                    break;
            }
            if (analytics != null) {
                analytics.logEvent("Subscription", "Result", "Error: " + errorMessage);
            }
            // Removes the loading overlay that launchBillingFlow added, on the UI thread, because
            // this callback may arrive on another thread.
            runOnUiThread(this::hideLoadingIfActive);
            util.showToast(this.getApplicationContext(), this.getResources().getString(StringIds.billingFailed), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    private void hideLoadingIfActive() {
        if (!isFinishing() && !isDestroyed()) {
            hideLoadingOverlay();
        }
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        // Purchase state 1 is PURCHASED. Pending or already-acknowledged purchases are left alone
        // here.
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            ApartRecibio.billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> onAcknowledgeResponse(purchase, result)
            );
        }
    }

    /**
     * Does nothing unless the acknowledge result is OK. The local productId hides the static field
     * and holds the purchase's first product, or "" when the list is empty.
     */
    private void savePurchase(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            List<String> products = purchase.getProducts();
            String productId = !products.isEmpty() ? products.get(0) : "";
            String purchaseToken = purchase.getPurchaseToken();
            String purchaseTime = String.valueOf(purchase.getPurchaseTime());
            String orderId = purchase.getOrderId();
            String packageName = purchase.getPackageName();
            String purchaseState = String.valueOf(purchase.getPurchaseState());
            String autoRenewing = purchase.isAutoRenewing() ? "1" : "0";
            // Pipe-separated record, stored encoded in the preferences.
            String purchaseInfo = userKey + "|" + productId + "|" + purchaseToken + "|" + purchaseTime + "|" + orderId + "|" + packageName + "|" + purchaseState + "|" + autoRenewing;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", util.encode(purchaseInfo));
            // Setting this flag makes the next onCreate hide the subscribe button and skip billing
            // setup.
            editor.putBoolean("finnumStjkn", true);
            editor.apply();
            PushMessagingService.fetchToken(context);
            if (analytics != null) {
                analytics.logEvent("Subscription", "Result", "Success");
            }

            ApartRecibio.purchaseSucceeded = true;

            // Starting a fresh instance of this screen and finishing the current one re-runs
            // onCreate with the new flag and lets onResume show the success dialog.
            if (!this.isFinishing() && !this.isDestroyed()) {
                Intent intent = new Intent(this, RecompVeintid.class);
                util.startActivitySafely(this, intent);
                util.finishActivity(this);
            }

        }
    }

    /**
     * Only an OK acknowledgement moves on, through acknowledgePurchase, to saving the purchase; a
     * failed one is dropped and left for onPurchasesRestored on a later resume.
     */
    private void onAcknowledgeResponse(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Acknowledges each owned subscription that is purchased but not acknowledged; a non-OK query
     * result is ignored.
     */
    private void onPurchasesRestored(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }


    private void launchBillingFlow(ProductDetails productDetails) {
        if (ApartRecibio.billingClient != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            // Any earlier overlay is removed first, so at most one is attached at a time.
            hideLoadingOverlay();
            loadingOverlay = new RelativeLayout(context);
            loadingOverlay.setBackgroundColor(ContextCompat.getColor(context, ColorIds.loadingOverlay));

            ProgressBar loadingProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            loadingProgressBar.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
            ));
            loadingProgressBar.setIndeterminate(true);

            // The spinner is a fixed 120 by 120 pixels, centred; these params replace the
            // MATCH_PARENT ones set above when it is added.
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                    120,
                    120
            );
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()) {
                loadingOverlay.addView(loadingProgressBar, loadingParams);
            }
            // If the screen is closing, the overlay is never attached, and hideLoadingOverlay's
            // parent check then leaves it alone.
            if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()){
                rootView.addView(loadingOverlay);
            }

            List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                    productDetails.getSubscriptionOfferDetails();
            // The flow uses the first offer's token. Without offers, no flow starts and the
            // overlay stays until an error result or onDestroy removes it.
            if (offerDetails != null && !offerDetails.isEmpty()) {
                String offerToken = ((ProductDetails.SubscriptionOfferDetails)productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken();

                ImmutableList<BillingFlowParams.ProductDetailsParams> productParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                );

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productParamsList)
                        .build();

                ApartRecibio.billingClient.launchBillingFlow(activity, flowParams);
            }
        }
    }

    private void onSubscribeClick(ProductDetails productDetails, View view) {
        if (checker.isNetworkAvailable(context)) {
            // Marks removeAds as 2 before the flow starts; nothing happens without network.
            prefsEditor.putInt("removeAds", 2).apply();
            launchBillingFlow(productDetails);
        }
    }

    private void endConnection() {
        if (ApartRecibio.billingClient != null) {
            ApartRecibio.billingClient.endConnection();
            // Nulling the shared field tells onResume and startConnection that no client exists.
            ApartRecibio.billingClient = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is sent to the back dispatcher, so it closes the screen the same
        // way as a back press.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Package-level static accessors give helpers such as PriceTextUpdater access to this
     * activity's private state and billing steps.
     */
    static Button getSubscribeButton(RecompVeintid activity){
        return activity.subscribeButton;
    }
    static TextView getPriceText(RecompVeintid activity){
        return activity.priceText;
    }
    static void setBillingReady(RecompVeintid activity, boolean ready){
        activity.billingReady = ready;
    }
    static void retryConnection(RecompVeintid activity){
        activity.startConnection();
    }
    static void onConnected(RecompVeintid activity){
        activity.queryProductDetails();
    }
    static String getProductId(){
        return productId;
    }

    private void hideLoadingOverlay() {
        // The parent check covers an overlay that was never attached; loadingOverlay is nulled
        // only after a removal.
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }




}
