/*
 * A coroutine exception handler that, only on Android API 26 and 27, passes each exception to the
 * handler returned by Thread's static getUncaughtExceptionPreHandler, looked up by reflection once
 * and cached.
 */
package mc;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * On Android 8.0 and 8.1, forwards exceptions to the thread's uncaught-exception pre-handler.
 */

public final class b_2 extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holds this as an unresolved marker, then the Method or null; volatile so the lookup result
     * is seen across threads.
     */
    private volatile Object _preHandler;

    public b_2() {
        super(CoroutineExceptionHandler.Key);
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
            // Modifier bit 1 is public and 8 is static; anything else yields null, so invoke(null)
            // below is only tried on a public static method.
            resolved = ((method.getModifiers() & 1) != 0 && (method.getModifiers() & 8) != 0) ? method : null;
        } catch (Throwable t) {
            resolved = null;
        }
        this._preHandler = resolved;
        return resolved;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Object uncaughtExceptionHandler;
        // Below Build.VERSION_CODES.O or from Build.VERSION_CODES.P on, exceptions are ignored
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        Method preHandler = z();
        if (preHandler != null) {
            try {
                uncaughtExceptionHandler = preHandler.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Java asks for these to be caught; they go on unchecked, as the call would.
                throw new RuntimeException(e);
            }
        } else {
            uncaughtExceptionHandler = null;
        }
        // A null or non-handler result means the exception is not passed on.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = uncaughtExceptionHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) uncaughtExceptionHandler : null;
        if (uncaughtExceptionHandler2 != null) {
            uncaughtExceptionHandler2.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
