/*
 * Shared by the ad SDK stand-ins in stubs/ (not an outside package): an ad loads only while the
 * device has a connected network, and every SDK callback is posted to the main looper.
 */
package ads;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class AdNetwork {
    public static boolean connected() {
        ConnectivityManager connectivity =
                ActivityThread.currentApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void post(Runnable callbacks) {
        new Handler(Looper.getMainLooper()).post(callbacks);
    }

    /** Fetches an ad: later, ready runs if the network is connected, failed runs if not. */
    public static void load(Runnable ready, Runnable failed) {
        post(() -> (connected() ? ready : failed).run());
    }
}
