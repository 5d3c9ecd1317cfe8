package app;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

import reina.valera.gratis1909.ApartRecibio;

// Implementación del Predicate que captura la referencia a la instancia
public final class ActivityRefPredicate implements Predicate {

    /**
     * Held strongly, so this predicate keeps target reachable for as long as the predicate lives.
     */
    public final ApartRecibio.Refreshable target;

    public ActivityRefPredicate(ApartRecibio.Refreshable target) {
        this.target = target;
    }

    /**
     * and, negate and or forward to the interface's own default methods.
     */
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object ref) {
        // The argument must be a WeakReference, or the cast throws ClassCastException.
        return ApartRecibio.isStaleListener(target, (WeakReference) ref);
    }
}
