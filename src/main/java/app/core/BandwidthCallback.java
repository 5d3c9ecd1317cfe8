/*
 * Second phase of the connection probe. It reads the body of the bandwidth download started by
 * RttCallback.requestBandwidth, turns bytes read over elapsed time into kilobits per second, and
 * reports the result with the RTT measured earlier through rttCallback.publishResult. On a first
 * SocketException it posts a repeat of the download to the main looper instead of reporting.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.ResponseBody;

// BandwidthCallback separado
class BandwidthCallback implements Callback {
    /**
     * Owner of the probe: publishResult records the verdict and ends the probe, and
     * requestBandwidth starts this phase again.
     */
    final RttCallback rttCallback;
    /**
     * Single-element array so this callback can flip the flag; it is set before the delayed repeat
     * is posted.
     */
    final boolean[] retried;
    final long rttMs;

    BandwidthCallback(RttCallback rttCallback, boolean[] retried, long rttMs) {
        this.rttCallback = rttCallback;
        this.retried = retried;
        this.rttMs = rttMs;
    }

    private void retryBandwidthTest(long rttMs) {
        rttCallback.requestBandwidth(rttMs);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // This path publishes nothing, so the probe stays marked as running until the repeated
        // download reports.
        if (!retried[0] && e instanceof SocketException) {
            retried[0] = true;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> retryBandwidthTest(rttMs), 3_000);
            return;
        }
        rttCallback.publishResult(false, rttMs, 0, "BW fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Timing starts once headers have arrived, so connection setup and RTT are left out of the
        // bandwidth figure.
        long t0bw = SystemClock.elapsedRealtime();
        if (call.isCanceled()) {
            rttCallback.publishResult(false, rttMs, 0, "BW canceled");
            try { response.close(); } catch (Exception ignore) {}
            return;
        }

        InputStream is = null;
        ResponseBody body = null;
        try {
            body = response.body();
            is = body.byteStream();
            byte[] buf = new byte[4096];
            long total = 0;
            long cap = 64 * 1024; // leer hasta 64KB

            // Stops at end of stream or once at least 64 KB have been read; the last read can push
            // total past cap by up to 4095 bytes. Checking isCanceled lets a cancel end the loop
            // early.
            while (total < cap && !call.isCanceled()) {
                int[] r = new int[]{is.read(buf)};
                if (r[0] == -1) break;
                total += r[0];
            }

            if (call.isCanceled()) {
                rttCallback.publishResult(false, rttMs, 0, "BW canceled during read");
                return;
            }

            // ✅ medir solo la lectura de datos
            long bwSpentMs = Math.max(1, SystemClock.elapsedRealtime() - t0bw);
            // Bytes times 8 gives bits, and bits per millisecond equals kilobits per second. For
            // example, 65,536 bytes in 500 ms gives 524,288 / 500 = 1048 kbps. The max(1, …) above
            // prevents division by zero.
            long kbps = (total * 8L) / bwSpentMs; // Kbps reales

            // Passes only with status 200 or 206 and at least 300 kbps. For example, 1048 kbps
            // with status 200 passes, while 250 kbps fails.
            boolean ok = (response.code() == 200 || response.code() == 206) && kbps >= 300;
            rttCallback.publishResult(ok, rttMs, kbps, "RTT " + rttMs + "ms BW " + kbps + "kbps");

        } catch (IOException e) {
            rttCallback.publishResult(false, rttMs, 0, "BW ex:" + e.getClass().getSimpleName() + " " + e.getMessage());
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            try { if (body != null) body.close(); } catch (Exception ignore) {}
        }
    }
}
