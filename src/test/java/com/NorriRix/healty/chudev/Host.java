/*
 * Plays the Android system's part for the app's services under Robolectric. The constructor clears
 * the shared LocalBroadcastManager and registers a binder for each bind intent. service() keeps
 * one created instance per class, so binding and starting a service reach the same object. pump()
 * and until() then alternate between idling the main looper and handing queued startService
 * intents to those instances. A Host must exist before a screen is set up, because bindService
 * only finds the binders registered here.
 */
package com.NorriRix.healty.chudev;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host shared by the tests: it plays the part of Android's system for the app under
 * Robolectric. It creates each service once, hands the bound services' binders to bindService,
 * and delivers the intents that the app starts services with (also through PendingIntents).
 */
final class Host {
    /**
     * Prefix shared by the app's action strings, such as P + "audio.action.PLAY".
     */
    private static final String P = "com.NorriRix.healty.chudev.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name because pump() gets a service's class from the intent's component name,
     * so both paths hit the same entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows across every delivery, so each onStartCommand gets a distinct start id, the first
     * being 1.
     */
    private int startId;

    /**
     * Makes AudioService and AudioCacheService bindable for the intents the screens bind with.
     * LocalBroadcastManager's instance is static: a fresh one keeps earlier tests' receivers out.
     */
    Host() {
        try {
            // The field is static, so set(null, null) drops the shared instance and the next
            // getInstance builds an empty one.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The null element registers an intent that carries only the component and no action, next
        // to the two action intents.
        bindable(AudioService.class, null, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, null, P + "AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        // Creates the service first, because onBind needs a created instance and the same instance
        // must later receive the started intents.
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and the started services until the condition holds. */
    void until(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock deadline. With 20000 ms and a 20 ms sleep per round, the loop runs roughly a
        // thousand rounds before it fails.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            // Checked right after a pump, so work that was already queued can satisfy the
            // condition without a sleep, even on the last round before the deadline.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The pause gives background threads time to make progress between rounds.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Delivers every started-service intent and runs what is due on the main looper. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Idles first, so main-looper work that calls startService has queued its intents before
        // the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent, and intents started while one is handled join
        // the same drain, so the loop ends only when nothing is queued.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles after each delivery, so what onStartCommand posted runs before the next intent
            // is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
