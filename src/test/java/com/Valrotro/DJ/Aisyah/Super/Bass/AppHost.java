package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, for the start and the tests: the services the
 * app starts or binds run on their real classes, one instance each as in one process; the main
 * looper runs what is posted; the media decoder gives each track a length. The remote side is the
 * stand-in server of stubs/server.
 */
final class AppHost {
    /** The length the simulated decoder gives every track, in milliseconds. */
    static final int TRACK_LENGTH = 2000;

    /** The screens launched so far: a new host, like a new process, ends those still open. */
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across run() calls, so each onStartCommand gets a fresh start id, as the platform
     * gives.
     */
    private int startId;

    AppHost() {
        // Ends screens left by an earlier host and drops their queued service starts before this
        // host's server and services begin.
        close();
        StubServer.start();
        // Every data source decodes as TRACK_LENGTH ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_LENGTH, 0));
        // A bind to the playback service is answered with the running service's binder.
        AudioService audioService = service(AudioService.class.getName());
        // Creating AudioService here puts it in the service map, so the bound and the started
        // service are one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /** Starts the launcher activity of the manifest whose class is named so, as the launcher does. */
    <T extends Activity> ActivityController<T> launch(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The first launcher activity whose name ends in "." plus the given name is the one
            // started.
            if (info.activityInfo.name.endsWith("." + screen)) {
                main.setClassName(app, info.activityInfo.name);
                try {
                    @SuppressWarnings("unchecked")
                    Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
                    ActivityController<T> controller = Robolectric.buildActivity(type, main).setup();
                    launched.add(controller);
                    // Lets the services that the screen started on creation handle their intents
                    // before the test gets the controller.
                    run();
                    return controller;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No launcher activity " + screen);
    }

    /**
     * Ends the launched screens that are still open, so none goes on reacting to broadcasts; what
     * they start on the way out is dropped with them.
     */
    static void close() {
        for (ActivityController<? extends Activity> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        launched.clear();
        // Empties the queue of started-service intents without running them, so a later run() does
        // not deliver them.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // dropped
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // Only created; run() calls onStartCommand itself, and binding goes through the
                // binder set in the constructor.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // Unchecked: a caller asking for the wrong type fails with a ClassCastException at its own
        // assignment.
        return (T) controller.get();
    }

    /** Runs what the app has started until nothing is left: services get their intents, the main looper idles. */
    void run() {
        // Idle first, so posted work can start services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The worker thread finishes the intent before the host goes on.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Idle again: a handled intent may post work or start further services, which the loop
            // then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the app until the condition holds, for work on other threads (loaders, downloads);
     * fails after ten seconds.
     */
    void await(BooleanSupplier condition) {
        // 500 tries with 20 ms sleeps make the ten seconds, plus the time run() takes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last run, so work that finished during the final sleep is delivered before the
        // check.
        run();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The app did not reach the expected state");
        }
    }

    /** The row view of the screen's playlist at the index, as laid out. */
    static View row(Activity screen, int index) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The view holder is null, and this throws, when the row is not laid out, for example when
        // it is scrolled off screen.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    /** A long press on the row: the context menu the screen builds for it, as the window builds it. */
    static ContextMenu contextMenu(Activity screen, int index) {
        // Filled by the row's own listener, the way a long press fills the window's menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    /** Picks the menu's entry of the group, handing it to the screen as the window does; null if absent. */
    static MenuItem pick(Activity screen, ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item of the group is picked.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return item;
            }
        }
        return null;
    }
}
