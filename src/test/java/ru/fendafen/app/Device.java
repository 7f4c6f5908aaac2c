/*
 * Test helpers that adjust Robolectric's device state. They set whether the active network reports
 * internet access, clear FileProvider's cached path roots between tests, and replace the cookie
 * store with a list that is safe to use from several threads.
 */
package ru.fendafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The device's part in tests and the start: the network, FileProvider's data folder, thread-safe cookies. */
final class Device {
    /**
     * Replaces the active network's capabilities with a fresh set; NET_CAPABILITY_INTERNET is
     * added only when internet is true.
     */
    static void online(boolean internet) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** Each test has its own data folder, while FileProvider keeps the roots it first resolved. */
    static void forgetFileRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A device's CookieManager is thread-safe; Robolectric's keeps its cookies in a plain list. */
    static void threadSafeCookies() {
        // The reflection relies on the shadow's private field named store.
        ReflectionHelpers.setField(CookieManager.getInstance(), "store", new CopyOnWriteArrayList<>());
    }
}
