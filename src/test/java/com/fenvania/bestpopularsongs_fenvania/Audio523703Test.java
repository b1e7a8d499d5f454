package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaHost;

/**
 * The third screen run from the launcher as the system runs it. The test plays the system's part:
 * the player and cache services are bound to the screen, and each intent the screen or a service
 * starts is delivered to its service (an IntentService's onHandleIntent runs as its worker would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523703Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio523703> screen;
    private MediaHost host;
    private final Intent start = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class);
    private final Intent bindCache = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    private int startId;

    @Before
    public void setUp() throws Exception {
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.get().onBind(start));
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        player.destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        host.stop();
    }

    /** Starts the screen from the launcher and runs what it starts until all is done. */
    private Audio523703 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio523703.class));
        screen = Robolectric.buildActivity(Audio523703.class, intent).setup();
        run();
        return screen.get();
    }

    /** Delivers each started intent to its service until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(start) || intent.filterEquals(bindCache)) {
                continue; // a bind, which Robolectric lists with the started services
            }
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(Audio523703_PlaylistManager.class.getName())) {
                create(Audio523703_PlaylistManager.class, intent).onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                create(SetRingtoneService.class, intent).onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                create(AudioCacheLoader.class, intent).onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                create(AudioCacheSaver.class, intent).onHandleIntent(intent);
            } else {
                services.add(Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends android.app.Service> T create(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        return controller.get();
    }

    private List<String> rows(Audio523703 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsTheListThroughTheManagerAndSavesIt() {
        Audio523703 activity = launch();
        assertEquals("Top Hits Radio", activity.getTitle().toString());
        assertEquals(List.of("Welcome Chime", "Morning Light", "City Lights", "Summer Rain", "Sunset Radio"),
                rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio523703_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio523703_playlist.json").exists());
    }
}
