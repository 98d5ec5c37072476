package com.torvalin.laguilir7offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the part of Android that Robolectric only records: it creates the app's services, hands
 * each started intent to its service, answers the app's binds with the service's own binder, and
 * lets the main looper, the services' worker threads and AsyncTasks run until all is settled.
 */
public final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    public AndroidSystem() {
        // every data source plays as a one-second clip that prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only these two services answer binds, and each gets the binder of its own running
        // instance.
        bindable(new Intent("com.torvalin.laguilir7offline.audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> serviceClass) {
        // The service is created before the bind is registered, so the binder the app receives
        // belongs to the same instance that later gets started intents.
        Service service = service(serviceClass);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The running instance of a service, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once; later calls return this instance, so service state
            // lasts across settle rounds.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs everything that is due until nothing is left to do. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // 500 rounds bound a cycle in which work keeps making more work; reaching the bound
        // throws.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                if (!isBind(started)) {
                    deliver(started);
                }
                // Back to the top, because the delivered intent may have posted main-looper work
                // or started more services.
                continue;
            }
            boolean busy = waitForWorkers();
            // Worker results are posted to the main looper, so it is drained again before the
            // settled check.
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowApp.peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Robolectric lists a bind among the started services; a bind starts nothing. */
    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each delivery gets a new, rising start id, as Android gives; the flags are always 0.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the services' worker threads and the AsyncTasks; true when any had work. */
    private boolean waitForWorkers() {
        boolean busy = false;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                // Busy is read before idle(), so the work that idle() runs still counts.
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // After 20 seconds the wait gives up without failing, and the round limit in settle()
        // decides.
        long end = System.currentTimeMillis() + 20000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() || hasSerialTask())
                && System.currentTimeMillis() < end) {
            busy = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return busy;
    }

    /**
     * True while AsyncTask's serial executor holds a task that has not finished: the pool hands a
     * task to its thread through a SynchronousQueue, so for a moment it is neither queued nor active.
     */
    private static boolean hasSerialTask() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        // mActive is read under the executor's own lock, so the read sees the value its
        // synchronized methods set.
        synchronized (serial) {
            return ReflectionHelpers.getField(serial, "mActive") != null;
        }
    }
}
