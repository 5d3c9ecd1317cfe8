/*
 * Measures connection quality in two phases and caches the verdict. startProbe sends a small
 * request whose round trip is timed as RTT, RttCallback then runs a bandwidth download through
 * BandwidthCallback, and RttCallback.publishResult writes isFast, lastRttMs and lastBandwidthKbps,
 * clears probing and sets a 30-second cooldown. probing allows one probe at a time, and
 * nextProbeTime decides both when a new probe may start and when isFastConnection uses the cached
 * result.
 */
package app.core;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import reina.valera.gratis1909.ApartRecibio;

public abstract class SpeedProbe {

    // ===== Cliente HTTP compartido =====
    // Sin reintento de conexión; tiempos de espera de 2s, 10s y 12s
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build();

    // ===== Control de pruebas periódicas =====
    private static final AtomicBoolean probing = new AtomicBoolean(false);
    /**
     * Held in elapsedRealtime milliseconds; each published result sets it to 30 s ahead, and it is
     * 0 before the first result.
     */
    private static volatile long nextProbeTime = 0L;

    // ===== Resultados / estado =====
    public static volatile boolean isFast = false;
    public static volatile long lastRttMs = 0L;
    public static volatile long lastBandwidthKbps = 0L;


    static OkHttpClient client() { return httpClient; }


    static AtomicBoolean probingFlag() { return probing; }


    static void setNextProbeTime(long t) { nextProbeTime = t; }

    public static void startProbe() {

        // Skips probing when the network is required but marked unavailable.
        if (ApartRecibio.requireNetwork == true && ApartRecibio.networkAvailable == false) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (now < nextProbeTime) return;
        // Allows one probe at a time; RttCallback.publishResult clears the flag.
        if (!probing.compareAndSet(false, true)) return;

        long t0 = SystemClock.elapsedRealtime();

        Request rttReq = new Request.Builder()
                .url("https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime())
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        final boolean retried[] = new boolean[]{false};

        httpClient.newCall(rttReq).enqueue(new RttCallback(retried, t0));
    }

    public static boolean isFastConnection() {

        long now = SystemClock.elapsedRealtime();


        // Once the cooldown has passed, this starts a probe and returns networkAvailable without
        // waiting. Within the 30 s after a result, it returns the cached isFast.
        if (now >= nextProbeTime) {
            startProbe();
            return ApartRecibio.networkAvailable;
        }

        // Primera ejecución: aún no había probe → devuelve fallback
        if (nextProbeTime == 0L) {
            return ApartRecibio.networkAvailable; // fallback único hasta el primer probe
        }

        // Con probe en curso o ventana cacheada: usa último resultado
        return isFast;
    }
}
