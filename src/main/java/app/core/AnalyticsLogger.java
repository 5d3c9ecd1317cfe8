package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Single-instance enum. Every logging call is silently dropped until init has set the
 * FirebaseAnalytics instance.
 */
public enum AnalyticsLogger {
    INSTANCE;

    /** Same object as INSTANCE, under the name other classes use. */
    public static final AnalyticsLogger instance = INSTANCE;
    private FirebaseAnalytics analytics;

    // Método auxiliar para truncar textos largos
    private String truncate(String value, int maxLength) {
        // A null value becomes an empty string, and maxLength counts UTF-16 chars.
        if (value == null) return "";
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Relies on trackScreen having already checked analytics for null. It runs on the UI thread.
     */
    private void logScreenView(Activity activity, String screenName) {
        if (!activity.isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS,
                    activity.getClass().getSimpleName());
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
    // Método para sanitizar nombres de eventos de Analytics
    private String sanitizeEventName(String eventName) {
        // Examples: "Ad Click!" becomes "ad_click", "2nd try" becomes "event_2nd_try", and "!!!"
        // becomes "custom_event".
        if (eventName == null) return "unnamed_event";

        // Convertir a minúsculas y reemplazar caracteres inválidos
        String sanitized = eventName.toLowerCase()
                .replaceAll("[^a-z0-9_]", "_")  // Solo letras, números y guiones bajos
                .replaceAll("_{2,}", "_")       // Múltiples guiones bajos consecutivos -> uno solo
                .replaceAll("^_|_$", "");       // Eliminar guiones bajos al inicio y final

        // Si empieza con número, agregar prefijo
        if (sanitized.matches("^[0-9].*")) {
            // The prefix is added before the length cap, so the 40-char limit still applies to the
            // prefixed name.
            sanitized = "event_" + sanitized;
        }

        // Limitar longitud a 40 caracteres (límite de Firebase)
        if (sanitized.length() > 40) {
            sanitized = sanitized.substring(0, 40);
        }

        // Si quedó vacío, usar un nombre por defecto
        if (sanitized.isEmpty()) {
            sanitized = "custom_event";
        }

        return sanitized;
    }

    private void logSanitizedEvent(String eventName, String action, String label) {
        // Sanitizar el nombre del evento
        String sanitizedEventName = sanitizeEventName(eventName);

        Bundle bundle = new Bundle();
        // A null or empty action or label is left out of the bundle, and kept values are capped at
        // 100 chars.
        if (action != null && !action.isEmpty()) {
            bundle.putString("action", truncate(action, 100));
        }
        if (label != null && !label.isEmpty()) {
            bundle.putString("label", truncate(label, 100));
        }

        analytics.logEvent(sanitizedEventName, bundle);
    }

    public void logEvent(String eventName, String action, String label) {
        if (analytics != null) {
            logSanitizedEvent(eventName, action, label);
        }
    }

    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Turns collection on every time init runs.
        analytics.setAnalyticsCollectionEnabled(true);
    }

    public void trackScreen(Activity activity, String screenName) {
        if (analytics != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                logScreenView(activity, screenName);
            });
        }
    }

    public void logAd(String adFormat, String adAction, String adPlatform,
                      int errorCode, String errorMessage, Bundle additionalParams) {
        if (analytics != null) {
            Bundle bundle = new Bundle();

            // Parámetros principales
            bundle.putString("ad_format", adFormat);
            bundle.putString("ad_platform", adPlatform);

            // Zero means no error code, so a code of exactly 0 is never sent.
            if (errorCode != 0) {
                bundle.putInt("error_code", errorCode);
            }
            if (errorMessage != null && !errorMessage.isEmpty()) {
                // Truncar el mensaje si es muy largo
                bundle.putString("error_message", truncate(errorMessage, 100));
            }
            bundle.putString("action", adAction);

            // Parámetros adicionales opcionales
            if (additionalParams != null) {
                // Extra parameters are copied last, so they overwrite any same-named keys set
                // above.
                bundle.putAll(additionalParams);
            }

            // Example: the action "clicked" logs "ad_clicked", and a null action logs
            // "ad_unknown".
            String eventName = "ad_" + (adAction != null ? adAction.toLowerCase() : "unknown");
            analytics.logEvent(eventName, bundle);
        }
    }
}
