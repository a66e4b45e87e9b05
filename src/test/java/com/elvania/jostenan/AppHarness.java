package com.elvania.jostenan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for tests and the start runner: services the app starts or binds run
 * only when this harness builds them, as Robolectric leaves that to the test.
 */
final class AppHarness {
    final Application app;
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by every service and never reset, so each onStartCommand this harness makes gets a
     * new id, starting at 1.
     */
    private int startId;

    AppHarness(Application app) {
        this.app = app;
    }

    /** Builds the player and cache services and hands their binders to every bind of the app. */
    AppHarness bindServices() {
        ShadowApplication shadow = shadowOf(app);
        // The instance is built before the bind is registered, so the app binds to the same object
        // that later started intents reach.
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class, null);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService player = (AudioService) service(AudioService.class, null);
        // A bind matches on its whole intent, action included, so each action the app binds
        // AudioService with gets its own entry.
        for (String action : new String[]{"com.elvania.jostenan.audio.action.START",
                "com.elvania.jostenan.audio.action.PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), player.onBind(null));
        }
        return this;
    }

    /** The running instance of a service class, created on first use. */
    Service service(Class<?> type, Intent intent) {
        Service service = services.get(type);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) type;
            // The intent is used only when the instance is first built. create() runs onCreate
            // that one time.
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Delivers the started-service intents waiting now; returns how many. */
    int deliverStarted() {
        int count = 0;
        Intent intent;
        // Drains the queue, including starts made by services while this loop delivers earlier
        // ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)) {
                    continue; // Robolectric lists binds here too; only IntentServices start without an action
                }
                service(type, intent).onStartCommand(intent, 0, ++startId);
                count++;
            } catch (ClassNotFoundException e) {
                // A component class that can't be loaded means the test setup is wrong, not the
                // app.
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /**
     * Runs the main looper and delivers started services until the condition holds.
     * @return whether it held before the time ran out
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time, because downloads and other background threads run in real time and the
        // looper can't fast-forward them.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after both idles, so work that a delivered start posted has already run.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives background threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports the condition as not reached.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check, so a condition reached during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /** Runs the app's work until nothing new has happened for a while. */
    void settle(long quietMs, long timeoutMs) {
        // A one-element array so the lambda can update it.
        long[] lastWork = {System.currentTimeMillis()};
        // Only delivered starts count as work. With quietMs 300, this returns once 300 ms pass
        // with no delivery. At timeoutMs it returns anyway, and the result is ignored.
        runUntil(() -> {
            if (deliverStarted() > 0) {
                lastWork[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - lastWork[0] > quietMs;
        }, timeoutMs);
    }
}
