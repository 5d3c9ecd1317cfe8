package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.appbar.AppBarLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import reina.valera.gratis1909.R;

/**
 * Each screen's layout (the one its activity sets as content view) inflates and holds every view
 * the activity looks up in onCreate, of the class the activity casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void screenLayoutsHoldTheViewsTheirActivitiesLookUp() {
        // HomeActivity
        check(LayoutIds2.p, ViewIds.p1, Toolbar.class, ViewIds.l0, TextView.class, ViewIds.w, ImageView.class,
                ViewIds.F, AutoCompleteTextView.class, ViewIds.N, RecyclerView.class, ViewIds.H, CoordinatorLayout.class,
                ViewIds.d, AppBarLayout.class);
        // allibjs.SacrifXpibr (search)
        check(LayoutIds2.activity_search, ViewIds.toolbar, Toolbar.class, ViewIds.toolbar_title, TextView.class,
                ViewIds.search_text, AutoCompleteTextView.class, ViewIds.radio_exact, RadioButton.class,
                ViewIds.radio_any, RadioButton.class, ViewIds.main_linear, LinearLayout.class,
                ViewIds.result_info, TextView.class, android.R.id.empty, TextView.class,
                ViewIds.search_button, ImageView.class, ViewIds.recycler, RecyclerView.class,
                ViewIds.root_layout, CoordinatorLayout.class, ViewIds.app_bar, AppBarLayout.class,
                ViewIds.search_icon, ImageView.class, ViewIds.prev_page, ImageView.class, ViewIds.next_page, ImageView.class,
                ViewIds.navigation_row, RelativeLayout.class);
        // the search screen's navigation row (SacrifXpibr.bindNavigationButtons)
        check(LayoutIds2.search_navigation, ViewIds.nav_back, ImageView.class, ViewIds.nav_forward, ImageView.class,
                ViewIds.scroll_top, ImageView.class);
        // allibjs.DefiePerdon (reader)
        check(LayoutIds.activity_chapter, ViewIds.navigation_bar, LinearLayout.class, ViewIds.ad_frame, FrameLayout.class,
                ViewIds.toolbar, Toolbar.class, ViewIds.toolbar_title, TextView.class,
                ViewIds.native_ad_container, LinearLayout.class, ViewIds.coordinator, CoordinatorLayout.class,
                ViewIds.app_bar, AppBarLayout.class, ViewIds.content_frame, View.class,
                ViewIds.verses_list, RecyclerView.class, ViewIds.home_button, ImageView.class,
                ViewIds.menu_button, ImageView.class, ViewIds.speak_button, ImageView.class,
                ViewIds.prev_button, ImageView.class, ViewIds.next_button, ImageView.class);
        // allibjs.SacandPadres (notes; the list screens share this layout)
        check(LayoutIds2.r, ViewIds.p1, Toolbar.class, ViewIds.l0, TextView.class, ViewIds.t0, RecyclerView.class,
                ViewIds.H, CoordinatorLayout.class, ViewIds.d, AppBarLayout.class, ViewIds.w, ImageView.class,
                ViewIds.F, AutoCompleteTextView.class);
        // allibjs.PalomiPrado (settings)
        check(LayoutIds2.activitySettings, ViewIds.toolbar, Toolbar.class, ViewIds.toolbarTitle, TextView.class,
                ViewIds.coordinatorLayout, CoordinatorLayout.class, ViewIds.appBarLayout, AppBarLayout.class,
                ViewIds.nestedScrollView, NestedScrollView.class, ViewIds.settingsContainer, ViewGroup.class);
    }

    /** Inflates the layout in the app's theme and finds each (id, class) pair in it. */
    private static void check(int layout, Object... idsAndClasses) {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(themed).inflate(layout, new FrameLayout(themed), false);
        String name = themed.getResources().getResourceEntryName(layout);
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            Class<?> type = (Class<?>) idsAndClasses[i + 1];
            View view = root.findViewById(id);
            String what = name + " / " + themed.getResources().getResourceEntryName(id);
            assertNotNull(what + " missing", view);
            assertTrue(what + " is " + view.getClass().getName(), type.isInstance(view));
        }
    }
}
