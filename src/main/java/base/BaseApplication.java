package base;

import android.app.Application;

/**
 * The app's Application base class. ApartRecibio extends it and overrides the lifecycle methods
 * (onCreate, onLowMemory, onTerminate, onTrimMemory) it needs; everything else is Application's.
 */
public class BaseApplication extends Application {
}
