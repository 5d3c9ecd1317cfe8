package app;

import reina.valera.gratis1909.R;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class AttrIds {

    public static int a = 2130771997;
    public static int b = 2130771999;

    // Used as an animation (AnimationUtils.loadAnimation).
    public static int enterAnimation = R.anim.fade_in;
}
