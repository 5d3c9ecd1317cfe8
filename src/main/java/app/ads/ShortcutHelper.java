/*
 * Creates a ShortcutInfo.Builder for the given context and shortcut id; the caller sets everything
 * else.
 */
package app.ads;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutHelper {

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String shortcutId) {
        return new ShortcutInfo.Builder(context, shortcutId);
    }

}
