package app.ads;

import android.content.Context;

import java.util.function.Function;

/**
 * Binds key and context so getThemeColor works as a Function.
 */
public record ContextMapper(String key, Context context) implements Function<String,Integer> {

    @Override
    public final Integer apply(String s) {
        return AppUtils.getThemeColor(key, context, s);
    }
}
