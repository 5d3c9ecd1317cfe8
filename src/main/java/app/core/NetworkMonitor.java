/*
 * Tracks whether the device has a validated internet connection and mirrors it into static flags
 * on ApartRecibio. register attaches a ConnectivityManager callback and sets the first state from
 * the active network. Callback events and that first state all go through updateConnected, which
 * acts only on a change. A ReentrantLock guards the registered flag and state updates, and
 * unregister waits at most 500 ms for it. When the connection comes back, onChange runs on the
 * main thread 1.5 s later.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import reina.valera.gratis1909.ApartRecibio;

import app.ads.AppUtils;

public final class NetworkMonitor {

    private final ConnectivityManager connectivityManager;
    private final Runnable onChange;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Read and written only under lock; it makes a second register call do nothing.
     */
    private boolean registered = false;
    /**
     * Volatile so reads on other threads see the latest value; changes happen only under lock.
     */
    private volatile boolean connected = false;

    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    boolean hasInternet = false;
                    // Null capabilities count as not connected.
                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                    if (caps != null) {
                        hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                    updateConnected(hasInternet, "available");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Only a validated network counts, not one that merely claims the internet
                    // capability.
                    boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    updateConnected(hasInternet, "capabilities");
                }

                @Override
                public void onLost(Network network) {
                    updateConnected(false, "lost");
                }

                @Override
                public void onUnavailable() {
                    updateConnected(false, "unavailable");
                }
            };

    public NetworkMonitor(Context context, Runnable onChange) {
        this.onChange = onChange;

        connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register() {
        lock.lock();
        try {
            if (registered) return;

            // Below API 24 the callback uses a request for internet and validated networks. From
            // API 24 it follows the system default network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            } else {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }

            // Sets the state at once instead of waiting for the first callback.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = activeNetwork != null
                    ? connectivityManager.getNetworkCapabilities(activeNetwork)
                    : null;

            boolean hasInternet = (caps != null)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            // The lock is already held here; ReentrantLock lets updateConnected take it again on
            // the same thread.
            updateConnected(hasInternet, "gtenemEspadas");

            // Set only after all steps succeed, so an exception above leaves it false.
            registered = true;
        } finally {
            lock.unlock();
        }
    }

    public void unregister() {
        try {
            // If the lock is not obtained within 500 ms, or the wait is interrupted, the method
            // returns and the callback stays registered.
            if (!lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                return;
            }

            try {
                if (registered) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    registered = false;
                }
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException ignored) {
        }
    }

    // Publishes the new state and, once connected again, runs the callback after a short delay
    private void updateConnected(boolean newState, String source) {
        lock.lock();
        try {
            // Set on every report, even one that does not change the state.
            ApartRecibio.networkStateKnown = true;

            // Repeated reports of the same state stop here, so onChange is not triggered again.
            if (this.connected == newState) {
                return;
            }

            this.connected = newState;
            ApartRecibio.networkAvailable = newState;

            AppUtils.INSTANCE.resetNetworkCheck();

            // Only a change to connected schedules the callback; losing the connection just
            // updates the flags.
            if (newState && onChange != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> runCallback(), 1500);
            }

        } finally {
            lock.unlock();
        }
    }

    private void runCallback() {
        try {
            // Exceptions from the callback are swallowed so they do not escape into the main
            // looper.
            onChange.run();
        } catch (Exception ignored) {
        }
    }

}
