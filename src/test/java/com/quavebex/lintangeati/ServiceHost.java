package com.quavebex.lintangeati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: creates the app's
 * services, hands their binders to bindService, and delivers the intents given to startService.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = controllers.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            controllers.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Lets bindService(intent, ...) connect to the service of the given class.
     */
    ServiceHost bindable(Intent intent, Class<? extends Service> serviceClass) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        return this;
    }

    /**
     * Lets the screen's binds (the START intents of the player and of the cache) connect.
     */
    ServiceHost bindScreenServices() {
        return bindable(new Intent("com.quavebex.lintangeati.audio.action.START", null, app, AudioService.class), AudioService.class)
                .bindable(new Intent("com.quavebex.lintangeati.AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
    }

    /**
     * Delivers every started intent to its service, runs IntentService work and the main looper,
     * until nothing more is started.
     */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(serviceClass);
                controllers.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
