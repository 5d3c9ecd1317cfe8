/*
 * Keeps the last CustomTabsSession behind a static weak reference, so getSession returns null
 * before setSession or once the session has been collected.
 */
package app.core;

import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;

public enum CustomTabsHolder {
    INSTANCE;

    private static WeakReference session;

    public static CustomTabsSession getSession() {
        return session == null ? null : (CustomTabsSession) session.get();
    }

    public void setSession(CustomTabsSession newSession) {
        session = new WeakReference<>(newSession);
    }
}
