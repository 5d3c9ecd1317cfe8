package mc;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lc.j0_2;

import app.coroutines.j_2;

/**
 * On Android 8.0 and 8.1, forwards exceptions to the thread's uncaught-exception pre-handler.
 */

public final class b_2 extends rb.a_2 implements j0_2 {
    /**
     * Holds this until the lookup has run, then null if no usable method was found, otherwise the
     * Method.
     */
    private volatile Object _preHandler;

    public b_2() {
        super(j0_2.s);
        this._preHandler = this;
    }

    // Resolves Thread.getUncaughtExceptionPreHandler once; the field holds this until it is resolved.
    private Method z() {
        Object cached = this._preHandler;
        if (cached != this) {
            return (Method) cached;
        }
        Method resolved;
        try {
            Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Bits 1 and 8 are Modifier.PUBLIC and Modifier.STATIC. Both are required because the
            // method is invoked with a null receiver.
            resolved = ((method.getModifiers() & 1) != 0 && (method.getModifiers() & 8) != 0) ? method : null;
        } catch (Throwable t) {
            resolved = null;
        }
        // Concurrent first calls may each do the lookup, but they all store the same result.
        this._preHandler = resolved;
        return resolved;
    }

    @Override
    public void E0(j_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Object uncaughtExceptionHandler;
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Method preHandler = z();
        if (preHandler != null) {
            uncaughtExceptionHandler = preHandler.invoke(null);
        } else {
            uncaughtExceptionHandler = null;
        }
        // A null result or a non-handler result is silently ignored.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = uncaughtExceptionHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) uncaughtExceptionHandler : null;
        if (uncaughtExceptionHandler2 != null) {
            uncaughtExceptionHandler2.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
