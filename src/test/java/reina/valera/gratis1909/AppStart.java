package reina.valera.gratis1909;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it, with Robolectric as the host: the app is created from the manifest, the launcher
 * intent is launched (extras from -Dstart.extras=Action=Verses,...), the main looper runs, each activity the app
 * starts is followed to the screen it lands on, whose visible text is printed and saved as target/start.png.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.extras=Action=Verses]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Activity screen = land(intent);
        System.out.println("screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png.getAbsolutePath());
    }

    /**
     * Launches the intent as Android would and follows the app to the screen it lands on, which it
     * returns visible (the tests' way in through the app's own start).
     */
    public static Activity land(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The back stack: a started activity goes on top (the one below pauses and stops), a
        // finished one comes off (the one below restarts). The screen the app lands on is the top
        // once nothing more happens for a few seconds.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        for (int quiet = 0; quiet < 8 && stack.size() < 12; ) {
            if (intent != null && intent.getComponent() == null) {
                System.out.println("intent outside the app: " + intent);
            } else if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start: " + type.getName());
                if (!stack.isEmpty()) stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume());
                quiet = 0;
            } else if (stack.peek().get().isFinishing()) {
                System.out.println("finish: " + stack.peek().get().getClass().getName());
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) break;
                stack.peek().restart().resume();
                quiet = 0;
            } else {
                quiet++;
            }
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            intent = shadowOf(app).getNextStartedActivity();
        }
        Activity screen = stack.peek().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }
}
