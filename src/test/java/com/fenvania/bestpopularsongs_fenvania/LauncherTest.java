/*
 * Opens each launcher entry through ScreenHost and checks the screen's action bar title against
 * the entry label, its first row against FIRST_ROWS and the initial track title, then checks that
 * the music controls are shown. Each screen is drawn to a PNG at 480x800.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The app started as the system starts it: each launcher entry opens its screen, with the stand-in
 * hosts up and the started services delivered (so the expandable lists expand). Each screen shows
 * its title, its first row and the music controls, and is drawn to target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    /**
     * Expected first-row title for each launcher activity. Its key set must equal the launched
     * entries exactly, so adding or removing a launcher entry fails the test until this map is
     * changed.
     */
    private static final Map<String, String> FIRST_ROWS = Map.of(Audio523698.class.getName(), "First Light",
            Audio523700.class.getName(), "Evening Chime", Audio523703.class.getName(), "Welcome Chime",
            Audio523706.class.getName(), "Harbour Bells");

    @Test
    public void eachLauncherEntryOpensItsScreenWithTitleFirstRowAndControls() throws Throwable {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> entries = ScreenHost.launcherEntries();
        assertEquals(FIRST_ROWS.keySet(), entries.stream().map(entry -> entry.activityInfo.name).collect(Collectors.toSet()));
        for (ResolveInfo entry : entries) {
            ScreenHost<?> host = new ScreenHost<>(Class.forName(entry.activityInfo.name).asSubclass(AndromoActivity.class), 100_000);
            host.before();
            // after runs in finally, so a failing screen is torn down before the loop would reach
            // the next entry.
            try {
                AndromoActivity screen = host.launch();
                assertEquals(entry.loadLabel(packages).toString(), screen.getSupportActionBar().getTitle().toString());
                assertEquals(FIRST_ROWS.get(entry.activityInfo.name), ScreenHost.text(host.row(0), R.id.title));
                // Nothing plays when a screen opens, so the track title shows "No track".
                assertEquals("No track", host.text(R.id.track_title));
                for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
                    assertTrue(screen.findViewById(id).isShown());
                }
                draw(screen.getWindow().getDecorView(), new File("target/screens", screen.getClass().getSimpleName() + ".png"));
            } finally {
                host.after();
            }
        }
    }

    private static void draw(View window, File png) throws Exception {
        // Measured and laid out at exactly 480x800 before drawing, since a view that was never
        // laid out has no size to draw.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates target/screens on the first run.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // Fails if the bitmap could not be encoded; PNG is lossless, so the quality of 100 has
            // no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
