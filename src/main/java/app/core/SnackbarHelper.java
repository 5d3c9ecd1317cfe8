/*
 * Builds, styles and shows a Material Snackbar, with an optional action picked by number. duration
 * must be exactly "SHORT" or "LONG"; any other value shows nothing at all. Text, background and
 * action colours come from resources and the theme. The bottom margin follows the system-bar
 * inset, and the "modType" preference can switch the action text colour. optionId 1 to 5 attaches
 * an action that opens an app screen or the sound settings; any other value shows the snackbar
 * with no action.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import app.ColorIds;
import app.DrawableIds;
import app.StringIds;

import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.SacandPadres;
import reina.valera.gratis1909.allibjs.SacrifXpibr;

import app.res.IdIds;

public enum SnackbarHelper {
    INSTANCE;

    public void showSnackbar(Context context, View view, String message, String duration, int optionId) {

        if (context == null) {
            return;
        }

        Snackbar snackbar = null;

        // Matching is exact and case-sensitive, so "short" falls to the default branch and nothing
        // is shown.
        switch (duration) {
            case "SHORT":
                snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                break;
            case "LONG":
                snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
                break;
            default:
                break;
        }

        if (snackbar != null) {
            View snackbarView = snackbar.getView();
            // Finds the snackbar's own message view by id so it can be restyled.
            TextView text = snackbarView.findViewById(IdIds.snackbarText);
            text.setTextColor(ContextCompat.getColor(context, ColorIds.snackbarText));
            // The one-argument setTextSize uses sp units.
            text.setTextSize(15);
            text.setMaxLines(3);
            text.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

            snackbarView.setElevation(1f);
            snackbarView.setBackground(ContextCompat.getDrawable(context, DrawableIds.snackbarBackground));

            TextView actionTextView = snackbarView.findViewById(IdIds.snackbarAction);

            actionTextView.setBackgroundColor(AppHelper.INSTANCE.getThemeColor(context, "cfundiciViniese"));

            actionTextView.setTextColor(ContextCompat.getColor(context, ColorIds.snackbarActionText));
            // Padding and margin here are raw pixels, not dp, so they look smaller on dense
            // screens.
            actionTextView.setPadding(30, 0, 30, 0);

            ViewGroup.LayoutParams layoutParams = actionTextView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.setMarginEnd(30);
                actionTextView.setLayoutParams(marginParams);
            }

            // Lift the snackbar above the system bars
            ViewGroup.LayoutParams initialParams = snackbarView.getLayoutParams();
            // The original bottom margin is captured once, so each insets pass adds to that base
            // instead of piling up. Example: base 0 and a 48 px navigation bar give 48 on every
            // pass, not 96 on the second.
            final int baseBottomMargin = initialParams instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) initialParams).bottomMargin : 0;
            // Set on the view that was passed in, replacing any insets listener already on it.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                    // Adds the bottom system-bar inset on top of the original bottom margin.
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, baseBottomMargin + systemBars.bottom);
                    snackbarView.setLayoutParams(mlp);
                }
                // Returned unchanged, so the insets are not consumed and children still receive
                // them.
                return insets;
            });

            AppHelper settings = AppHelper.INSTANCE;
            SharedPreferences prefs = settings.getPrefs(context);
            // Defaults to 1 when preferences or the key are missing; only a value of 2 changes
            // anything.
            int modType = 1;
            if (prefs != null) {
                modType = prefs.getInt("modType", 1);
            }

            if (modType == 2) {
                // Overrides the action text colour set above.
                actionTextView.setTextColor(ContextCompat.getColor(context, ColorIds.snackbarActionTextAlt));
            }

            // REORDER_TO_FRONT brings an activity already in the task forward instead of starting
            // a second copy.
            switch (optionId) {
                case 1:
                    snackbar.setAction(context.getString(StringIds.openJvoayQtobj), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, FavoritesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });

                    break;
                case 2:
                    snackbar.setAction(context.getString(StringIds.openSacandPadres), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            intent = new Intent(context, SacandPadres.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });
                    break;
                case 3:
                    snackbar.setAction(context.getString(StringIds.openPuestosTrabada), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PuestosTrabada.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });
                    break;
                case 4:
                    // The only action labelled with the platform OK string, and the only one that
                    // leaves the app for system settings.
                    snackbar.setAction(context.getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    });
                    break;
                case 5:
                    snackbar.setAction(context.getString(StringIds.openSacrifXpibr), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, SacrifXpibr.class);
                            // Without the reorder flag, each tap starts a new copy of this
                            // activity.
                            context.startActivity(intent);
                        }
                    });
                    break;
            }
            // Shown only after all styling and action setup is done.
            snackbar.show();
        }

    }

}
