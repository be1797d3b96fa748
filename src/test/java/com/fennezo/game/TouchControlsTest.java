/*
 * Robolectric tests that drive ProtoActivity's on-screen touch overlay with synthetic pointer
 * events and read back what it sends. The output is the list of strings that SDLActivity's input
 * calls append to: key down and up codes, and mouse events with button, action, position and a
 * relative flag. Frames are drawn onto a recording canvas to see what is on screen, and each tap
 * first draws a frame so that it meets the current layout. Settings live in the "controls" shared
 * preferences, which the in-game panel writes and a fresh activity reloads. The tests cover menu
 * and game modes, the stick, camera look, the panel and its engine ini, the layout editor,
 * gamepads, the FPS readout and screenshots.
 */
package com.fennezo.game;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_A;
import static android.view.KeyEvent.KEYCODE_D;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_SHIFT_LEFT;
import static android.view.KeyEvent.KEYCODE_W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The overlay on a landscape screen of 800 × 400 px at density 1, all controls at their defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchControlsTest {
    // Default centres: the pill, the gear, ENTER, JUMP, ATTACK, SPRINT, POWERS, ATK PWR.
    private static final float[] PILL = {62, 33}, GEAR = {764, 34}, ENTER = {520, 33}, JUMP = {734, 220},
            ATTACK = {722, 326}, SPRINT = {632, 155}, POWERS = {610, 33}, ATK_PWR = {520, 95};
    // The panel's LAYOUT, RESTART and CLOSE pills; the editor's RESET, DONE, − and +.
    private static final float[] LAYOUT = {238, 352}, RESTART = {400, 352}, CLOSE = {562, 352},
            RESET = {217, 35}, DONE = {391, 35}, SMALLER = {199, 131}, BIGGER = {409, 131};
    /**
     * ENTER's key down as it appears in the event list; its release appears as "up 66", the value
     * of KEYCODE_ENTER.
     */
    private static final String DOWN_ENTER = "down " + KEYCODE_ENTER;

    /**
     * The same static list that SDLActivity's input calls append to; start() clears it, and a new
     * activity does not.
     */
    private final List<String> events = SDLActivity.events;
    private Context app;
    private File ext;
    private ProtoActivity activity;
    private TouchControls overlay;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
        app = RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        start();
    }

    /**
     * Builds a new activity through resume, takes the overlay as content child 1, and clears the
     * events so that nothing from setup shows up in the checks.
     */
    private void start() {
        activity = Robolectric.buildActivity(ProtoActivity.class).setup().get();
        overlay = (TouchControls) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        events.clear();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    /** Stores a setting's choice as the panel does, then starts the game screen anew. */
    private void startWith(String key, int index) {
        // commit() writes at once, so the activity built next reads the new index.
        prefs().edit().putInt(key, index).commit();
        start();
    }

    private void surfaceReady(int fpsLimit) {
        // The limit reaches the engine before the surface reports 800 × 400 px, the same order
        // ProtoActivityTest uses.
        TouchControls.nativeSetFpsLimit(fpsLimit);
        ProtoSurface surface = (ProtoSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 400);
    }

    /** Draws a frame and returns its texts and the alpha of each sprite drawn. */
    private List<String> frame() {
        List<String> drawn = new ArrayList<>();
        // Records each drawText string and, for each drawBitmap, "alpha N" with the paint's alpha;
        // these two calls draw nothing.
        overlay.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
            @Override public void drawBitmap(Bitmap b, float x, float y, Paint paint) {
                drawn.add("alpha " + paint.getAlpha());
            }
        });
        return drawn;
    }

    private void touch(int action, int id, float x, float y) {
        // The event carries only this one pointer, so POINTER_DOWN and POINTER_UP, which have no
        // index bits, refer to it, and its id tells the overlay which finger it is.
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = id;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A tap on what the last frame showed. */
    private void tap(float[] at) {
        // Drawing first means the tap meets the layout as it now stands, for example after the
        // panel has opened or a size has changed.
        frame();
        touch(ACTION_DOWN, 0, at[0], at[1]);
        touch(ACTION_UP, 0, at[0], at[1]);
    }

    /** Taps a setting's left (-1) or right (+1) arrow in the open panel. */
    private void step(int setting, int dir) {
        // The arrows sit in two columns of seven rows, each (376 − 116) / 7 ≈ 37.14 px tall. For
        // example, setting 10 with +1 is column 1, row 3, at x = 54 + 357 + 273 + 48 = 732 and y =
        // 66 + 3.5 × 37.14 ≈ 196.
        float rh = (376 - 116) / 7f;
        tap(new float[] { 54 + setting / 7 * 357 + 273 + dir * 48, 66 + (setting % 7 + 0.5f) * rh });
    }

    private void openEditor() {
        tap(GEAR);
        tap(LAYOUT);
        // drag() draws no frame itself, so the editor is drawn here before any drag.
        frame();
    }

    private void drag(float[] from, float[] to) {
        // A single move between down and up, with no frame drawn.
        touch(ACTION_DOWN, 0, from[0], from[1]);
        touch(ACTION_MOVE, 0, to[0], to[1]);
        touch(ACTION_UP, 0, to[0], to[1]);
    }

    @Test
    public void pillSwitchesModeWhenTappedAndReleasedInside() {
        touch(ACTION_DOWN, 0, PILL[0], PILL[1]);
        // Released at y 120, outside the pill, the press does not switch modes.
        touch(ACTION_UP, 0, PILL[0], 120);
        tap(ATTACK); // still the menu: the pointer presses where the finger is
        // In menu mode a tap first moves the pointer to the finger and then presses, so the press
        // is the second event.
        assertEquals("mouse 1 0 722.0 326.0 false", events.get(1));

        // A proper tap on the pill switches to game mode, where ATTACK sends a click with no
        // movement and the relative flag set.
        tap(PILL);
        events.clear();
        tap(ATTACK);
        assertEquals(List.of("mouse 1 0 0.0 0.0 true", "mouse 0 1 0.0 0.0 true"), events);
    }

    @Test
    public void buttonsSendKeysAndHeldPowersDragTheCamera() {
        // ENTER works in the starting menu mode; JUMP, SPRINT and POWERS are used after the pill
        // has switched to game mode.
        tap(ENTER);
        tap(PILL);
        tap(JUMP);
        tap(SPRINT);
        // Holding POWERS keeps its key down while the drag moves the camera: the 10 × 4 px drag
        // arrives as 25 × 10, and the key comes up at release.
        drag(POWERS, new float[] { 620, 37 });
        assertEquals(List.of(DOWN_ENTER, "up 66", "down 62", "up 62", "down 59", "up 59",
                "down 46", "mouse 0 2 25.0 10.0 true", "up 46"), events);
    }

    @Test
    public void sprintButtonAndStickEdgeShareOneShift() {
        // Index 1 turns edge sprint on.
        startWith("ui_stick_run", 1);
        tap(PILL);
        touch(ACTION_DOWN, 0, 150, 300);
        touch(ACTION_MOVE, 0, 150, 240); // past the edge: W and shift
        // A second finger on SPRINT sends nothing while the stick already holds shift.
        touch(ACTION_POINTER_DOWN, 1, SPRINT[0], SPRINT[1]);
        touch(ACTION_MOVE, 0, 150, 290); // the button keeps shift
        // Lifting the button now releases shift, because the stick has fallen back inside the
        // edge.
        touch(ACTION_POINTER_UP, 1, SPRINT[0], SPRINT[1]);
        // Pressed again, the button sends shift, and the stick's return to the edge then adds only
        // W.
        touch(ACTION_POINTER_DOWN, 1, SPRINT[0], SPRINT[1]);
        touch(ACTION_MOVE, 0, 150, 240);
        touch(ACTION_POINTER_UP, 1, SPRINT[0], SPRINT[1]); // the stick keeps shift
        // Lifting the stick releases W and, with no button held, shift as well.
        touch(ACTION_UP, 0, 150, 240);
        assertEquals(List.of("down " + KEYCODE_W, "down 59", "up " + KEYCODE_W, "up 59",
                "down 59", "down " + KEYCODE_W, "up " + KEYCODE_W, "up 59"), events);
    }

    @Test
    public void stickSendsDirectionKeysPastItsDeadZone() {
        tap(PILL);
        // Distances are measured from where this finger lands, which is how the offsets in the
        // comments below are counted.
        touch(ACTION_DOWN, 0, 150, 300);
        touch(ACTION_MOVE, 0, 168, 300); // inside 30% of the 62 px radius
        assertTrue(events.isEmpty());
        touch(ACTION_MOVE, 0, 230, 300); // at the edge, but edge sprint is off
        // A diagonal of 30 px left and 30 px up presses W and A together.
        touch(ACTION_MOVE, 0, 120, 270);
        touch(ACTION_UP, 0, 120, 270);
        assertEquals(List.of("down " + KEYCODE_D, "down " + KEYCODE_W, "down " + KEYCODE_A,
                "up " + KEYCODE_D, "up " + KEYCODE_W, "up " + KEYCODE_A), events);
    }

    @Test
    public void stickEdgeSprintHasHysteresis() {
        startWith("ui_stick_run", 1);
        tap(PILL);
        // Sprint switches on above 95% of 62 px (58.9 px) and off below 85% (52.7 px): 60 px turns
        // it on, 54 px keeps it, and 52 px turns it off.
        touch(ACTION_DOWN, 0, 150, 300);
        touch(ACTION_MOVE, 0, 208, 300); // 58 px: under 95% of 62
        touch(ACTION_MOVE, 0, 210, 300); // 60 px: sprint
        touch(ACTION_MOVE, 0, 204, 300); // 54 px: still above 85%
        assertEquals(List.of("down " + KEYCODE_D, "down 59"), events);
        touch(ACTION_MOVE, 0, 202, 300); // 52 px: off
        assertEquals("up 59", events.get(2));
    }

    @Test
    public void lookFingerMovesTheCameraOrDragsThePointer() {
        // In menu mode a drag moves the pointer to 450,200, presses, moves the pointer while held,
        // and releases at the end point.
        drag(new float[] { 450, 200 }, new float[] { 460, 210 });
        assertEquals(List.of("mouse 0 2 450.0 200.0 false", "mouse 1 0 450.0 200.0 false",
                "mouse 1 2 460.0 210.0 false", "mouse 0 1 460.0 210.0 false"), events);

        tap(PILL);
        events.clear();
        touch(ACTION_DOWN, 0, 450, 200);
        // In game mode movement is relative and scaled by 1.5, so 10 × 4 px is sent as 15 × 6.
        touch(ACTION_MOVE, 0, 460, 204);
        touch(ACTION_MOVE, 0, 460.4f, 204); // 0.6 px is carried over
        touch(ACTION_MOVE, 0, 460.8f, 204);
        // 0.4 px × 1.5 = 0.6 is carried; the next 0.6 makes 1.2, of which 1 is sent and 0.2 kept,
        // so the two small moves give a single event.
        assertEquals(List.of("mouse 0 2 15.0 6.0 true", "mouse 0 2 1.0 0.0 true"), events);
    }

    @Test
    public void panelStoresSettingsAndWritesTheEngineIni() throws IOException {
        File ini = new File(ext, "fennezo.ini");
        // A user file with a comment, a managed key, a blank line and an unknown key, to show
        // which of them survive the rewrite.
        Files.write(ini.toPath(), "# mine\nrender_height = 540\n\nmod=1\n".getBytes());
        // The surface is ready with no FPS limit, so a change made in the panel can reach the
        // engine.
        surfaceReady(0);
        tap(GEAR);
        List<String> panel = frame();
        // The panel shows the same credit texts as the setup screen, as separate strings.
        assertTrue(panel.contains(SetupActivity.CREDIT) && panel.contains(SetupActivity.CREDIT_URL));

        step(2, 1); // FPS limit: Off to 30, at once
        assertEquals(30f, TouchControls.nativeFps(), 0f);
        assertEquals(1, prefs().getInt("fps_limit", -1));
        // The rewrite keeps the comment and the unknown key in their order, drops the blank line
        // and the old render_height, and appends the managed keys with their current values.
        assertEquals("# mine\nmod=1\nrender_height = 720\ntexture_skip_mips = 1\nfps_limit = 30\nbattery_saver = 0\n",
                new String(Files.readAllBytes(ini.toPath())));
        // An FPS change needs no restart, so no RESTART pill appears.
        assertFalse(frame().contains("RESTART"));

        step(3, 1); // battery saver on applies after a restart
        assertTrue(frame().contains("RESTART"));
        assertTrue(new String(Files.readAllBytes(ini.toPath())).endsWith("battery_saver = 1\n"));

        tap(CLOSE);
        // After CLOSE, taps reach the controls again.
        tap(ENTER);
        assertEquals(DOWN_ENTER, events.get(0));
    }

    @Test
    public void settingArrowsWrapAround() {
        tap(GEAR);
        step(0, -1);
        step(0, -1);
        // Two left steps from the default reach index 3 and one right step wraps to 0, so this
        // setting has four choices.
        assertEquals(3, prefs().getInt("render_height", -1));
        step(0, 1);
        assertEquals(0, prefs().getInt("render_height", -1));
    }

    @Test
    public void openingThePanelReleasesHeldKeysAndATapOutsideClosesIt() {
        touch(ACTION_DOWN, 0, ENTER[0], ENTER[1]);
        touch(ACTION_POINTER_DOWN, 1, GEAR[0], GEAR[1]);
        touch(ACTION_POINTER_UP, 1, GEAR[0], GEAR[1]);
        // ENTER is held by finger 0 when finger 1 opens the panel; the panel releases ENTER at
        // once instead of waiting for finger 0 to lift.
        assertEquals(List.of(DOWN_ENTER, "up 66"), events);
        tap(ENTER); // swallowed by the panel
        // A tap at the left edge, outside the panel, closes it and sends nothing.
        tap(new float[] { 10, 200 });
        tap(ENTER);
        assertEquals(List.of(DOWN_ENTER, "up 66", DOWN_ENTER, "up 66"), events);
    }

    @Test
    public void restartSchedulesTheGameScreenAndEndsTheProcess() {
        tap(GEAR);
        // A render-height change needs a restart, which brings up the RESTART pill.
        step(0, 1);
        // System.exit becomes a SecurityException carrying its status; checkPermission allows
        // everything else, including removing this manager in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            tap(RESTART);
            // Reached only if RESTART returns without calling exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The scheduled alarm's PendingIntent must reopen ProtoActivity after the process ends.
        assertEquals(ProtoActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void layoutEditorMovesControlsAndTheNextStartLoadsThem() {
        openEditor();
        // Moves in the editor need no frame between them, because openEditor has already drawn it.
        drag(ENTER, new float[] { 300, 200 });
        drag(new float[] { 225, 288 }, new float[] { 200, 300 }); // the stick
        tap(DONE);
        // The stick's x is stored as a fraction of the screen width: 200 / 800 = 0.25.
        assertEquals(0.25f, prefs().getFloat("stick_x", -1), 1e-6f);

        // A fresh activity loads the saved layout, so ENTER is now found at 300,200.
        start();
        tap(new float[] { 300, 200 });
        assertEquals(List.of(DOWN_ENTER, "up 66"), events);
    }

    /** Selects ENTER in the editor, taps − or + a number of times and saves; returns ENTER's size. */
    private float resizeEnter(float[] pill, int taps) {
        openEditor();
        // The first tap selects ENTER; − and + then resize the selected control.
        tap(ENTER);
        for (int i = 0; i < taps; i++) tap(pill);
        tap(DONE);
        return prefs().getFloat("size0", -1);
    }

    @Test
    public void resizeClampsBetween60And200PercentAndResetRestores() {
        // 12 taps of + and 16 of − run past each end; the second call starts from the 2.0 saved by
        // the first.
        assertEquals(2f, resizeEnter(BIGGER, 12), 0f);
        assertEquals(0.6f, resizeEnter(SMALLER, 16), 0f);
        openEditor();
        drag(ENTER, new float[] { 300, 200 });
        // RESET returns ENTER to size 1 and drops its stored position key.
        tap(RESET);
        tap(DONE);
        assertEquals(1f, prefs().getFloat("size0", -1), 0f);
        assertFalse(prefs().contains("pos0x"));
    }

    @Test
    public void externalGamepadHidesTheControls() {
        // Index 1 turns on hiding the controls while a gamepad is attached.
        startWith("ui_pad_hide", 1);
        InputManager im = app.getSystemService(InputManager.class);
        int sources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        // Device 7 is built in and device 8 is external; only the external one hides the controls,
        // and in the second round device 7 is still present.
        for (boolean external : new boolean[] { false, true }) {
            int id = external ? 8 : 7;
            shadowOf(im).addInputDevice(new InputDevice.Builder().setId(id).setExternal(external)
                    .setSources(sources)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
            // The overlay's listener method is called directly with the new id.
            overlay.onInputDeviceAdded(id);
            events.clear();
            tap(ENTER);
            assertEquals(!external, events.contains(DOWN_ENTER)); // built-in pads leave them
        }
        // Removing the external pad brings the controls back, though the built-in one remains.
        shadowOf(im).removeInputDevice(8);
        overlay.onInputDeviceRemoved(8);
        tap(ENTER);
        assertTrue(events.contains(DOWN_ENTER));
    }

    @Test
    public void gamepadListenerLastsOnlyWhileTheOverlayIsAttached() {
        ViewGroup content = (ViewGroup) overlay.getParent();
        assertTrue(listening());
        content.removeView(overlay);
        // Detaching the overlay unregisters its listener, and attaching it again registers it
        // anew.
        assertFalse(listening());
        content.addView(overlay);
        assertTrue(listening());
    }

    private boolean listening() {
        // InputManagerGlobal keeps one delegate per registered listener, with the listener in its
        // mListener field; the overlay is listening when a delegate holds it.
        List<?> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        return delegates.stream().anyMatch(d -> ReflectionHelpers.getField(d, "mListener") == overlay);
    }

    @Test
    public void fpsReadoutShowsTheEngineFigures() {
        startWith("ui_fps", 1);
        surfaceReady(60);
        String readout = frame().stream().filter(t -> t.contains("FPS")).findFirst().get();
        // A 60 FPS limit gives a frame time of 1000 / 60 ≈ 16.7 ms; the memory figure only has to
        // be a positive whole number.
        assertTrue(readout, readout.matches("60 FPS  16\\.7 MS  [1-9]\\d* MB"));
    }

    @Test
    public void shotFileMakesTheOverlayWriteAScreenshot() throws IOException {
        File trigger = new File(ext, "ui_shot_now");
        // An empty trigger file is enough; within one second of main-looper time the overlay
        // deletes it and writes ui_shot.png next to it.
        Files.write(trigger.toPath(), new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(trigger.exists());
        assertTrue(new File(ext, "ui_shot.png").length() > 0);
    }

    @Test
    public void cameraInvertAndPowerButtonsTakeEffectAtOnce() {
        tap(GEAR);
        step(10, 1); // camera 150%
        step(11, 1); // invert Y
        step(12, 1); // power buttons
        tap(CLOSE);
        tap(PILL);
        // With power buttons on, ATK PWR appears and sends its own key in game mode.
        tap(ATK_PWR);
        drag(new float[] { 450, 200 }, new float[] { 460, 204 });
        // Camera 150% on top of the 1.5 scale gives 10 × 2.25 = 22.5, sent as 22, and 4 × 2.25 =
        // 9, sent as −9 because Y is inverted.
        assertEquals(List.of("down 8", "up 8", "mouse 0 2 22.0 -9.0 true"), events);
    }

    @Test
    public void opacitySizeAndVibrationTakeEffectAtOnce() {
        // Vibration starts off, so the haptic check at the end can only pass through the panel's
        // change.
        startWith("ui_vibrate", 0);
        assertTrue(frame().contains("alpha 204")); // 80%
        tap(GEAR);
        step(4, 1); // opacity 100%
        step(5, 1); // button size 120%: ENTER moves to (464, 39.6)
        step(6, 1); // vibration on
        tap(CLOSE);
        assertTrue(frame().contains("alpha 255"));
        assertFalse(frame().contains("alpha 204"));
        // Changing settings in the panel sends no input events.
        assertTrue(events.isEmpty());
        // ENTER is tapped at its new centre after the 120% size change; with vibration on, the
        // press also gives VIRTUAL_KEY feedback.
        tap(new float[] { 464, 40 });
        assertEquals(List.of(DOWN_ENTER, "up 66"), events);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(overlay).lastHapticFeedbackPerformed());
    }
}
