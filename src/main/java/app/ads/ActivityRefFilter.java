package app.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

/**
 * Predicate wrapper; the decision itself is AdController.isStaleOrSame for this listener.
 */
public record ActivityRefFilter(AdController.RefreshListener manager) implements Predicate<WeakReference<Activity>> {

    @Override
    public final boolean test(WeakReference<Activity> ref) {
        return AdController.isStaleOrSame(manager, ref);
    }
}
