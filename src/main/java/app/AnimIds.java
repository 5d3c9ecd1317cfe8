package app;

import reina.valera.gratis1909.R;

/**
 * Animations looked up by name. Each field takes its value from the generated R. Public, static
 * and not final, like the other holders.
 */
public abstract class AnimIds {

    public static int slide_in = R.anim.slide_in;
}
