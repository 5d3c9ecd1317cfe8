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

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.i_2;

import java.util.List;

import app.BaseActivity;
import app.ColorIds;
import app.LayoutIds2;
import app.StringIds;
import app.ViewIds;

import widget.WidgetUpdater;

import o0.e1_2;
import o0.k1_2;
import o0.n1_2;
import o0.q0_2;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.dichosqvax.RwxptDespojo;

import v2.h_2;

public class RecompVeintid extends BaseActivity {


    private static String productId;


    private Button subscribeButton;
    private TextView priceText;
    private TextView titleText;
    private androidx.appcompat.app.c_2 activity;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout loadingOverlay;
    private String errorMessage = "";
    private int retryCount = 1;
    private boolean billingReady = false;
    private String userKey;
    private int accentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        e1_2.b(getWindow(), false);
        setContentView(LayoutIds2.c);

        accentColor = util.readInt(this, "cfundiciViniese");
        int secondaryColor = util.readInt(this, "chonrareProferi");
        subscribeButton = findViewById(ViewIds.z0);
        TextView accentText = findViewById(ViewIds.g2);
        if (accentText != null) {
            accentText.setTextColor(accentColor);
        }
        if (subscribeButton != null) {
            subscribeButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        }
        priceText = findViewById(ViewIds.O1);
        priceText.setText(util.getStringOr(context, StringIds.t, "1 USD"));
        Toolbar toolbar = findViewById(ViewIds.p1);
        T0(toolbar);

        androidx.appcompat.app.a_2 actionBar = K0();
        if (actionBar != null) {
            titleText = findViewById(ViewIds.l0);
            actionBar.s(true);
            actionBar.t(true);
            actionBar.u(false);
        }

        if (titleText != null) {
            titleText.setText(context.getResources().getString(StringIds.r));
        }

        activity = this;

        if (analytics != null) {
            analytics.trackScreen(this, "Subscription");
        }


        CoordinatorLayout rootView = findViewById(ViewIds.H);
        AppBarLayout appBarLayout = findViewById(ViewIds.d);

        if (rootView != null) {
            q0_2.r0(rootView, (v, insets) -> {
                e0.b_2 sysBars = insets.g(k1_2.s_2.e());
                e0.b_2 displayCutout = insets.g(k1_2.s_2.a());
                int left = Math.max(sysBars.a, displayCutout.a);
                int right = Math.max(sysBars.c, displayCutout.c);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }

        if (appBarLayout != null) {
            util.applyTheme(appBarLayout, accentColor, secondaryColor);
            q0_2.r0(appBarLayout, (v, insets) -> {
                e0.b_2 statusBars = insets.g(k1_2.s_2.f());
                v.setPadding(v.getPaddingLeft(), statusBars.b, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        productId = context.getResources().getString(StringIds.c);

        boolean alreadySubscribed = prefs.getBoolean("finnumStjkn", false);
        boolean canBuyPref = prefs.getInt("canbuy", 1) != 0;

        userKey = checker.getUserKey(context);

        prefsEditor = prefs.edit();
        prefsEditor.putInt("removeAds", 1).apply();

        if (!alreadySubscribed && canBuyPref && !productId.isEmpty()) {
            if (checker.isOnline(context)) {
                util.prepareBilling(context);
                ApartRecibio.billingClient = com.android.billingclient.api.a_2
                        .e(ApartRecibio.getAppContext())
                        .b()
                        .d(this::onPurchasesUpdated)
                        .a();
                startConnection();
            }
        } else {
            if (subscribeButton != null) {
                subscribeButton.setEnabled(false);
                subscribeButton.setVisibility(View.GONE);
            }
        }

        TextView manage = findViewById(ViewIds.n0);
        if (manage != null) {
            manage.setTextColor(accentColor);
            manage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checker.isOnline(context)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName()));
                        util.startActivitySafe(RecompVeintid.this, intent);
                    }
                }
            });
        }

        d.q0_2 callback = new d.q0_2(true) {
            @Override
            public void d() {
                util.goBack(RecompVeintid.this);
            }
        };
        c().f(this, callback);


    }

    @Override
    public void onResume() {
        super.onResume();
        if (checker.isOnline(context)) {
            if (ApartRecibio.billingClient != null) {
                ApartRecibio.billingClient.g(
                        h_2.a().b("subs").a(),
                        this::onPurchasesRestored
                );
                if (ApartRecibio.purchaseSucceeded) {
                    showSuccessDialog();
                    ApartRecibio.purchaseSucceeded = false;
                }
            }
        }
        prefs.edit().putString("wbkmuoXdgoa", "").apply();
    }

    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scrollView =
                (ScrollView) LayoutInflater.from(context).inflate(LayoutIds2.q, null);
        Button buttonPremiumDialogMain = scrollView.findViewById(ViewIds.r1);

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
            n1_2 windowInsetsController =
                    new n1_2(getWindow(), getWindow().getDecorView());
            try {
                windowInsetsController.d(false);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        hideLoadingOverlay();
        endConnection();
        super.onDestroy();
    }

    private void acknowledgePurchase(Purchase purchase) {
        if (purchase != null) {
            v2.a_2 params = v2.a_2.b()
                    .b(purchase.f())
                    .a();
            ApartRecibio.billingClient.a(params, result -> savePurchase(purchase, result));
        }
    }

    // Connects the billing client, retrying on failure or disconnect up to a fixed number of attempts.
    private void startConnection() {
        if (ApartRecibio.billingClient != null && !billingReady) {
            int MAX_RETRY_COUNT = 10;
            if (retryCount <= MAX_RETRY_COUNT) {
                retryCount++;
                ApartRecibio.billingClient.h(new v2.c_2() {
                    @Override
                    public void a(com.android.billingclient.api.d_2 billingResult) {
                        if (billingResult.b() == 0) {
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
                    public void b() {
                        startConnection();
                    }
                });
            }
        }
    }

    private void queryProductDetails() {
        if (ApartRecibio.billingClient != null) {
            i_2 productList = i_2.u(
                    g_2.b_2.a()
                            .b(productId)
                            .c("subs")
                            .a()
            );
            g_2 params = g_2.a().b(productList).a();
            ApartRecibio.billingClient.f(params, (result, details) -> onSkuDetailsResponse(result, details));
        }
    }

    private void onSkuDetailsResponse(com.android.billingclient.api.d_2 billingResult, List<f_2> skuDetailsList) {
        for (f_2 s : skuDetailsList) {
            if (s.b().equals(productId)) {
                List<f_2.e_2> offers = s.d();
                if(offers==null || offers.isEmpty()) {
                    break;
                }
                if (s.d().get(0) != null) {
                    List<f_2.c_2> price =
                            ((f_2.e_2)s.d().get(0)).b().a();
                    for (f_2.c_2 p : price) {
                        String priceText = p.a();
                        if (!priceText.isEmpty()) {
                            runOnUiThread(new PriceTextUpdater(this, priceText));
                        }
                    }
                }
                subscribeButton.setOnClickListener(view -> onSubscribeClick(s, view));
            }
        }
    }

    private void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgeIfNeeded(purchase);
            }
        } else {
            switch (billingResult.b()) {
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
            runOnUiThread(this::hideLoadingIfActive);
            util.showToast(this.getApplicationContext(), this.getResources().getString(StringIds.U1), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    private void hideLoadingIfActive() {
        if (!isFinishing() && !isDestroyed()) {
            hideLoadingOverlay();
        }
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        if (purchase.d() == 1 && !purchase.h()) {
            ApartRecibio.billingClient.a(
                    v2.a_2.b().b(purchase.f()).a(),
                    result -> onAcknowledgeResponse(purchase, result)
            );
        }
    }

    private void savePurchase(Purchase purchase, com.android.billingclient.api.d_2 billingResult) {
        if (billingResult.b() == 0) {
            List<String> products = purchase.c();
            String productId = !products.isEmpty() ? products.get(0) : "";
            String purchaseToken = purchase.f();
            String purchaseTime = String.valueOf(purchase.e());
            String orderId = purchase.g();
            String packageName = purchase.a();
            String purchaseState = String.valueOf(purchase.d());
            String autoRenewing = purchase.i() ? "1" : "0";
            // Pipe-separated record, stored encoded in the preferences.
            String purchaseInfo = userKey + "|" + productId + "|" + purchaseToken + "|" + purchaseTime + "|" + orderId + "|" + packageName + "|" + purchaseState + "|" + autoRenewing;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", util.encode(purchaseInfo));
            editor.putBoolean("finnumStjkn", true);
            editor.apply();
            RwxptDespojo.fetchToken(context);
            if (analytics != null) {
                analytics.logEvent("Subscription", "Result", "Success");
            }

            ApartRecibio.purchaseSucceeded = true;

            if (!this.isFinishing() && !this.isDestroyed()) {
                Intent intent = new Intent(this, RecompVeintid.class);
                util.startActivitySafe(this, intent);
                util.goBack(this);
            }

        }
    }

    private void onAcknowledgeResponse(Purchase purchase, com.android.billingclient.api.d_2 billingResult) {
        if (billingResult.b() == 0) {
            acknowledgePurchase(purchase);
        }
    }

    private void onPurchasesRestored(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {
        if (billingResult.b() == 0) {
            for (Purchase purchase : purchases) {
                if (purchase.d() == 1 && !purchase.h()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }


    private void launchBillingFlow(f_2 productDetails) {
        if (ApartRecibio.billingClient != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            hideLoadingOverlay();
            loadingOverlay = new RelativeLayout(context);
            loadingOverlay.setBackgroundColor(androidx.core.content.a_2.getColor(context, ColorIds.g));

            ProgressBar loadingProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            loadingProgressBar.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
            ));
            loadingProgressBar.setIndeterminate(true);

            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                    120,
                    120
            );
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()) {
                loadingOverlay.addView(loadingProgressBar, loadingParams);
            }
            if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()){
                rootView.addView(loadingOverlay);
            }

            List<f_2.e_2> offerDetails =
                    productDetails.d();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                String offerToken = ((f_2.e_2)productDetails.d().get(0)).a();

                i_2 productParamsList = i_2.u(
                        com.android.billingclient.api.c_2.b_2.a()
                                .c(productDetails)
                                .b(offerToken)
                                .a()
                );

                com.android.billingclient.api.c_2 flowParams = com.android.billingclient.api.c_2.a()
                        .b(productParamsList)
                        .a();

                ApartRecibio.billingClient.d(activity, flowParams);
            }
        }
    }

    private void onSubscribeClick(f_2 productDetails, View view) {
        if (checker.isOnline(context)) {
            prefsEditor.putInt("removeAds", 2).apply();
            launchBillingFlow(productDetails);
        }
    }

    private void endConnection() {
        if (ApartRecibio.billingClient != null) {
            ApartRecibio.billingClient.b();
            ApartRecibio.billingClient = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            c().k();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
        }
    }




}
