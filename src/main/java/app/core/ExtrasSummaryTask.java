/*
 * Builds a summary of the extras databases in the background and saves it to preferences, then
 * calls finish once it is done. For each extra key it opens an encrypted Realm named after the key
 * plus ".extras" and counts its rows. The Realm password comes from two key sources. Failures are
 * recorded to Crashlytics and leave that extra out of the summary, but the final "@" count still
 * uses the full list size.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

import app.model.ExtraEntry;

/**
 * Counts ExtraEntry rows in each extras database and stores the result under "pojwsAsiento" as
 * name;count pairs joined by "|" plus "@" and the number of extras. For example, "a;12|b;3@2".
 */
public class ExtrasSummaryTask extends BackgroundTask<Void> {

    @Override
    protected Void doInBackground(Void voidParams) {

        AppHelper settings = AppHelper.INSTANCE;
        NotoriaPeleth keyHelper = NotoriaPeleth.zferiasAvisare;

        Context context = ApartRecibio.getAppContext();

        SharedPreferences prefs = settings.getPrefs(context);
        StringBuilder sb = new StringBuilder();
        List<String> extras = settings.getExtraKeys();
        // Built once, and the same password base is used for every extra.
        String realmPasswordBase = settings.combine(keyHelper.getEncryptionKey(),
                settings.decodeKey(settings.getSecondaryKey()));

        if (!extras.isEmpty()) {
            for (String extra : extras) {
                RealmConfiguration config = keyHelper.openRealm(realmPasswordBase, context, extra + ".extras");
                Realm realm = null;
                try {
                    realm = Realm.getInstance(config);
                    try {
                        long count = realm.where(ExtraEntry.class).count();
                        // Each entry ends with "|", so the last separator has to be trimmed after
                        // the loop.
                        sb.append(extra).append(";").append(count).append("|");
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } finally {
                    // Closes the Realm whether counting succeeded, failed or the open itself threw
                    // after assignment.
                    if (realm != null && !realm.isClosed()) {
                        realm.close();
                    }
                }
            }
            // If no extra produced a count, nothing is written, and any earlier value stays in
            // place. Example: extras a and b with only a readable gives "a;12|", which is trimmed
            // to "a;12" and then becomes "a;12@2".
            int length = sb.length();
            if (length > 0) {
                sb.deleteCharAt(length-1);
            } else {
                return null;
            }
            sb.append("@").append(extras.size());

            if (prefs != null) {
                prefs.edit().putString("pojwsAsiento", sb.toString()).apply();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void voidParam) {
        super.finish();
    }
}
