/*
 * Drives the app's services, IntentService workers, AsyncTasks and loopers under Robolectric so a
 * test sees the app settle. The constructor resets shared static state, sends AsyncTasks to a
 * paused executor, fixes every media length and pre-creates the two bound services so bindService
 * gets their binders. settle repeats rounds: idle the main looper, start queued service intents,
 * destroy stopped services, run tasks, idle other loopers and end self-stopped services, until a
 * round does nothing. services holds one instance per class name, shared by starts and binds.
 * bound marks the names destroy never removes.
 */
package com.evrarex.st;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android system's part that Robolectric, the app's host here, leaves to its caller, and
 * no more: it creates the real services, hands them the intents the app starts (and stops them),
 * answers bindService with each bound service's real binder, lets IntentService workers, AsyncTasks
 * and the main looper run, and describes every MediaPlayer data source as a track of TRACK_MILLIS.
 */
public final class SystemHost {
    /**
     * Advancing the clock past this length lets the shadow player complete a track.
     */
    public static final int TRACK_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name; create reuses an entry, so a start intent reaches the same object a
     * bind returned.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Only the keys matter: a class name found here is never destroyed.
     */
    private final Map<String, Boolean> bound = new HashMap<>();
    /**
     * AsyncTasks queue here instead of running; settle runs them with runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Counted across all services, so each onStartCommand gets the next number, starting at 1.
     */
    private int startId;

    public SystemHost() {
        // A new app: Robolectric keeps static fields between tests, and the receivers of screens
        // and services from an earlier test would still hear this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The second MediaInfo value is a preparation delay of 0, so prepareAsync completes on the
        // next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Done in the constructor so both services exist, created once, before any screen calls
        // bindService.
        bind(AudioService.class, "com.evrarex.st.audio.action.START");
        bind(AudioCacheService.class, "com.evrarex.st.AudioCache.action.START");
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.get(serviceClass.getName());
    }

    /** Runs everything that is due now until nothing is left: started services, workers, tasks. */
    public void settle() {
        // At most 200 rounds, so an app that keeps making work ends in IllegalStateException
        // instead of looping forever.
        for (int round = 0; round < 200; round++) {
            // Idling first delivers broadcasts and posted runnables, such as AudioService's
            // playlist handover, which may queue more starts.
            shadowOf(getMainLooper()).idle();
            boolean worked = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // create reuses a bound instance, so start intents for AudioService reach the
                // service the screen is bound to; an unknown class name throws
                // IllegalArgumentException.
                Service service = create(intent.getComponent().getClassName());
                service.onStartCommand(intent, 0, ++startId);
                worked = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // destroy refuses bound services, so stopping one of the two bound services counts
                // as no work.
                worked |= destroy(intent.getComponent().getClassName());
            }
            worked |= tasks.runAll() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // IntentService workers run on their own looper threads; a dead thread is skipped,
                // and a looper that quits meanwhile throws IllegalStateException, which is
                // ignored.
                if (looper != getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // the looper quit meanwhile
                    }
                }
            }
            // Copied to an array first, because destroy removes entries from services during the
            // loop.
            for (String name : services.keySet().toArray(new String[0])) {
                // A service that called stopSelf is destroyed here unless it is bound.
                if (shadowOf(services.get(name)).isStoppedBySelf()) {
                    worked |= destroy(name);
                }
            }
            // Settled only after a round that did no work with the main looper idle and no queued
            // task; the other loopers were idled in that same round.
            if (!worked && shadowOf(getMainLooper()).isIdle() && !tasks.hasQueuedTasks()) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /** Lets the clock run for millis, as a user waits, and settles. */
    public void advance(long millis) {
        // idleFor moves the clock and runs the messages due in that span, such as a track's
        // completion after TRACK_MILLIS; settle then handles what those messages start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Robolectric answers by intent; an intent it does not know gets the audio service's binder. */
    private void bind(Class<? extends Service> serviceClass, String action) {
        Service service = create(serviceClass.getName());
        // Marked before anything else, so destroy never ends these two, even after stopSelf or
        // stopService.
        bound.put(serviceClass.getName(), true);
        Intent intent = new Intent(action, null, app, serviceClass);
        ComponentName name = new ComponentName(app, serviceClass);
        IBinder binder = service.onBind(intent);
        // bindService with an intent equal to this one returns binder and name.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        if (serviceClass == AudioService.class) {
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
        }
    }

    /**
     * Returns the kept instance of the class, or builds one with Robolectric, which runs onCreate
     * once, and keeps it until destroy.
     */
    private Service create(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** A bound service stays while it is bound; the others end as the system ends them. */
    private boolean destroy(String className) {
        Service service = services.get(className);
        if (service == null || bound.containsKey(className)) {
            return false;
        }
        // Removed before onDestroy, so a later start builds a fresh instance.
        services.remove(className);
        service.onDestroy();
        return true;
    }
}
