/*
 * A JUnit rule. Its before() installs a media info provider, starts a MediaHost on stubs/media,
 * and creates the player and cache services with their bind intents registered. Its after() closes
 * the screen, destroys every service it holds, and clears the shared cache and DataSource state.
 * Tests start a screen with start or launch and drive it with tap, click and contextMenu, each of
 * which ends in run. run and waitFor repeatedly idle the main looper and pop started services,
 * delivering each one, until none is left and the given condition holds.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.MediaHost;

/**
 * Plays the system's part for the screens under Robolectric, as a test rule: the stand-in hosts
 * serve stubs/media, every media source gets the duration given (and is recorded), the player and
 * cache services answer the screen's bindings, and each service a component starts gets its
 * intent (an IntentService's onHandleIntent runs as its worker would).
 */
class ScreenHost<A extends AndromoActivity> extends ExternalResource {
    /**
     * Package prefix for the START actions of the bound services.
     */
    static final String P = "com.fenvania.bestpopularsongs_fenvania.";

    /**
     * Every DataSource the media players asked about, in order, recorded by the provider set in
     * before().
     */
    final List<DataSource> played = new ArrayList<>();
    /** The intents delivered to their services, in order. */
    final List<Intent> delivered = new ArrayList<>();
    Application app;
    MediaHost media;
    /**
     * The instances created in before() that answer bindService; through running, deliver gives
     * their start commands to these same objects.
     */
    AudioService player;
    AudioCacheService cache;
    /**
     * The current screen; null before start and after close.
     */
    ActivityController<A> screen;
    private final Class<A> type;
    /**
     * Milliseconds that every media source reports.
     */
    private final int duration;
    /**
     * One controller per non-IntentService class, created in before() or on the class's first
     * start; after() destroys them all.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every intent registered for binding; deliverNext skips started-service entries equal to one
     * of them.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Start ids for startCommand, rising from 1 across all services.
     */
    private int startId;

    ScreenHost(Class<A> type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called for each source a ShadowMediaPlayer is given; every source gets the same duration
        // and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // A relative path, resolved against the directory the tests run in.
        media = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        // The player is bound only through an intent with its START action.
        player = bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        // the screens bind the cache with or without its START action
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class),
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @Override
    protected void after() {
        // The screen goes first, while the services it is bound to still exist. The services are
        // then destroyed and the cache stored under SHARED_FILE is cleared, so no test sees
        // another's cached state.
        close();
        running.values().forEach(ServiceController::destroy);
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, null);
        DataSource.reset();
        media.stop();
    }

    /** A created service that the screen's bindService with these intents connects to. */
    private <T extends Service> T bindable(Class<T> service, Intent... intents) {
        // onBind is called once per intent, and its binder is registered for that exact intent, so
        // a screen's bindService with an equal intent connects to this instance.
        ServiceController<T> controller = Robolectric.buildService(service).create();
        running.put(service, controller);
        for (Intent bind : intents) {
            binds.add(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    controller.get().onBind(bind));
        }
        return controller.get();
    }

    /** The app's launcher entries, as the system's launcher finds them. */
    static List<ResolveInfo> launcherEntries() {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to the app's own package, so only its activities with MAIN and LAUNCHER are
        // returned.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, 0);
    }

    /** Starts the screen from its launcher entry, with these extras; what it starts is not run yet. */
    A start(Intent extras) {
        // Any earlier screen is closed first. The launch intent is built from the manifest's
        // launcher entry for type, and an AssertionError is thrown if there is none. setup() then
        // takes the activity through create, start, post-create, resume and visible. Services it
        // starts stay queued until run.
        close();
        ResolveInfo entry = launcherEntries().stream().filter(info -> info.activityInfo.name.equals(type.getName()))
                .findFirst().orElseThrow(() -> new AssertionError("no launcher entry for " + type.getName()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, entry.activityInfo.name).putExtras(extras);
        screen = Robolectric.buildActivity(type, launch).setup();
        return screen.get();
    }

    /** Starts the screen from the launcher and runs what it starts. */
    A launch() {
        // An empty Intent adds no extras.
        start(new Intent());
        run();
        return screen.get();
    }

    A get() {
        return screen.get();
    }

    /** The screen is gone (destroyed from whatever state it is in). */
    void close() {
        // Does nothing when no screen is open, so start and after() can always call it.
        if (screen != null) {
            screen.close();
            screen = null;
        }
    }

    /** The user leaves the screen and comes back to it. */
    void restart() {
        // A full stop-and-return lifecycle that doesn't destroy the activity; run then delivers
        // what the screen started on its way back.
        screen.pause().stop().restart().start().resume();
        run();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and delivers what is started until nothing is left. */
    void run() {
        // done is always true, so this returns as soon as no started intent is left.
        waitFor(() -> true);
    }

    /** run, until done holds (a download runs on its own thread meanwhile). */
    void waitFor(BooleanSupplier done) {
        // Pending starts are always delivered before done is asked, so done sees their effects.
        // Only when none is left and done is false does it sleep 10 ms, giving background threads
        // time; it fails after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            if (deliverNext() != null) {
                continue;
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers the next intent a component started to its service: it, or null when none is left. */
    Intent deliverNext() {
        while (true) {
            // Idling first runs work posted to the main looper, which may itself start services.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists the bind intents with the started ones; the system starts nothing for them
            if (intent == null || binds.stream().noneMatch(intent::filterEquals)) {
                if (intent != null) {
                    deliver(intent);
                }
                return intent;
            }
        }
    }

    void deliver(Intent intent) {
        try {
            // The component's class decides the path. An IntentService gets a fresh instance for
            // each intent, handled synchronously and then destroyed, like one item of its worker's
            // queue. Any other service gets onStartCommand on its single running instance.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                ServiceController<? extends Service> worker = Robolectric.buildService(service, intent).create();
                // Looked up on IntentService, where it is declared abstract; invoke still
                // dispatches to the subclass's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker.get(), intent);
                worker.destroy();
            } else {
                // computeIfAbsent reuses the bound player or cache from before(), so a start and a
                // bind meet the same object; a service not seen before is created with this
                // intent.
                running.computeIfAbsent(service, s -> Robolectric.buildService(s, intent).create())
                        .withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Recorded only after a successful delivery; idling then runs what the service posted to
        // the main thread, such as broadcasts.
        delivered.add(intent);
        idle();
    }

    List<String> actions() {
        // The actions of delivered intents, in delivery order.
        return delivered.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** The row as drawn now, scrolled into view as a user would. */
    View row(int position) {
        RecyclerView list = get().findViewById(R.id.recycler);
        // Scrolling alone only requests a layout; measuring and laying out at the list's current
        // size binds the holder for this position now, without waiting for a frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> titles() {
        // Titles come from the adapter's items, so they include rows that are not on screen.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Taps the row, then runs what that started. */
    void tap(int position) {
        row(position).performClick();
        run();
    }

    /** Clicks the screen's view, then runs what that started. */
    void click(int id) {
        assertTrue(get().findViewById(id).performClick());
        run();
    }

    /** Long-presses the row and picks the entry of its context menu; false, the menu closed, when it has none such. */
    boolean pick(int position, String entry) {
        row(position).performLongClick();
        // The context menu is taken to be the latest dialog, a framework AlertDialog; an entry
        // matches only if its toString text is equal.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return true;
            }
        }
        // Dismissed when no entry matches, so a later getLatestDialog doesn't find a menu still
        // open.
        menu.dismiss();
        return false;
    }

    /** pick, then runs what the entry started. */
    void contextMenu(int position, String entry) {
        assertTrue("no " + entry, pick(position, entry));
        run();
    }

    /** Picks Track info and waits for the info dialog that follows the progress dialog. */
    Dialog trackInfo(int position) {
        contextMenu(position, "Track info");
        return trackInfo();
    }

    Dialog trackInfo() {
        // The info dialog is told apart from the progress dialog before it by having a title_text
        // view; both conditions are checked on the latest dialog whenever no start is pending.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** OK on the screen's question. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the positive button's click posted run before the test looks.
        idle();
    }

    /** The user's switch on the system's "modify system settings" page. */
    void allowWriteSettings(boolean allowed) {
        // Sets MODE_ALLOWED or MODE_ERRORED under OPSTR_WRITE_SETTINGS for the app's uid and
        // package, which is what the user's switch changes.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** OK on the screen's question, then the user allows it on the system's page and comes back. */
    void allowWriteSettingsOnTheSystemPage() {
        confirm();
        // The screen must have asked, for a result, for the manage-write-settings page of its own
        // package. The mode is switched before the result comes back, so the screen's check on
        // return sees it.
        Intent settings = shadowOf(get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // Robolectric routes this result to onActivityResult with the request code the intent was
        // started with.
        shadowOf(get()).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The user grants the storage permission the screen asks for; then what it started runs. */
    void grantStorage() {
        // The screen must have asked for WRITE_EXTERNAL_STORAGE first. Granting it on the shadow
        // makes later permission checks pass, and the callback is then invoked directly with
        // PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
    }

    /** The screen's progress loops queued on the main thread (its progressUpdater posts). */
    int progressLoops() {
        // Walks the main MessageQueue's private message chain (mMessages, then each next) and
        // counts the messages whose callback is the very Runnable held in the screen's
        // progressUpdater field. One pending loop counts as 1, and duplicates count more. A
        // missing field surfaces as an AssertionError.
        try {
            Field updater = type.getDeclaredField("progressUpdater");
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            updater.setAccessible(true);
            head.setAccessible(true);
            next.setAccessible(true);
            Object loop = updater.get(get());
            int count = 0;
            for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
                if (m.getCallback() == loop) {
                    count++;
                }
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String text(int id) {
        return text(get().getWindow().getDecorView(), id);
    }

    /**
     * Returns the text of the TextView with this id under parent; a missing view, or one that
     * isn't a TextView, throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
