/*
 * Shows one verse over a background image and lets the user share it as an image, change the
 * background, or open the verse. onCreate sets up views and ad helpers, then a single-thread
 * executor picks a verse in loadSavedData and posts it to applyLoadedData, which settles the verse
 * fields from intent extras or saved state via restoreState and draws them with updateViews. Those
 * fields are shared by the loaders, the share path, the click handlers and onSaveInstanceState.
 * shareWith either requests storage permission, re-entered from the result callbacks, or captures
 * the root view and shares from a new thread.
 */
package reina.valera.gratis1909.allibjs;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.OnBackPressedCallback;

import androidx.core.graphics.Insets;

import com.permissionx.guolindev.PermissionX;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.permissionx.guolindev.request.ExplainScope;

import app.AttrIds;
import app.BaseActivity;
import app.DrawableIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import androidx.core.text.PrecomputedTextCompat;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.settings.LineBackgroundTextView;
import reina.valera.gratis1909.splash.SplashActivity;

import app.model.ChapterInfo;
import app.model.Verse;

import app.ads.AdController;
import app.ads.AdManager;
import app.ads.BannerAdManager;
import app.ads.InterstitialController;

/**
 * Both callbacks lead to showBanner with its refresh flag set to true; only refresh checks
 * noBanner and adsSuppressed first, and it defers to a registered listener while the ad SDK is not
 * ready.
 */
public class EsforzMurio extends BaseActivity implements AdController.RefreshListener, ApartRecibio.Refreshable {

    /**
     * Holds the book record from getBookInfoByNumber; its book name and id feed the Random branch
     * of restoreState.
     */
    private Verse verseData;
    /**
     * Holds the picked verse from pickDailyVerse, which supplies verse text, verse number and
     * chapter number; applyShareData updates the views only when it is non-null.
     */
    private ChapterInfo bookData;
    private AppCompatActivity activity;
    private AdController adController;
    private AdManager adManager;
    private BannerAdManager bannerAdManager;
    private InterstitialController interstitialAds;
    private FrameLayout adContainer;
    private String verseText;
    private String bookName;
    private String mode;
    private String shareText;
    /**
     * Key passed to saveImageToGallery, built in applyLoadedData as package name, underscore, then
     * bookId, chapterNumber and verseNumber joined with no separator; book 43, chapter 3, verse 16
     * gives "<package>_43316".
     */
    private String imageKey;
    /**
     * Read from the "labiatGezer" flag that onSaveInstanceState always writes as true, so it is
     * true only in an instance rebuilt from saved state; restoreFromBundle sets it back to false.
     */
    private boolean restoredFromState;
    private boolean adsSuppressed;
    private boolean noBanner;
    /**
     * Holds the id from pickRandomImageId that getImageDrawable turns into the root background; it
     * is saved and restored under "imgBg".
     */
    private int backgroundColor;
    private int chapterNumber;
    private int bookId;
    private int verseNumber;
    private int chapterCount;
    /**
     * When true, a refresh tap also loads a fresh verse through loadBookData instead of only
     * changing the background.
     */
    private boolean needsReload;
    private RelativeLayout rootLayout;
    private TextView subtitleView;
    private LineBackgroundTextView titleView;
    /**
     * Step handed to getTextOffset to derive the verse text size; updateViews resets it to 15
     * before the posted runnable replaces it from the measured height.
     */
    private int textSizeLevel;
    private int themeColor;
    /**
     * Both runnables are kept so a pending post can be removed before a new one is queued, and
     * again in onPause and onDestroy.
     */
    private Runnable textUpdater;
    private Runnable imageUpdater;
    /**
     * One thread, so loads run one after another in the order queued; onDestroy shuts it down, and
     * each submit checks isShutdown first because execute on a shut-down executor throws
     * RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts storage permission denials for the whole life of this instance;
     * onStoragePermissionDenied stops retrying once it reaches 3.
     */
    private int storageDenials = 0;

    // Request codes: 12 all, 13 Facebook, 14 WhatsApp, 15 Instagram.
    private void requestStoragePermission(int code, AppCompatActivity activity) {
        // The code travels inside the result lambda, so the callback knows which share to repeat;
        // when the library asks for a reason, showPermissionRationale supplies the dialog text.
        PermissionX.init(activity)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((req, permissions) -> showPermissionRationale(req, permissions))
                .request((allGranted, grantedList, deniedList) -> onStoragePermissionResult(code, allGranted, grantedList, deniedList));
    }

    /**
     * Draws the verse text and queues a banner load, both deferred with post so the heights read
     * in the runnables come after layout has had a chance to run; text is the quoted verse built
     * by applyLoadedData.
     */
    private void updateViews(String text) {
        if (adContainer == null) {
            adContainer = findViewById(ViewIds.adContainer);
        }
        textSizeLevel = 15;
        if (adContainer != null) {
            // Dropping the previous runnable keeps repeated calls from stacking several banner
            // loads.
            adContainer.removeCallbacks(imageUpdater);
            adContainer.post(imageUpdater = new Runnable() {
                @Override
                public void run() {
                    // Records the ad container height in dp in shared state before any banner is
                    // requested.
                    ApartRecibio.screenSize = appSettings.toDp(appContext, adContainer.getHeight());
                    if (deviceInfo.isNetworkAvailable(appContext)) {
                        if (!noBanner && !adsSuppressed) {
                            // The refresh flag is false here, unlike the tap and callback paths,
                            // which pass true.
                            interstitialAds.showBanner(appContext.getApplicationContext(), activity, false, adContainer, bannerAdManager, adController, adManager);
                        }
                    }
                }
            });
        }
        if (rootLayout != null) {
            rootLayout.removeCallbacks(textUpdater);
            rootLayout.post(textUpdater = new Runnable() {
                @Override
                public void run() {
                    // Text size step follows the available height in dp.
                    int h = appSettings.toDp(appContext, rootLayout.getHeight());
                    // Picks the step from the root height in dp; for example 500 dp falls in the
                    // 480 to 510 band and gives 15, 150 dp gives 1, 120 dp gives 2, and anything
                    // above 1100 gives 55.
                    if (h <= 100) textSizeLevel = 1;
                    else if (h <= 130) textSizeLevel = 2;
                    else if (h <= 180) textSizeLevel = 1;
                    else if (h <= 210) textSizeLevel = 2;
                    else if (h <= 240) textSizeLevel = 3;
                    else if (h <= 270) textSizeLevel = 4;
                    else if (h <= 300) textSizeLevel = 5;
                    else if (h <= 330) textSizeLevel = 6;
                    else if (h <= 360) textSizeLevel = 7;
                    else if (h <= 390) textSizeLevel = 8;
                    else if (h <= 420) textSizeLevel = 9;
                    else if (h <= 450) textSizeLevel = 11;
                    else if (h <= 480) textSizeLevel = 13;
                    else if (h <= 510) textSizeLevel = 15;
                    else if (h <= 540) textSizeLevel = 18;
                    else if (h <= 570) textSizeLevel = 21;
                    else if (h <= 600) textSizeLevel = 24;
                    else if (h <= 630) textSizeLevel = 27;
                    else if (h <= 660) textSizeLevel = 30;
                    else if (h <= 690) textSizeLevel = 33;
                    else if (h <= 720) textSizeLevel = 37;
                    else if (h <= 750) textSizeLevel = 41;
                    else if (h <= 780) textSizeLevel = 45;
                    else if (h <= 810) textSizeLevel = 49;
                    else if (h <= 850) textSizeLevel = 50;
                    else if (h <= 900) textSizeLevel = 51;
                    else if (h <= 950) textSizeLevel = 52;
                    else if (h <= 1000) textSizeLevel = 53;
                    else if (h <= 1100) textSizeLevel = 54;
                    else textSizeLevel = 55;

                    // The returned offset is applied in sp, so it also scales with the user's font
                    // size setting.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, deviceInfo.getTextOffset(textSizeLevel, text));
                    // Copies taken now so the background task and the later UI callback use the
                    // text and reference as they were for this run, even if the fields change
                    // meanwhile.
                    String bookText = text;
                    String subtitle = shareText;
                    // Params come from titleView on the UI thread because setPrecomputedText
                    // requires text built with params matching the view's; create then does the
                    // costly text measuring off the main thread.
                    PrecomputedTextCompat.Params params = TextViewCompat.getTextMetricsParams(titleView);
                    // onDestroy may have shut the executor down before this posted runnable ran.
                    if (executor.isShutdown()) return;
                    executor.execute(() -> {
                        PrecomputedTextCompat config = PrecomputedTextCompat.create(bookText, params);
                        runOnUiThread(() -> {
                            // The activity can finish while the text is being precomputed;
                            // touching its views after that is skipped.
                            if (isFinishing() || isDestroyed()) return;
                            TextViewCompat.setPrecomputedText(titleView, config);
                            // Animations are left out when ApartRecibio reports low memory; the
                            // same check guards the background animation in applyLoadedData and
                            // the refresh tap.
                            if (!ApartRecibio.lowMemory) {
                                Animation anim = AnimationUtils.loadAnimation(appContext, AttrIds.enterAnimation);
                                titleView.startAnimation(anim);
                            }
                            subtitleView.setText(subtitle);
                        });
                    });
                }
            });
        }
    }

    /**
     * Returns null when there is no bitmap, which makes shareImage fall back to plain text;
     * otherwise saveImageToGallery's result is the stream to attach, with save passed through.
     */
    private Uri buildShareUri(Bitmap bitmap, boolean save) {
        return bitmap != null ? imageHelper.saveImageToGallery(appContext, bitmap, save, shareText, verseText, imageKey, "") : null;
    }

    /**
     * Entry point for every share control. Type is "fb", "wp", "ig", or anything else for the
     * generic chooser. The permission request path is taken only when hasPermission reports true,
     * the device runs API 28 or lower, and the permission is not granted yet. Any other
     * case shares right away.
     */
    private void shareWith(View view, boolean register, String type) {
        if (deviceInfo.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !PermissionX.isGranted(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            switch (type) {
                case "fb":
                    requestStoragePermission(13, this);
                    break;
                case "wp":
                    requestStoragePermission(14, this);
                    break;
                case "ig":
                    requestStoragePermission(15, this);
                    break;
                default:
                    requestStoragePermission(12, this);
            }
        } else {
            // The view is captured on the calling UI thread; saving the image and building the
            // intent then run on a plain new thread rather than the executor.
            Bitmap bitmap = imageHelper.captureView(view);
            new Thread(() -> shareImage(type, bitmap, register)).start();
        }
    }

    /**
     * Builds a send intent with the share text, narrows it to one app's package for "wp", "ig" and
     * "fb" when that app is present, then checks whether any activity can take it. If none can,
     * the package is cleared and the intent becomes plain text; otherwise the bitmap is saved and
     * attached as a JPEG stream, or plain text is used when saving yields no URI.
     */
    private void shareImage(String type, Bitmap bitmap, boolean save) {
        String text = appSettings.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, appContext.getResources().getString(StringIds.shareSubject));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.setType("image/jpeg");
        // "all" and any other type match no case, leaving the intent open to every app that
        // accepts the type.
        switch (type) {
            case "wp":
                if (deviceInfo.hasWhatsApp(appContext)) {
                    try {
                        if (analyticsLogger != null) {
                            analyticsLogger.logEvent("After", "Share image", "Whatsapp");
                        }
                        intent.setPackage("com.whatsapp");
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "ig":
                if (deviceInfo.hasInstagram(appContext)) {
                    try {
                        if (analyticsLogger != null) {
                            analyticsLogger.logEvent("After", "Share image", "Instagram");
                        }
                        intent.setPackage("com.instagram.android");
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "fb":
                if (deviceInfo.hasFacebook(appContext)) {
                    if (analyticsLogger != null) {
                        analyticsLogger.logEvent("After", "Share image", "Facebook");
                    }
                    // Checked in order, so the first installed package wins; when none is found
                    // the intent keeps no package even though hasFacebook passed.
                    if (deviceInfo.isPackageInstalled(appContext, "com.facebook.katana")) {
                        intent.setPackage("com.facebook.katana");
                    } else if (deviceInfo.isPackageInstalled(appContext, "com.facebook.orca")) {
                        intent.setPackage("com.facebook.orca");
                    } else if (deviceInfo.isPackageInstalled(appContext, "com.facebook.android")) {
                        intent.setPackage("com.facebook.android");
                    } else if (deviceInfo.isPackageInstalled(appContext, "com.facebook.lite")) {
                        intent.setPackage("com.facebook.lite");
                    }
                }
                break;
        }
        String chooser = appContext.getResources().getString(StringIds.shareChooserTitle);
        // Resolution is tested with the package filter and JPEG type already set, so a pinned app
        // that cannot take images yields an empty list.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.isEmpty()) {
            // The text fallback sends only the subject and EXTRA_TEXT; no image is saved in this
            // case.
            intent.setPackage(null);
            intent.setType("text/plain");
        } else {
            Uri uri = buildShareUri(bitmap, save);
            if (uri != null) {
                intent.setType("image/jpeg");
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
            }
        }
        // Hands the launch back to the UI thread, where launchChooser checks that the activity is
        // still alive.
        runOnUiThread(() -> launchChooser(intent, chooser));
    }

    private void showPermissionRationale(ExplainScope handler, List<String> withLocale) {
        handler.showRequestReasonDialog(withLocale,
                getString(StringIds.permissionRationaleMessage),
                getString(StringIds.permissionRationaleOk),
                getString(StringIds.permissionRationaleCancel)
        );
    }

    /**
     * Routes to the granted or denied handler with the original request code, which picks the
     * share target to repeat.
     */
    private void onStoragePermissionResult(int requestCode, boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onStoragePermissionGranted(requestCode);
        } else {
            onStoragePermissionDenied(requestCode);
        }
    }

    /**
     * UI half of loadBookData. Every field is overwritten, with null and 0 when no verse was
     * found, but the views change only when a verse exists; the reference reads "book
     * chapter:verse", e.g. "Name 3:16", and the verse is set unquoted, without the precompute and
     * animation of updateViews.
     */
    private void applyShareData(ChapterInfo book, Verse info, String text, int chapter, int number, String name, int aid, int bid) {
        if (appContext == null || isFinishing() || isDestroyed()) return;
        bookData = book;
        verseData = info;
        verseText = text;
        chapterNumber = chapter;
        verseNumber = number;
        bookName = name;
        bookId = aid;
        chapterCount = bid;
        if (bookData != null) {
            shareText = bookName + " " + chapterNumber + ":" + verseNumber;
            subtitleView.setText(shareText);
            titleView.setText(verseText);
        }
    }

    /**
     * Runs on the executor after a refresh tap when needsReload is set. Picks a verse, looks up
     * its book and that book's chapter count, and posts the results to applyShareData; a null
     * verse leaves every value at null or 0, and a null book record leaves only the name, id and
     * count at their defaults.
     */
    private void loadBookData() {
        if (appContext == null) return;
        String text = null;
        int chapter = 0;
        int number = 0;
        String name = null;
        int aid = 0;
        int bid = 0;
        ChapterInfo book = verseRepository.pickDailyVerse(appContext, null, null, false);
        Verse info = null;
        if (book != null) {
            info = verseRepository.getBookInfoByNumber(appContext, book.getBookId());
            text = book.getVerseText();
            number = book.getVerseNumber();
            chapter = book.getChapterNumber();
            if (info != null) {
                name = info.getBookName();
                aid = info.getBookId();
                bid = verseRepository.getChapterCount(appContext, aid);
            }
        }
        // Final copies because the lambda can only capture effectively final locals and these were
        // reassigned above.
        final ChapterInfo finalBook = book;
        final Verse finalInfo = info;
        final String finalText = text;
        final int finalChapter = chapter;
        final int finalNumber = number;
        final String finalName = name;
        final int finalAid = aid;
        final int finalBid = bid;
        runOnUiThread(() -> applyShareData(finalBook, finalInfo, finalText, finalChapter, finalNumber, finalName, finalAid, finalBid));
    }

    /**
     * UI half of loadSavedData, and the order matters: bookData and verseData are set first
     * because the Random branch of restoreState reads them, and imageKey and shareText are built
     * only after restoreState has filled the verse fields.
     */
    private void applyLoadedData(ChapterInfo book, Verse info, Bundle extras) {
        if (isFinishing() || isDestroyed()) return;
        bookData = book;
        verseData = info;
        // extras here is the saved instance state; bundle is the launching intent's extras.
        Bundle bundle = getIntent().getExtras();
        // With neither bundle, restoreState is not called and the fields keep whatever values they
        // already had.
        if (bundle != null || extras != null) {
            restoreState(bundle, extras);
        }
        imageKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        rootLayout.setBackground(imageHelper.getImageDrawable(appContext, backgroundColor));
        if (!ApartRecibio.lowMemory) {
            Animation anim = AnimationUtils.loadAnimation(appContext, AttrIds.enterAnimation);
            rootLayout.startAnimation(anim);
        }
        // Quotes wrap the verse only for display; verseText itself stays unquoted for the share
        // text.
        String text = "\"" + verseText + "\"";
        shareText = bookName + " " + chapterNumber + ":" + verseNumber;
        updateViews(text);
    }

    /**
     * Runs on the executor from onCreate; only the verse and its book record are looked up here,
     * and the saved state is passed through untouched for applyLoadedData.
     */
    private void loadSavedData(Bundle extras) {
        if (appContext == null) return;
        ChapterInfo book = verseRepository.pickDailyVerse(appContext, null, null, false);
        Verse info = null;
        if (book != null) {
            info = verseRepository.getBookInfoByNumber(appContext, book.getBookId());
        }
        final ChapterInfo finalBook = book;
        final Verse finalInfo = info;
        final Bundle savedState = extras;
        runOnUiThread(() -> applyLoadedData(finalBook, finalInfo, savedState));
    }

    /**
     * UI half of loadDefaultBook: writes the verse fields like applyShareData but touches no view,
     * sets needsReload so a later refresh tap loads again, and picks a new background id.
     */
    private void applyBackground(ChapterInfo book, Verse info, String text, int chapter, int number, String name, int aid, int bid) {
        if (appContext == null || isFinishing() || isDestroyed()) return;
        bookData = book;
        verseData = info;
        verseText = text;
        chapterNumber = chapter;
        verseNumber = number;
        bookName = name;
        bookId = aid;
        chapterCount = bid;
        needsReload = true;
        backgroundColor = imageHelper.pickRandomImageId(appContext);
    }

    /**
     * Queued by the last branch of restoreState, taken when neither bundle is given and bookData
     * is null; the book record lookup sits outside the verse check, but info stays null whenever
     * the verse is null, so the outcome matches loadBookData.
     */
    private void loadDefaultBook() {
        if (appContext == null) return;
        int number = 0;
        String name = null;
        int chapter = 0;
        int aid = 0;
        int bid = 0;
        String text = null;
        ChapterInfo book = verseRepository.pickDailyVerse(appContext, null, null, false);
        Verse info = null;
        if (book != null) {
            info = verseRepository.getBookInfoByNumber(appContext, book.getBookId());
            text = book.getVerseText();
            number = book.getVerseNumber();
            chapter = book.getChapterNumber();
        }
        if (info != null) {
            name = info.getBookName();
            aid = info.getBookId();
            bid = verseRepository.getChapterCount(appContext, aid);
        }
        final ChapterInfo finalBook = book;
        final Verse finalInfo = info;
        final String finalText = text;
        final int finalNumber = number;
        final int finalChapter = chapter;
        final String finalName = name;
        final int finalAid = aid;
        final int finalBid = bid;
        runOnUiThread(() -> applyBackground(finalBook, finalInfo, finalText, finalChapter, finalNumber, finalName, finalAid, finalBid));
    }

    /**
     * Mode comes from the "ahenosDesatar" extra. "Random" on a rebuilt instance restores the saved
     * verse, any other mode, including the "" default, reads the verse from the extras as the
     * daily verse, and "Random" on a fresh launch copies the picked verse. Without extras the
     * saved state is used, then the picked verse, and finally a background load.
     */
    private void restoreState(Bundle bundle, Bundle savedInstanceState) {
        if (bundle != null) {
            // getString with a default returns that default when the key is missing or holds null,
            // so extras without the key yield "" and go to the daily branch.
            mode = bundle.getString("ahenosDesatar", "");
            if (mode != null) {
                if (mode.equals("Daily")) {
                    ApartRecibio.openedDaily = true;
                }
            }
            // Example: relaunched after rotation with "Random", restoredFromState is true and
            // saved state exists, so the verse shown before rotation comes back instead of a new
            // pick.
            if (mode != null && mode.equals("Random") && restoredFromState && savedInstanceState != null) {
                needsReload = true;
                restoreFromBundle(savedInstanceState);
                ApartRecibio.verseMode = "Random";
            } else if (mode == null || !mode.equals("Random")) {
                ApartRecibio.verseMode = "Daily";
                ImageView button = findViewById(ViewIds.refreshIcon);
                TextView textView = findViewById(ViewIds.refreshLabel);
                button.setImageResource(DrawableIds.dailyIcon);
                textView.setText(StringIds.dailyVerseLabel);
                // Missing numeric extras default to 1, so extras without these keys point at book
                // 1, chapter 1, verse 1, with an empty verse text.
                verseText = bundle.getString("v_text", "");
                bookName = (bundle.getString("b_name", ""));
                verseNumber = (bundle.getInt("v_number", 1));
                chapterNumber = (bundle.getInt("c_number", 1));
                bookId = (bundle.getInt("b_id", 1));
                chapterCount = (bundle.getInt("ChapQuant", 1));
                if (savedInstanceState != null) {
                    // Saved state wins over the extras so a rebuilt screen keeps its background;
                    // the random default is evaluated before getInt runs, so pickRandomImageId is
                    // called even when the key exists.
                    backgroundColor = savedInstanceState.getInt("imgBg", imageHelper.pickRandomImageId(appContext));
                } else {
                    backgroundColor = bundle.getInt("imgBg", imageHelper.pickRandomImageId(appContext));
                }
            } else {
                ApartRecibio.verseMode = "Random";
                needsReload = true;
                // If either record is missing, the verse fields keep their previous values.
                if (bookData != null && verseData != null) {
                    verseText = bookData.getVerseText();
                    bookName = verseData.getBookName();
                    verseNumber = bookData.getVerseNumber();
                    chapterNumber = bookData.getChapterNumber();
                    bookId = verseData.getBookId();
                    chapterCount = verseRepository.getChapterCount(appContext, bookId);
                    backgroundColor = (imageHelper.pickRandomImageId(appContext));
                }
            }
        } else if (savedInstanceState != null) {
            // Saved state without extras restores every field, including mode.
            restoreFromBundle(savedInstanceState);
        } else if (bookData != null) {
            // A picked verse is already in bookData, so only needsReload is set; the verse fields
            // are not copied from it here.
            needsReload = true;
        } else if (!executor.isShutdown()) {
            executor.execute(this::loadDefaultBook);
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState; a missing "imgBg" gives 0 here, not a random
     * id. Clearing restoredFromState makes a later call in this instance take the fresh-launch
     * Random branch.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        verseText = savedInstanceState.getString("v_text", "");
        bookName = (savedInstanceState.getString("b_name", ""));
        verseNumber = (savedInstanceState.getInt("v_number", 1));
        chapterNumber = (savedInstanceState.getInt("c_number", 1));
        bookId = (savedInstanceState.getInt("b_id", 1));
        chapterCount = (savedInstanceState.getInt("ChapQuant", 1));
        backgroundColor = (savedInstanceState.getInt("imgBg", 0));
        mode = (savedInstanceState.getString("ahenosDesatar", ""));
        restoredFromState = false;
    }

    /**
     * Called by AdController once its SDK is ready, after onCreate registered this screen; reloads
     * the banner with the refresh flag set.
     */
    @Override
    public void onRefresh() {
        if (isFinishing() || isDestroyed()) return;
        if (adContainer == null) return;
        interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, adContainer, bannerAdManager, adController, adManager);
    }

    /**
     * Each denial retries the same share with save off, which can ask again. From the third denial
     * on, only the toast is shown, since storageDenials is never reset in this class.
     */
    public void onStoragePermissionDenied(int requestCode) {
        analyticsLogger.logEvent("Permission", "Write external", "No");
        storageDenials++;
        if (storageDenials < 3) {
            switch (requestCode) {
                case 12:
                    // Retries pass register as false, which reaches saveImageToGallery as its save
                    // argument if sharing proceeds.
                    shareWith(rootLayout, false, "all");
                    break;
                case 13:
                    shareWith(rootLayout, false, "fb");
                    break;
                case 14:
                    shareWith(rootLayout, false, "wp");
                    break;
                case 15:
                    shareWith(rootLayout, false, "ig");
                    break;
            }
        } else {
            appSettings.showToast(appContext, appContext.getString(StringIds.permissionDeniedMessage), 1, 17);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        appSettings.goToMainScreen(this);
        return true;
    }

    /**
     * Dispatches a click by the view's id: the refresh label and icon, the open label and icon,
     * and the four share pairs; other ids do nothing beyond re-attaching the banner layout.
     */
    public void naventarSirvamo(View view) {
        if (adContainer == null) {
            adContainer = findViewById(ViewIds.adContainer);
        }
        // Re-attached on each click, before dispatch, with the current adsSuppressed flag.
        bannerAdManager.attachLayout(appContext, activity, adsSuppressed, adContainer);
        int viewID = view.getId();
        if (viewID == ViewIds.refreshLabel || viewID == ViewIds.refreshIcon) {
            backgroundColor = imageHelper.pickRandomImageId(appContext);
            rootLayout.setBackground(imageHelper.getImageDrawable(appContext, backgroundColor));
            if (!ApartRecibio.lowMemory) {
                Animation anim = AnimationUtils.loadAnimation(appContext, AttrIds.enterAnimation);
                rootLayout.startAnimation(anim);
            }
            // Only when needsReload was set does the tap also fetch a new verse; otherwise just
            // the background changes.
            if (needsReload) {
                if (executor.isShutdown()) return;
                executor.execute(this::loadBookData);
            }
            // Shared tap counter that drives the banner interval below.
            ApartRecibio.startCount.incrementAndGet();
            if (ApartRecibio.adEveryTap) {
                if (deviceInfo.isNetworkAvailable(appContext)) {
                    if (!noBanner && !adsSuppressed) {
                        interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, adContainer, bannerAdManager, adController, adManager);
                    }
                }
            } else {
                // Shows a banner when the tap count is a multiple of the interval or when
                // isWithinHours(1, lastAdTime) reports false. The interval is the "sfractuSubiend"
                // preference, else the adInterval string parsed with 5 as fallback; with 5, taps
                // 5, 10 and 15 qualify.
                if (ApartRecibio.startCount.get() % preferences.getInt("sfractuSubiend", appSettings.parseIntOrDefault(appContext.getResources().getString(StringIds.adInterval), 5)) == 0 ||
                        !appSettings.isWithinHours(1, ApartRecibio.lastAdTime)) {
                    if (deviceInfo.isNetworkAvailable(appContext)) {
                        if (!noBanner && !adsSuppressed) {
                            interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, adContainer, bannerAdManager, adController, adManager);
                        }
                    } else if (!deviceInfo.isNetworkAvailable(appContext)) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                            }
                        }
                    }
                }
            }
        } else if (viewID == ViewIds.openLabel || viewID == ViewIds.openIcon) {
            // Open controls start HomeActivity through startActivitySafely.
            Intent intent = new Intent(this, HomeActivity.class);
            appSettings.startActivitySafely(this, intent);
        } else {
            // Direct taps pass register as true, so the image reaches saveImageToGallery with save
            // set.
            if (viewID == ViewIds.shareAllIcon || viewID == ViewIds.shareAllLabel) {
                shareWith(rootLayout, true, "all");
            } else if (viewID == ViewIds.shareFacebookIcon || viewID == ViewIds.shareFacebookLabel) {
                shareWith(rootLayout, true, "fb");
            } else if (viewID == ViewIds.shareWhatsappIcon || viewID == ViewIds.shareWhatsappLabel) {
                shareWith(rootLayout, true, "wp");
            } else if (viewID == ViewIds.shareInstagramIcon || viewID == ViewIds.shareInstagramLabel) {
                shareWith(rootLayout, true, "ig");
            }
        }
    }

    /**
     * Used as the deferred listener that refresh registers while the ad SDK is not ready; it skips
     * the banner once the screen is finishing.
     */
    private void showInterstitial() {
        if (isFinishing() || isDestroyed()) return;
        interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, adContainer, bannerAdManager, adController, adManager);
    }

    /**
     * Catches ActivityNotFoundException and records it to Crashlytics instead of crashing; the
     * liveness check matters because this runs after a thread hop.
     */
    private void launchChooser(Intent intent, String title) {
        if (isFinishing() || isDestroyed()) return;
        try {
            startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Repeats the share that asked for the permission; with it now granted, shareWith goes
     * straight to capturing and sharing.
     */
    public void onStoragePermissionGranted(int requestCode) {
        analyticsLogger.logEvent("Permission", "Write external", "Yes");
        switch (requestCode) {
            case 12:
                shareWith(rootLayout, true, "all");
                break;
            case 13:
                shareWith(rootLayout, true, "fb");
                break;
            case 14:
                shareWith(rootLayout, true, "wp");
                break;
            case 15:
                shareWith(rootLayout, true, "ig");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        supportRequestWindowFeature(1);
        // Content draws behind the system bars; the insets listener below pads the bottom bar so
        // its controls stay clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.show(WindowInsetsCompat.Type.systemBars());
        insetsController.setAppearanceLightStatusBars(false);
        activity = this;
        // Before the app is ready, this screen opens SplashActivity and the main screen and returns
        // before setContentView. No view field is set then, and onPause and onDestroy null-check
        // them.
        if (!ApartRecibio.appReady) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            appSettings.startActivitySafely(this, splashIntent);
            appSettings.goToMainScreen(this);
            return;
        }
        // The ad helpers are fetched through getInstance only while the fields are still null.
        if (bannerAdManager == null) {
            bannerAdManager = BannerAdManager.getInstance();
        }
        if (interstitialAds == null) {
            interstitialAds = InterstitialController.getInstance();
        }
        if (adController == null) {
            adController = AdController.getInstance();
        }
        if (adManager == null) {
            adManager = AdManager.getInstance();
        }
        setContentView(LayoutIds.verseImageScreen);
        final ActionBar actionBar = getSupportActionBar();
        rootLayout = findViewById(ViewIds.rootLayout);
        adContainer = findViewById(ViewIds.adContainer);
        titleView = findViewById(ViewIds.verseText);
        subtitleView = findViewById(ViewIds.verseReference);
        Typeface typeface = appSettings.loadTypeface(this);
        titleView.setTypeface(typeface, Typeface.BOLD);
        subtitleView.setTypeface(typeface, Typeface.BOLD_ITALIC);
        TextView textView = findViewById(ViewIds.packageNameText);
        LinearLayout backLayout = findViewById(ViewIds.bottomBar);
        LinearLayout shareLayout = findViewById(ViewIds.shareBar);
        // The theme color is remembered so onResume can recreate the screen when the setting
        // changes.
        themeColor = appSettings.getThemeColor(appContext, "cfundiciViniese");
        if (shareLayout != null) {
            shareLayout.setBackgroundColor(themeColor);
        }
        if (backLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(backLayout, (v, insets) -> {
                Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                int leftPadding = Math.max(statusInsets.left, navInsets.left);
                int rightPadding = Math.max(statusInsets.right, navInsets.right);
                // Side padding is the larger of the status and navigation bar insets. Bottom
                // padding uses the navigation bar's bottom inset.
                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, navInsets.bottom);
                return insets;
            });
        }
        bannerAdManager.hideBannerIfDisabled(appContext, null, rootLayout, "EsforzMurio");
        titleView.setText("");
        subtitleView.setText("");
        textView.setText("");
        // Shows the package name in its own view; the empty text set just above is replaced at
        // once.
        textView.setText(appContext.getPackageName());
        if (actionBar != null) {
            actionBar.hide();
        }
        if (analyticsLogger != null) {
            analyticsLogger.trackScreen(this, "After");
        }
        // These two preference flags gate the banner calls in updateViews, the refresh tap and
        // refresh().
        adsSuppressed = preferences.getBoolean("finnumStjkn", false);
        noBanner = preferences.getBoolean("noBanner", false);
        bannerAdManager.attachLayout(appContext, activity, adsSuppressed, adContainer);
        final Bundle dataBundle = savedInstanceState;
        if (executor.isShutdown()) return;
        // The load posts its UI half with runOnUiThread, which cannot run until onCreate returns,
        // so restoredFromState set just below is already in place when restoreState reads it.
        executor.execute(() -> loadSavedData(dataBundle));
        restoredFromState = false;
        if (savedInstanceState != null) {
            restoredFromState = (savedInstanceState.getBoolean("labiatGezer", false));
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both views open the reading screen with the fields as they are at click time,
                // not at setup.
                appSettings.openResult(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
            }
        });
        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.openResult(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, mode);
            }
        });
        // Back always leaves for the main screen; the event is logged only in Daily mode.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mode != null) {
                    if (mode.equals("Daily")) {
                        appSettings.logEvent(appContext, "After");
                    }
                }
                appSettings.goToMainScreen(EsforzMurio.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        // Registers only while the SDK is not ready, so onRefresh fires when it becomes ready;
        // onDestroy unregisters either way.
        if (!AdController.IS_SDK_READY.get()) {
            AdController.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdController.unregister(this);
        // shutdown lets a queued load finish but refuses new ones; the UI halves it posts check
        // isFinishing and isDestroyed before touching views.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // Banner teardown happens only when the screen is finishing, not when it is rebuilt for a
        // configuration change.
        if (this.isFinishing()) {
            if (bannerAdManager != null) {
                bannerAdManager.destroy(activity, adController, adManager, bannerAdManager);
            }
        }
        if (adContainer != null && imageUpdater != null) {
            adContainer.removeCallbacks(imageUpdater);
        }
        if (rootLayout != null && textUpdater != null) {
            rootLayout.removeCallbacks(textUpdater);
        }
        // Nulled so the null checks in onPause skip removing callbacks afterwards.
        textUpdater = null;
        imageUpdater = null;
    }

    @Override
    public void onPause() {
        // Stops animations and the banner, drops pending text and banner runnables, and removes
        // this screen from ApartRecibio's listeners so refresh is not called while paused;
        // onResume adds it back.
        if (rootLayout != null) {
            rootLayout.clearAnimation();
        }
        if (titleView != null) {
            titleView.clearAnimation();
        }
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        if (adContainer != null && imageUpdater != null) {
            adContainer.removeCallbacks(imageUpdater);
        }
        if (rootLayout != null && textUpdater != null) {
            rootLayout.removeCallbacks(textUpdater);
        }
        ApartRecibio.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        if (bannerAdManager != null) {
            bannerAdManager.resume(this);
        }
        ApartRecibio.addListener(this);
        // themeColor was read in onCreate; a different value now means the theme setting changed
        // while away, so recreate rebuilds the screen with it.
        int currentTheme = appSettings.getThemeColor(this, "cfundiciViniese");
        if (currentTheme != themeColor) {
            this.recreate();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match restoreFromBundle and the daily branch of restoreState; "labiatGezer" set to
        // true marks the next instance as rebuilt, which the Random branch of restoreState needs.
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundColor);
        outState.putString("ahenosDesatar", mode);
        outState.putBoolean("labiatGezer", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void refresh() {
        if (isFinishing() || isDestroyed()) return;
        // Returns early without a container or when banners are turned off by preference.
        if (adContainer == null || noBanner || adsSuppressed) return;
        if (AdController.IS_SDK_READY.get()) {
            interstitialAds.showBanner(appContext.getApplicationContext(), activity, true, adContainer, bannerAdManager, adController, adManager);
        } else {
            // The lambda is a separate listener object that calls showInterstitial when the SDK
            // becomes ready.
            AdController.register((AdController.RefreshListener) this::showInterstitial);
        }
    }
}
