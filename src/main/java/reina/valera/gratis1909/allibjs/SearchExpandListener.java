package reina.valera.gratis1909.allibjs;

import android.view.MenuItem;

/**
 * The search item of the reader's toolbar. Closing the search view shows the whole chapter again,
 * the same as clearing the query.
 */
class SearchExpandListener implements MenuItem.OnActionExpandListener {

    SearchExpandListener(DefiePerdon screen) {
        this.host = screen;
    }

    private final DefiePerdon host;

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        host.onQueryTextChange("");
        return true;
    }
}
