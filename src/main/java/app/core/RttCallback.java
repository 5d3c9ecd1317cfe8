package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import reina.valera.gratis1909.ApartRecibio;

/**
 * RttCallback — fase 1: mide el RTT; con 200/204 y RTT de hasta 5000ms
 * pasa a la prueba de ancho de banda.
 *
 * Reglas:
 * - SocketException: reintento único a los 2000ms.
 * - Cualquier otro fallo: fallo definitivo.
 * - Nueva prueba permitida 30s después del resultado.
 */
class RttCallback implements Callback {

    final boolean[] retried; // marca si ya reintentamos una vez
    final long startTime;


    RttCallback(boolean[] retried, long startTime) {
        this.retried = retried;
        this.startTime = startTime;
    }


    /**
     * Order matters here. The results and the 30 s cooldown are written before the probing flag
     * drops, so a caller that wins the next compareAndSet already sees them.
     */
    void publishResult(boolean ok, long rtt, long kbps, String diag) {
        SpeedProbe.isFast = ok;
        SpeedProbe.lastRttMs = rtt;
        SpeedProbe.lastBandwidthKbps = kbps;

        // Pequeño cooldown
        SpeedProbe.setNextProbeTime(SystemClock.elapsedRealtime() + 30_000);

        SpeedProbe.probingFlag().set(false);

        // The probe outcome also gates interstitial loading, because loadAd returns early while
        // noticeEnabled is false.
        ApartRecibio.noticeEnabled = ok;
    }

    @Override public void onFailure(Call call, IOException e) {

        if (!retried[0] && e instanceof SocketException) {
            retried[0] = true;
            // un reintento rápido
            new Handler(Looper.getMainLooper()).postDelayed(SpeedProbe::startProbe, 2_000);
            return;
        }

        // The time elapsed up to the failure is published as the RTT.
        publishResult(false, SystemClock.elapsedRealtime() - startTime, 0, "RTT fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
    }

    @Override public void onResponse(Call call, Response response) {

        // A canceled call publishes a failure with an RTT of 0.
        if (call.isCanceled()) {
            publishResult(false, 0, 0, "RTT canceled");
            try { response.close(); } catch (Exception ignore) {}
            return;
        }

        try {
            long rtt = SystemClock.elapsedRealtime() - startTime;

            // Example: a 204 after 320 ms moves on to the bandwidth phase, while a 200 after 5200
            // ms publishes a failure with rtt=5200.
            if ((response.code() == 204 || response.code() == 200) && rtt <= 5000L) {
                // ✅ fase 2: prueba de ancho banda
                requestBandwidth(rtt);
            } else {
                publishResult(false, rtt, 0, "RTT code=" + response.code() + " rtt=" + rtt + "ms");
            }
        } finally {
            // Closing here does not affect the bandwidth phase, which uses its own request and
            // response.
            try { response.close(); } catch (Exception ignore) {}
        }
    }


    void requestBandwidth(long rtt) {
        Request bwReq = new Request.Builder()
                .url("https://speed.cloudflare.com/__down?bytes=131072&rnd=" + SystemClock.elapsedRealtime())
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        // Each bandwidth attempt gets its own retry marker, separate from the one used in the RTT
        // phase.
        final boolean retried[] = new boolean[]{false};
        SpeedProbe.client().newCall(bwReq).enqueue(new BandwidthCallback(this, retried, rtt));
    }
}
