/*
 * Adapts AdController.isStaleOrSame into a Predicate, so each weak listener reference is tested
 * against the single manager held by this record.
 */
package app.ads;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public record ActivityRefFilter(AdController.RefreshListener manager) implements Predicate<WeakReference<AdController.RefreshListener>> {

    @Override
    public final boolean test(WeakReference<AdController.RefreshListener> ref) {
        return AdController.isStaleOrSame(manager, ref);
    }
}
