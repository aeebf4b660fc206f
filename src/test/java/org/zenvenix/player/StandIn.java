package org.zenvenix.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zenvenix.stub.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import example.HostActivity;

/**
 * Test helper: starts the stand-in server (fresh data) and the example host activity as a host
 * app would, and runs the main looper until a condition holds.
 */
public final class StandIn {
    public static final String KEY = "acme-7f3c9d2e41b8";
    public static final String SECRET = "s3cr3t-Acme-9Qx7LmPz";

    private StandIn() {
    }

    /** Starts the server once per JVM and resets its data; call before any SDK class is used. */
    public static void server() {
        StandInServer.start();
        StandInServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    public static ActivityController<HostActivity> host(String key, String secret, boolean sso) {
        server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.KEY, key)
                .putExtra(HostActivity.SECRET, secret)
                .putExtra(HostActivity.SSO, sso);
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    /** Runs the main looper (network replies arrive there) until done or about ten seconds pass. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }
}
