/*
 * Keeps one Service object per class in a map, created on first use and dropped when an
 * IntentService stops itself, so repeated starts reach the same instance as on a device.
 * deliverStarted drains the intents that Robolectric records from startService. deliver runs each
 * one through onStartCommand, then the worker looper, then the main looper, so the work finishes
 * before the call returns. Call bindable before open.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.RemoteHost;

/**
 * Does the host's part that Robolectric leaves out, for tests and the start command: runs the
 * services that the app starts and binds (one instance per class, as Android keeps them), and
 * serves the sample data's remote hosts.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids rise by one per delivery, counted across all services.
     */
    private int startId;

    /** Serves stubs/remote on the address that the sample data names. */
    static void serveRemoteHost() {
        try {
            RemoteHost.start(new File("stubs/remote"));
        } catch (java.io.IOException e) {
            // Wrapped unchecked so that callers such as a @Before method need not declare
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Lets bindService reach the service: its binder is handed to every connection that binds it.
     * Robolectric keeps one such binder, so the last service made bindable is the one that every
     * bindService reaches.
     */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // onBind is called once here with a fresh intent, and the binder it returns is registered
        // for the service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** Delivers every intent started so far, and those that they start, each to its service. */
    void deliverStarted() {
        Intent intent;
        // Idling the main looper first runs posted work that may itself start services.
        ShadowLooper.idleMainLooper();
        // The queue is read again after each delivery, so services started by a delivered service
        // also run, until none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    /** Delivers one started intent as Android would: onStartCommand, then the service's own work. */
    void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            // Expects an explicit intent, since the class comes from its component name.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(type);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The IntentService hands the intent to its worker looper; idling that looper makes
            // onHandleIntent finish before the code goes on.
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        ShadowLooper.idleMainLooper();
        // An IntentService stops itself once its queue is empty. It is then destroyed and
        // forgotten, so the next intent gets a fresh instance, as on a device.
        if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
            services.remove(type).onDestroy();
        }
    }

    /**
     * Opens a screen as the user does: starts the home screen, taps the screen's row and starts
     * the activity that the home screen started; then delivers what the screen started (its
     * playlist is loaded or expanded). Bind the services first (see {@link #bindable}).
     *
     * @param screen the screen's name in the home screen's list, e.g. "Audio283007"
     */
    ActivityController<? extends Activity> open(String screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row is the screen name's index in the same string array that the home list shows.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screens)).indexOf(screen);
        shadowOf(home.getListView()).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<? extends Activity> screenController;
        try {
            screenController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screenController.setup();
        deliverStarted();
        return screenController;
    }

    static Looper workerLooper(IntentService service) {
        try {
            // Read by reflection from IntentService's private looper field, so that tests can
            // drain the worker thread that onHandleIntent runs on.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
