/*
 * Robolectric tests for the game screen activity. Each test builds ProtoActivity through a full
 * setup and checks several things: which engine library it picks and loads, the environment and
 * window flags it sets, and the order of its two content views. It also checks that only a real
 * finish ends the process, that surface size and loss reach the engine's frame-rate figure, and
 * when the once-per-process notice toast appears.
 */
package com.fennezo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.port135176.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProtoActivityTest {

    @Before
    public void setUp() {
        // Entry shows its notice once per process; each test here starts a process anew.
        ReflectionHelpers.setStaticField(Entry.class, "shown", false);
    }

    /**
     * setup() runs create, start, post-create and resume and makes the window visible, so every
     * test begins with an activity on screen.
     */
    private static ActivityController<ProtoActivity> start() {
        return Robolectric.buildActivity(ProtoActivity.class).setup();
    }

    @Test
    public void gameScreenStartsWithEngineSurfaceAndControls() throws IOException {
        // Set before the activity is built so that onCreate can read it; the same path must then
        // come back as FENNEZO_NATIVE_LIB_DIR.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/lib/arm64";
        ProtoActivity a = start().get();

        String[] libraries = a.getLibraries();
        // The last entry is the engine, the one library the SDLActivity base loads.
        String engine = libraries[libraries.length - 1];
        // The host's /proc/cpuinfo decides which name is accepted: main_v80 always passes, while
        // plain main passes only when some line starts with Features.
        boolean features = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .anyMatch(l -> l.startsWith("Features"));
        assertTrue(engine.equals("main_v80") || features && engine.equals("main"));
        assertTrue(TouchControls.nativeMemoryMiB() > 0); // the picked engine is loaded

        assertEquals("/data/app/lib/arm64", ShadowEnv.env.get("FENNEZO_NATIVE_LIB_DIR"));
        // The window must keep the screen on while the game runs.
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // ProtoSurface must sit below TouchControls, as children 0 and 1 of the content frame;
        // TouchControlsTest finds the overlay by the same index.
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProtoSurface);
        assertTrue(content.getChildAt(1) instanceof TouchControls);
    }

    @Test
    public void finishingKillsTheProcessButRecreatingDoesNot() {
        ActivityController<ProtoActivity> c = start();
        // Drops kills recorded earlier, so the checks below see only this test's.
        ShadowProcess.clearKilledProcesses();
        // A recreate tears the activity down without finishing it, and the process must survive
        // that.
        c.recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        c.get().finish();
        // Destroying after an explicit finish is what ends the process.
        c.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void surfaceReadyAndGoneReachTheEngine() {
        ProtoActivity a = start().get();
        ProtoSurface surface = (ProtoSurface) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The limit is set before the surface reports its size; the engine's figure then follows
        // it, 45 while the surface exists and 0 once it is gone.
        TouchControls.nativeSetFpsLimit(45);
        surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 400);
        assertEquals(45f, TouchControls.nativeFps(), 0f);
        surface.surfaceDestroyed(surface.getHolder());
        assertEquals(0f, TouchControls.nativeFps(), 0f);
    }

    @Test
    public void noticeShowsOnceFocusedAndOncePerProcess() {
        ActivityController<ProtoActivity> c = start();
        // A full second without window focus must not show the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, ShadowToast.shownToastCount());
        c.windowFocusChanged(true);
        // Focus alone brings it, within 250 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(1, ShadowToast.shownToastCount());

        // A second activity in the same process gains focus, but with Entry's flag already set it
        // shows nothing in 2 s.
        start().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void noticeGivesUpAfterTwentyRetries() {
        ActivityController<ProtoActivity> c = start();
        // 700 ms plus twenty waits of 250 ms, 5700 ms in all, pass without focus; focus that
        // arrives afterwards no longer brings the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700 + 20 * 250));
        c.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
