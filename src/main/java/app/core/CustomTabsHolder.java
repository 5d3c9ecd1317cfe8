package app.core;

import androidx.browser.customtabs.f_2;

import java.lang.ref.WeakReference;

public enum CustomTabsHolder {
    INSTANCE;

    /**
     * Held weakly, so getSession returns null once the session has been collected.
     */
    private static WeakReference session;

    public static f_2 getSession() {
        return session == null ? null : (f_2) session.get();
    }

    public void setSession(f_2 newSession) {
        session = new WeakReference<>(newSession);
    }
}
