/*
 * Keyboard handler for the host's search field that handles only the search action. That action
 * passes the trimmed text to appUtils.openSearch, closes the suggestion dropdown and returns true
 * to mark the action as consumed. Any other action returns false and is left to the default
 * handling.
 */
package reina.valera.gratis1909;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {

    SearchEditorListener(HomeActivity screen) {
        this.host = screen;
    }

    private final HomeActivity host;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        String query = String.valueOf(host.searchInput.getText())
                .trim();
        host.appUtils.openSearch(host.appContext, query);
        host.searchInput.dismissDropDown();
        return true;
    }
}
