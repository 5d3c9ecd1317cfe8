/*
 * Gives callers a static method that does nothing when called.
 */
package app.core;

public abstract class NoOp {
    public static void doNothing() {
    }
}
