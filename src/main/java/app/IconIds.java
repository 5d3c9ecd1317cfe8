package app;

import reina.valera.gratis1909.R;

/**
 * The app icon as a bitmap resource (home-screen shortcuts). Its value comes from the generated
 * R. Public, static and not final, like the other holders.
 */
public abstract class IconIds {

    public static int ICON = R.drawable.app_icon;
}
