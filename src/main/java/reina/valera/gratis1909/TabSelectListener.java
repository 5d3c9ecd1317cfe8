/*
 * Reacts to both user and programmatic tab selection on the home screen. It fades the book list
 * back in over 700 ms unless ApartRecibio.lowMemory is set, saves the chosen tab key under lastTab
 * and has the host load that tab's list. Reselect and unselect are ignored, which is why
 * HomeActivity.selectTab reloads an already selected tab itself.
 */
package reina.valera.gratis1909;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

class TabSelectListener implements TabLayout.OnTabSelectedListener {

    TabSelectListener(HomeActivity screen) {
        this.host = screen;
    }

    private final HomeActivity host;

    @Override
    public void onTabReselected(@Nullable TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(@Nullable TabLayout.Tab tab) {
        if (!ApartRecibio.lowMemory) {
            if (host.getRecyclerView() != null) {
                host.getRecyclerView().clearAnimation();
            }
            host.appUtils.fadeIn(host.getRecyclerView(), 700);
        }
        if (tab == null) {
            return;
        }
        int position = tab.getPosition();
        // Positions map to keys as 0 racusadSobacos, 1 xgiweySemaia and 2 inegrurPrudenc, the
        // reverse of selectTab's mapping; any other position saves and loads nothing.
        if (position == 0) {
            host.getPrefsEditor()
                    .putString("lastTab", "racusadSobacos")
                    .apply();
            host.loadTabAll();
        } else if (position == 1) {
            host.getPrefsEditor()
                    .putString("lastTab", "xgiweySemaia")
                    .apply();
            host.loadTabOld();
        } else if (position == 2) {
            host.getPrefsEditor()
                    .putString("lastTab", "inegrurPrudenc")
                    .apply();
            host.loadTabNew();
        }
    }

    @Override
    public void onTabUnselected(@Nullable TabLayout.Tab tab) {
    }
}
