package com.evrinor.rbt.elv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android's service host does for the app under Robolectric: one real instance per service,
 * bound by the intents the screens bind with, and handed every intent the app starts.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are not starts. */
    private final List<Intent> bindIntents = new ArrayList<>();

    /** Lets binds to the player and cache services reach their real instances. */
    ServiceHost bindable() {
        bindable(new Intent("com.evrinor.rbt.elv.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        return this;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        try {
            if (!running.containsKey(className))
                running.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return (T) running.get(className);
    }

    /** Hands each started service its intent and lets the main thread run, until the condition holds. */
    void await(BooleanSupplier condition) {
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; ) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                boolean bind = false;
                for (Intent bindIntent : bindIntents)
                    bind |= bindIntent.filterEquals(started);
                if (!bind)
                    service(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The broadcasts sent so far, copied: the services' worker threads may still be adding to the list. */
    List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /** Runs what is pending for a moment. */
    void settle() {
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
    }
}
