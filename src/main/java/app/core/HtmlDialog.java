/*
 * Shows HTML text in a scrollable, selectable dialog with a single close button, using the given
 * typeface and theme colours. The text view sits in a ScrollView, which is centred with margins
 * inside a FrameLayout. That frame becomes the AlertDialog's content. The dialog is returned
 * whether or not it was shown.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.LayoutIds;
import app.StringIds;

public enum HtmlDialog {
    INSTANCE;
    public AlertDialog showHtmlDialog(Context context, final Activity activity, String html, Typeface typeface) {
        if (context == null) {
            return null;
        }

        AppHelper settings = AppHelper.INSTANCE;

        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml(html));
        tv.setTextIsSelectable(true);
        // A touch that throws IndexOutOfBoundsException in the default selection handling is
        // caught and reported as handled.
        tv.setMovementMethod(new ArrowKeyMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (IndexOutOfBoundsException e) {
                    return true;
                }
            }
        });
        tv.setTypeface(typeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(LayoutIds.htmlDialogTextSize));
        tv.setHighlightColor(settings.getThemeColor(context, "hhonrastFqob"));
        // 8 dp converted to pixels. At density 2 this is 16 px on each side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);

        ScrollView sv = new ScrollView(context);
        sv.addView(tv);

        int margin = (int) (15 * context.getResources().getDisplayMetrics().density);

        FrameLayout frame = new FrameLayout(context);
        FrameLayout.LayoutParams svLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        svLp.gravity = Gravity.CENTER;
        // 15 dp at the sides, half of it on top and a quarter at the bottom. At density 2 that is
        // 30, 15 and 7 px, because integer division drops the remainder.
        svLp.setMargins(margin, margin / 2, margin, margin / 4);
        frame.addView(sv, svLp);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(frame)
                .setTitle(context.getString(StringIds.htmlDialogTitle))
                .setCancelable(true)
                .setNegativeButton(context.getString(StringIds.htmlDialogClose), null)
                .create();
        // Shown only while the activity is alive. It is styled after show because AlertDialog
        // creates its buttons during show.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            settings.styleDialog(context, dialog);
        }
        return dialog;

    }


}
