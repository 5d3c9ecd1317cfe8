/*
 * Static holder whose only method, noOp, has an empty body.
 */
package app.ads;

public abstract class ShortcutUtils {

  public static void noOp() {}
}
