package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class Audio523698Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private MediaHost host;
    private int startId;
    private Intent bindPlayer;
    private Intent bindCache;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(audio);
        services.add(cache);
        // the services the screen binds, as the system would create them for its bind intents
        bindPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), audio.get().onBind(bindPlayer));
        bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) s.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        host.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensFromTheLauncherWithTitleRowsAndControls() throws Exception {
        Audio523698 screen = launch().get();
        assertEquals("Top Songs", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/Audio523698.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private ActivityController<Audio523698> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio523698.class.getName())) {
                launch = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull(launch);
        ActivityController<Audio523698> controller = Robolectric.buildActivity(Audio523698.class, launch).setup();
        waitFor(() -> true);
        return controller;
    }

    /** Plays the system's part: runs the main looper and delivers each started service's intent. */
    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists bind intents with the started ones; the system starts no service for them
            if (started != null) {
                if (!started.filterEquals(bindPlayer) && !started.filterEquals(bindCache)) deliver(started);
                continue;
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (type == AudioCacheService.class) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            ServiceController<?> controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.add(controller);
            if (controller.get() instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
        }
    }
}
