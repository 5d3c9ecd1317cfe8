package reina.valera.gratis1909;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

/**
 * Stores the selected tab key and loads its list. The positions must match selectTab in
 * HomeActivity.
 */
class TabSelectListener implements TabLayout.c_2 {

    TabSelectListener(HomeActivity screen) {
        this.host = screen;
    }

    private final HomeActivity host;

    @Override
    public void a(@Nullable TabLayout.e_2 tab) {
    }

    @Override
    public void b(@Nullable TabLayout.e_2 tab) {
        // The list animation is skipped under low memory.
        if (!AppState.lowMemory) {
            if (host.getRecyclerView() != null) {
                host.getRecyclerView().clearAnimation();
            }
            host.appUtils.animate(host.getRecyclerView(), 700);
        }
        // A null tab stops here, after any animation has run.
        if (tab == null) {
            return;
        }
        int position = tab.g();
        if (position == 0) {
            host.getPrefsEditor()
                    .putString("lastTab", "racusadSobacos")
                    .apply();
            host.loadTabRacusad();
        } else if (position == 1) {
            host.getPrefsEditor()
                    .putString("lastTab", "xgiweySemaia")
                    .apply();
            host.loadTabXgiwey();
        } else if (position == 2) {
            host.getPrefsEditor()
                    .putString("lastTab", "inegrurPrudenc")
                    .apply();
            host.loadTabInegrur();
        }
    }

    @Override
    public void c(@Nullable TabLayout.e_2 tab) {
    }
}
