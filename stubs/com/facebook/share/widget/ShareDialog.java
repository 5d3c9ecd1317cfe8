// Stand-in for com.facebook.share.widget.ShareDialog (Facebook share). Without the Facebook app the
// real dialog falls back to the web share page; so does this one: show() opens the web sharer for
// the content's link in a browser (ACTION_VIEW), with the quote.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content) {
        Uri.Builder uri = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon();
        if (content.getContentUrl() != null) uri.appendQueryParameter("u", content.getContentUrl().toString());
        if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getQuote() != null) {
            uri.appendQueryParameter("quote", ((ShareLinkContent) content).getQuote());
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
        } catch (ActivityNotFoundException e) {
            Log.w("ShareDialog", "No browser to show the share page", e);
        }
    }
}
