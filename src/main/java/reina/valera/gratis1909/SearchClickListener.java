/*
 * Handles the search button: it passes the trimmed text of the host's search field to
 * appUtils.openSearch, and an empty field is passed on as an empty string.
 */
package reina.valera.gratis1909;

import android.view.View;

class SearchClickListener implements View.OnClickListener {

    SearchClickListener(HomeActivity screen) {
        this.host = screen;
    }

    private final HomeActivity host;

    @Override
    public void onClick(View v) {
        String query = String.valueOf(host.searchInput.getText())
                .trim();
        host.appUtils.openSearch(host.appContext, query);
    }
}
