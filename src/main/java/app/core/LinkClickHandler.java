/*
 * Handles taps on URLSpan links in a TextView. A link whose URL starts with B is parsed as a book,
 * chapter and verse reference, looked up on a new thread, and opened through AppHelper.openResult
 * on the main thread. attach must be called first to supply the context and activity, both held
 * weakly; if either is gone the tap does nothing.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.model.Verse;

public class LinkClickHandler extends LinkMovementMethod {

    private WeakReference appContext;

    private WeakReference activityRef;

    /**
     * Consumes flings by returning true; it receives every event that is not a tap on a B link.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    });

    /**
     * Skips opening when the activity has been collected or is finishing, since the lookup can end
     * after the screen is gone.
     */
    private void showNote(String title, int chapNumber, int bookNumber, int verseNumber, int last) {
        Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
        if(activity != null && !activity.isFinishing())
            AppHelper.INSTANCE.openResult(activity, title, chapNumber, bookNumber, verseNumber, last, 1, "Link");
    }

    private void resolveLink(VerseRepository mainDAO, Context context, String[] bookParts, int chapNumber, int verseNumber) {
        // bookParts[1] is the number after the first colon of the link, e.g. 43 in B:43.
        Verse bookInfo = mainDAO.getBookInfoByNumber(context, AppHelper.INSTANCE.parseInt(bookParts[1], 0));
        if (bookInfo != null) {
            String bookName = bookInfo.getName();
            int bookNumber = bookInfo.getBookNumber();
            int last = mainDAO.getChapterCount(context, bookNumber);

            // The lookup ran off the main thread, so the result is posted to the main looper
            // before it touches the activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                showNote(bookName, chapNumber, bookNumber, verseNumber, last);
            });
        }
    }

    public static LinkClickHandler getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Class initialization creates the single instance on the first get call.
     */
    private abstract static class InstanceHolder {
        private static final LinkClickHandler instance = new LinkClickHandler();

        static LinkClickHandler get() {
            return instance;
        }
    }

    private LinkClickHandler() {}

    public void attach(Context context, Activity activity) {
        appContext = new WeakReference<>(context);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates. For example, a tap at x = 50 with 10
            // px left padding and 30 px horizontal scroll maps to x = 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            URLSpan[] link = buffer.getSpans(offset, offset, URLSpan.class);
            if (link.length != 0) {
                Context context = appContext != null ? (Context) appContext.get() : null;
                if (context == null)
                    return true;
                String spanString = link[0].getURL();
                // Example: B:43 3:16-18 gives book part 43, chapter 3 and verse 16; anything after
                // the dash is ignored. Malformed B links are still consumed by returning true.
                if (spanString.startsWith("B")) {
                    VerseRepository mainDAO = VerseRepository.INSTANCE;
                    String[] stringParts = spanString.split(" ");
                    if (stringParts.length > 1) {
                        String[] bookParts = stringParts[0].split(":");
                        String[] consecutiveParts = stringParts[1].split(":");
                        if (bookParts.length > 1 && consecutiveParts.length > 1) {
                            int chapNumber = AppHelper.INSTANCE.parseInt(consecutiveParts[0], 0);
                            String[] verseParts = consecutiveParts[1].split("-");
                            if (verseParts.length > 0) {
                                int verseNumber = AppHelper.INSTANCE.parseInt(verseParts[0], 0);
                                new Thread(() -> {
                                    resolveLink(mainDAO, context, bookParts, chapNumber, verseNumber);
                                }).start();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // Non-B links and all other events go to gestureDetector instead of LinkMovementMethod's
        // own handling, so those links are not opened here.
        return gestureDetector.onTouchEvent(event);
    }
}
