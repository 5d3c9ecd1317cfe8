// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a push
// message built from the Bundle the push service delivers; its notification part is read from the
// "gcm.n.*" keys (title, body, image, tag, click_action).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        private String get(String name) {
            String value = bundle.getString("gcm.n." + name);
            return value != null ? value : bundle.getString("gcm.notification." + name);
        }

        public String getTitle() {
            return get("title");
        }

        public String getBody() {
            return get("body");
        }

        public Uri getImageUrl() {
            String image = get("image");
            return image == null || image.isEmpty() ? null : Uri.parse(image);
        }

        public String getTag() {
            return get("tag");
        }

        public String getClickAction() {
            return get("click_action");
        }
    }
}
