/*
 * Robolectric tests of the remove-ads subscription screen, RecompVeintid, reached through Home's
 * menu. setUp installs the test data, puts the device online and registers one subscription
 * product with a single offer through the billing client's test hooks. tearDown resets those
 * hooks, so products and purchases don't carry into the next test. The tests check the offered
 * price and a purchase attempt that ends unpaid, a purchase the store already reports being
 * restored and stored so that ads are gone, and the manage button's view intent.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.StringIds;
import app.ViewIds;
import app.core.AppHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import reina.valera.gratis1909.allibjs.RecompVeintid;

/** Remove ads (the subscription screen, the billing stand-in, manage). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Read from the StringIds.c resource, so the product registered in setUp has the id the screen
     * asks the billing client for.
     */
    private String product;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        MenuJobsTest.online(app);
        prefs = AppHelper.INSTANCE.getPreferences(app);
        product = app.getString(StringIds.c);
        // The JSON gives the product type "subs" and one offer whose only pricing phase carries
        // the formatted price that the first test reads back from priceText.
        BillingClient.addProductForTest(new ProductDetails("{\"productId\":\"" + product + "\",\"type\":\"subs\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\",\"pricingPhases\":[{\"formattedPrice\":\"2,49 €\"}]}]}"));
    }

    @After
    public void tearDown() {
        BillingClient.resetForTest();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 500 ms of looper time; it doesn't sleep,
        // so work on other threads gets no real time from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private HomeActivity launchHome() throws Exception {
        // Every intent queued during the start is then drained, so a later getNextStartedActivity
        // sees only intents started after this call.
        HomeActivity home = (HomeActivity) AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return home;
    }

    /** Home's "Remove ads" menu item, followed to the screen it opens. */
    private RecompVeintid openFromHome() throws Exception {
        return openFrom(launchHome());
    }

    private RecompVeintid openFrom(HomeActivity home) throws Exception {
        // The menu click only queues an intent; Robolectric doesn't start it, so the screen is
        // built from that intent by hand once its target is checked.
        shadowOf(home).clickMenuItem(ViewIds.remove_ads);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RecompVeintid.class.getName(), intent.getComponent().getClassName());
        RecompVeintid screen = Robolectric.buildActivity(RecompVeintid.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void removeAdsShowsTheOfferAndBuyingEndsUnpaid() throws Exception {
        RecompVeintid screen = openFromHome();
        assertEquals("2,49 €", ((TextView) screen.findViewById(ViewIds.priceText)).getText().toString());
        View subscribe = screen.findViewById(ViewIds.subscribeButton);
        assertTrue(subscribe.isShown() && subscribe.isEnabled());
        // Registering a product doesn't make a purchase go through here: the click ends in the
        // billingFailed toast.
        subscribe.performClick();
        idle();
        assertEquals(app.getString(StringIds.billingFailed), ShadowToast.getTextOfLatestToast());
        // With no purchase returned, the "finnumStjkn" flag stays false and "purchaseInfo" stays
        // empty.
        assertFalse(prefs.getBoolean("finnumStjkn", false));
        assertEquals("", prefs.getString("purchaseInfo", ""));
    }

    @Test
    public void aPurchaseTheStoreReportsRemovesTheAds() throws Exception {
        HomeActivity home = launchHome();
        // The purchase is registered before the screen opens, so the screen finds it when it
        // queries the billing client during setup.
        BillingClient.addPurchaseForTest(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"" + product + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature"));
        RecompVeintid screen = openFrom(home);
        // The screen restores the purchase, acknowledges it, stores it and opens itself again.
        assertTrue(prefs.getBoolean("finnumStjkn", false));
        // Both preferences are written by the time openFrom returns, after its 500 ms idle.
        assertFalse(prefs.getString("purchaseInfo", "").isEmpty());
        // The screen finishes and starts a new copy of itself, which the next assertion reads from
        // the intent queue.
        assertTrue(screen.isFinishing());
        assertEquals(RecompVeintid.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Ads are removed: the exit dialog keeps its ad slot closed, and the screen offers no purchase.
        home = launchHome();
        // A fresh Home, launched on the next line, reads the stored purchase; pressing back there
        // opens the exit dialog rather than closing the screen.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The ad slot is GONE in the exit dialog once "finnumStjkn" is true.
        assertEquals(View.GONE, exit.findViewById(ViewIds.ad_frame).getVisibility());
        exit.dismiss();
        // Opening the screen again with the purchase stored hides the subscribe button entirely,
        // not just disables it.
        assertEquals(View.GONE, openFrom(home).findViewById(ViewIds.subscribeButton).getVisibility());
    }

    @Test
    public void manageOpensTheStoreSubscriptionsPage() throws Exception {
        RecompVeintid screen = openFromHome();
        screen.findViewById(ViewIds.manageSubscription).performClick();
        Intent manage = shadowOf(app).getNextStartedActivity();
        // Manage starts a VIEW intent for the store's subscriptions page, with the product id as
        // sku and this package's name as query parameters.
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + product + "&package=" + app.getPackageName(),
                manage.getDataString());
    }
}
