/*
 * Turns touches into SDL keyboard and mouse input for the native game and draws the on-screen
 * controls over it. Each touch takes one of three routes: to panelTap while the settings panel is
 * open, to editTouch while the layout is being edited, or to normal play. In normal play,
 * hexagonal buttons press keys or mouse buttons, a floating stick drives W/A/S/D, and a free
 * finger moves the mouse, relatively in game mode and absolutely in menu mode. Settings and layout
 * are kept in the "controls" SharedPreferences, and engine settings are also written to
 * fennezo.ini. Control looks are cached as bitmaps that applyUiSettings clears. A gamepad listener
 * can hide the controls, and a polled trigger file saves a screenshot of the overlay.
 */
package com.fennezo.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Implements InputDeviceListener so that connecting, removing or changing a device recomputes
 * padConnected and redraws.
 */
public class TouchControls extends View implements InputManager.InputDeviceListener {

    private final float density;
    private final SharedPreferences prefs;

    /**
     * Runs in this order: setting indexes first, then the saved layout, then applyUiSettings. That
     * order matters because layoutButtons, called from applyUiSettings, reads each button's
     * customX and size. The view has no size yet at this point, so onSizeChanged lays everything
     * out again.
     */
    public TouchControls(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        prefs = ctx.getSharedPreferences("controls", Context.MODE_PRIVATE);
        for (int i = 0; i < settings.length; i++) {
            Setting s = settings[i];
            // Preferences store an index into the option list, not the value itself, and the index
            // is clamped to that list. A stored 7 for Resolution becomes 3 (1080p). A missing key
            // falls back to the DEFAULTS entry at the same position.
            s.index = Math.max(0, Math.min(s.values.length - 1, prefs.getInt(s.key, DEFAULTS[i])));
        }
        // Must come before applyUiSettings, whose layoutButtons call uses the custom positions and
        // sizes loaded here.
        loadLayout();
        applyUiSettings();
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.08f);
        edge.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        // The blur radius scales with density, so the glow looks the same width on every screen.
        glow.setMaskFilter(new BlurMaskFilter(density * 6f, BlurMaskFilter.Blur.NORMAL));
        setHapticFeedbackEnabled(true);
        InputManager im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        if (im != null) {
            im.registerInputDeviceListener(this, null);
            // Sets the initial pad state here, because the listener only reports later changes.
            padConnected = findGamepad(im);
        }
        // Redraw periodically so the FPS readout stays current.
        postDelayed(new Runnable() {
            @Override public void run() {
                // The runnable reposts itself every time, so the 500 ms loop keeps running while
                // the readout is off; only the redraw is skipped.
                if (showFps) invalidate();
                postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * These MotionEvent button bits are 1, 2 and 4, and mouseButton ORs them into mouseState.
     */
    private static final int MOUSE_LEFT = MotionEvent.BUTTON_PRIMARY,
            MOUSE_RIGHT = MotionEvent.BUTTON_SECONDARY, MOUSE_MIDDLE = MotionEvent.BUTTON_TERTIARY;

    /**
     * Mirrors the "Stick edge sprint" setting.
     */
    private boolean stickEdgeRun;
    /**
     * stickRun means the stick is at its rim and asks for sprint, and runButtonHeld means the
     * SPRINT button is down. shiftDown is the shift state last sent to SDL; setRun keeps it equal
     * to the OR of the other two.
     */
    private boolean stickRun, runButtonHeld, shiftDown;
    /**
     * True while the stick, rather than a button, is being dragged in the layout editor.
     */
    private boolean dragStick;

    private boolean hideWithPad;
    private boolean padConnected;
    private boolean powerButtons;
    private float camGain;
    private boolean invertY;
    private boolean vibrate, showFps;
    private float opacity;
    private float scale;

    /**
     * Order matters. applyUiSettings reads entries 4 to 12 by position, and DEFAULTS is matched by
     * position. The last argument marks the four engine settings at the top.
     */
    private final Setting[] settings = {
            new Setting("Resolution", "render_height", new String[]{"540p", "720p", "900p", "1080p"}, new int[]{540, 720, 900, 1080}, true),
            new Setting("Textures", "texture_skip_mips", new String[]{"Full", "Half", "Quarter"}, new int[]{0, 1, 2}, true),
            new Setting("FPS limit", "fps_limit", new String[]{"Off", "30", "45", "60"}, new int[]{0, 30, 45, 60}, true),
            new Setting("Battery saver", "battery_saver", new String[]{"Off", "On"}, new int[]{0, 1}, true),
            new Setting("Opacity", "ui_opacity", new String[]{"40%", "60%", "80%", "100%"}, new int[]{40, 60, 80, 100}, false),
            new Setting("Button size", "ui_scale", new String[]{"80%", "100%", "120%", "140%"}, new int[]{80, 100, 120, 140}, false),
            new Setting("Vibration", "ui_vibrate", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Show FPS", "ui_fps", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Hide with gamepad", "ui_pad_hide", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Stick edge sprint", "ui_stick_run", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Camera speed", "ui_cam", new String[]{"50%", "75%", "100%", "150%", "200%"}, new int[]{50, 75, 100, 150, 200}, false),
            new Setting("Invert Y", "ui_invert", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Power buttons", "ui_power_buttons", new String[]{"Off", "On"}, new int[]{0, 1}, false),
    };
    /**
     * Each entry is an index into the matching setting's values. For example, 1 for Resolution
     * gives 720, 2 for Opacity gives 80% and 2 for Camera speed gives 100%.
     */
    private static final int[] DEFAULTS = {1, 1, 0, 0, 2, 1, 1, 0, 0, 0, 2, 0, 0};
    private boolean panelOpen = false;
    /**
     * Set by panelTap when an engine setting other than fps_limit changes; drawPanel then shows
     * the RESTART pill.
     */
    private boolean restartNeeded = false;
    // Settings-panel geometry; the panel rect is set in layoutButtons(), the rest in drawPanel(),
    // and all of them are hit-tested in panelTap().
    private final RectF panel = new RectF(), restartRect = new RectF();
    private final RectF closeRect = new RectF(), layoutRect = new RectF();
    /**
     * Layout-editor mode. onTouchEvent sends touches to editTouch and onDraw draws drawEditor
     * instead of the normal overlay.
     */
    private boolean editing = false;
    private final RectF doneRect = new RectF(), resetRect = new RectF();
    private final RectF smallerRect = new RectF(), biggerRect = new RectF();
    /**
     * Size multiplier for the stick ring, kept between 0.6 and 2 by the editor's minus and plus
     * pills.
     */
    private float stickSize = 1f;
    /**
     * Id of the one pointer dragging a control in the editor, or -1 when nothing is being dragged.
     */
    private int dragPointer = -1;
    /**
     * Offset from the finger to the grabbed control's centre, so a control grabbed off-centre does
     * not jump under the finger.
     */
    private float dragDx, dragDy;
    /**
     * selected is the last control grabbed in the editor and the target of the size pills.
     * dragButton is only set while the drag lasts.
     */
    private Button dragButton, selected;
    private boolean selectedStick;
    /**
     * Saved stick home as a fraction of the view size; -1 means the default position.
     */
    private float stickCustomX = -1, stickCustomY = -1;
    /**
     * Rebuilt by every drawPanel with one rect per setting, in the same order as settings;
     * panelTap looks them up by that index.
     */
    private final List<RectF> leftArrows = new ArrayList<>();
    private final List<RectF> rightArrows = new ArrayList<>();

    /**
     * Clears the sprite cache because cache keys include radii, so sprites for old sizes would
     * otherwise pile up. Percent values are divided by 100, so Opacity at index 2 gives 80 and
     * then 0.8.
     */
    private void applyUiSettings() {
        cache.clear();
        opacity = settings[4].value() / 100f;
        scale = settings[5].value() / 100f;
        vibrate = settings[6].value() != 0;
        showFps = settings[7].value() != 0;
        hideWithPad = settings[8].value() != 0;
        stickEdgeRun = settings[9].value() != 0;
        camGain = settings[10].value() / 100f;
        invertY = settings[11].value() != 0;
        powerButtons = settings[12].value() != 0;
        // Re-lays out the controls so a new Button size takes effect at once. Before the first
        // layout the width and height are 0.
        layoutButtons(getWidth(), getHeight());
    }

    /**
     * Positions are stored as fractions of the view size and sizes as multipliers. The defaults of
     * -1 and 1 leave a button at its built-in dp placement.
     */
    private void loadLayout() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].customX = prefs.getFloat("pos" + i + "x", -1);
            buttons[i].customY = prefs.getFloat("pos" + i + "y", -1);
            buttons[i].size = prefs.getFloat("size" + i, 1f);
        }
        stickCustomX = prefs.getFloat("stick_x", -1);
        stickCustomY = prefs.getFloat("stick_y", -1);
        stickSize = prefs.getFloat("stick_size", 1f);
    }

    /**
     * Width and height are floored at 1 so the fractions never divide by zero. Positions are taken
     * from the current cx and cy in pixels, e.g. cx 540 in a 1080-pixel width is saved as 0.5.
     */
    private void saveLayout() {
        final int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            ed.putFloat("size" + i, b.size);
            // A button that was never moved keeps only its size, so it goes on following the
            // default dp placement.
            if (b.customX < 0) continue;
            ed.putFloat("pos" + i + "x", b.cx / w).putFloat("pos" + i + "y", b.cy / h);
        }
        ed.putFloat("stick_size", stickSize);
        // The stick position is written only once it has been dragged, using its current home in
        // pixels divided by the view size.
        if (stickCustomX >= 0)
            ed.putFloat("stick_x", stickHomeX / w).putFloat("stick_y", stickHomeY / h);
        ed.apply();
    }

    /**
     * Removes every saved position and size and clears the selection, so drawEditor hides the size
     * pills. It then lays the controls out at their defaults.
     */
    private void resetLayout() {
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].customY = buttons[i].customX = -1;
            buttons[i].size = 1f;
            ed.remove("pos" + i + "x").remove("pos" + i + "y").remove("size" + i);
        }
        stickCustomY = stickCustomX = -1;
        stickSize = 1f;
        selected = null;
        selectedStick = false;
        ed.remove("stick_x").remove("stick_y").remove("stick_size").apply();
        layoutButtons(getWidth(), getHeight());
    }

    // True for a physical gamepad with X/Y joystick axes (and, on API 29+, an external one).
    private static boolean findGamepad(InputManager im) {
        for (int id : im.getInputDeviceIds()) {
            InputDevice d = im.getInputDevice(id);
            if (d == null || d.isVirtual()) continue;
            int src = d.getSources();
            // The source constants have several bits each, so the masked value must equal the
            // whole constant; an overlapping bit is not enough.
            if ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD ||
                    (src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) continue;
            if (d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) == null ||
                    d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) == null) continue;
            // isExternal exists only from API 29, so on older devices built-in controllers still
            // count as pads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !d.isExternal()) continue;
            return true;
        }
        return false;
    }

    /**
     * Redraws because a change in padConnected can show or hide the controls through
     * controlsHidden.
     */
    private void updatePads() {
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) padConnected = findGamepad(im);
        invalidate();
    }

    @Override public void onInputDeviceAdded(int id) { updatePads(); }
    @Override public void onInputDeviceRemoved(int id) { updatePads(); }
    @Override public void onInputDeviceChanged(int id) { updatePads(); }

    /**
     * Controls hide only when the user enabled "Hide with gamepad" and a pad matching findGamepad
     * is present.
     */
    private boolean controlsHidden() { return hideWithPad && padConnected; }

    /**
     * One on-screen control. Its fixed fields give the default placement and action, and the
     * mutable fields hold the current layout and which pointer is holding it.
     */
    private static final class Button {
        final String label;
        final int keycode;
        // Mouse-state bit sent instead of a key when non-zero.
        final int mouseButton;
        // Quick-access powers (Disguise, Atk Pwr, Defense, Sense) — hidden unless the
        // "Power buttons" setting is on.
        boolean quickPower;
        // Dragging a held button moves the mouse (Powers, Disguise).
        final boolean dragsCamera;
        /**
         * When fromRight is set, dx is measured in dp from the right edge, otherwise from the
         * left. fromBottom and dy work the same way vertically.
         */
        final boolean fromRight;
        final float dx;
        final boolean fromBottom;
        final float dy;
        /**
         * Base radius in dp, multiplied by density, the Button size setting and the per-button
         * size.
         */
        final float sizeDp;
        /**
         * Shown only in game mode, apart from the layout editor.
         */
        final boolean gameOnly;
        /**
         * Centre and radius in pixels, recomputed by layoutButtons and moved directly by editor
         * drags.
         */
        float cx, cy;
        float r;
        float customX = -1f, customY = -1f; // saved position (fraction of view size), -1 = default
        float size = 1f;                    // user multiplier set in edit mode
        /**
         * Id of the pointer holding this button, or -1 when it is released.
         */
        int pointer = -1;
        float fx, fy; // last finger position, used for camera drags

        Button(String label, int keycode, int mouseButton, boolean fromRight, float dx,
               boolean fromBottom, float dy, float sizeDp, boolean gameOnly) {
            this.label = label;
            this.keycode = keycode;
            this.mouseButton = mouseButton;
            this.fromRight = fromRight;
            this.dx = dx;
            this.fromBottom = fromBottom;
            this.dy = dy;
            this.sizeDp = sizeDp;
            this.gameOnly = gameOnly;
            // quickPower and dragsCamera are derived from the key, so changing a button's key
            // changes its behaviour too.
            this.quickPower = keycode == KeyEvent.KEYCODE_F || keycode == KeyEvent.KEYCODE_1
                    || keycode == KeyEvent.KEYCODE_3 || keycode == KeyEvent.KEYCODE_4;
            this.dragsCamera = keycode == KeyEvent.KEYCODE_R || keycode == KeyEvent.KEYCODE_F;
        }

        boolean hit(float x, float y) {
            // Compares squared distances to avoid a square root. The 1.25 factor on r squared
            // gives a grab radius of about 1.12 r, e.g. 44.7 px for r = 40.
            float ddx = x - cx, ddy = y - cy;
            // The grab area is a little wider than the drawn hexagon.
            return ddx * ddx + ddy * ddy <= r * r * 1.25f;
        }
    }

    // Default positions in dp, measured from the right edge and from the top or bottom.
    private final Button[] buttons = {
            new Button("ENTER", KeyEvent.KEYCODE_ENTER, 0, true, 280, false, 33, 24, false),
            new Button("ESC", KeyEvent.KEYCODE_ESCAPE, 0, true, 100, false, 33, 24, false),
            new Button("ATTACK", 0, MOUSE_LEFT, true, 78, true, 74, 46, true),
            new Button("SPECIAL", 0, MOUSE_RIGHT, true, 183, true, 62, 33, true),
            new Button("GRAB", KeyEvent.KEYCODE_E, 0, true, 158, true, 150, 31, true),
            new Button("JUMP", KeyEvent.KEYCODE_SPACE, 0, true, 66, true, 180, 33, true),
            new Button("TARGET", KeyEvent.KEYCODE_TAB, 0, true, 258, true, 140, 27, true),
            new Button("SPRINT", KeyEvent.KEYCODE_SHIFT_LEFT, 0, true, 168, true, 245, 27, true),
            new Button("POWERS", KeyEvent.KEYCODE_R, 0, true, 190, false, 33, 24, true),
            new Button("DISGUISE", KeyEvent.KEYCODE_F, 0, true, 370, false, 33, 24, true),
            new Button("ATK PWR", KeyEvent.KEYCODE_1, 0, true, 280, false, 95, 22, true),
            new Button("DEFENSE", KeyEvent.KEYCODE_3, 0, true, 190, false, 95, 22, true),
            new Button("SENSE", KeyEvent.KEYCODE_4, 0, true, 100, false, 95, 22, true),
    };

    /**
     * One unit is a dp scaled by the Button size setting. With density 3 and scale 1, ATTACK gets
     * r = 46 * 3 = 138 px and sits at (w - 234, h - 222). Custom positions are fractions of the
     * view and ignore the scale, but every radius still uses it.
     */
    private void layoutButtons(int w, int h) {
        float unit = density * scale;
        for (Button b : buttons) {
            b.r = b.sizeDp * unit * b.size;
            if (b.customX >= 0) {
                b.cx = b.customX * w;
                b.cy = b.customY * h;
            } else {
                b.cx = b.fromRight ? w - b.dx * unit : b.dx * unit;
                b.cy = b.fromBottom ? h - b.dy * unit : b.dy * unit;
            }
        }
        // The stick defaults to 225 dp from the left and 112 dp from the bottom, with a 62 dp
        // radius, all scaled.
        stickR = 62 * unit * stickSize;
        if (stickCustomX >= 0) {
            stickHomeX = stickCustomX * w;
            stickHomeY = stickCustomY * h;
        } else {
            stickHomeX = 225 * unit;
            stickHomeY = h - 112 * unit;
        }
        // Puts both the stick centre and the knob back at home.
        stickX = knobX = stickHomeX;
        stickY = knobY = stickHomeY;
        // The mode pill and gear use plain density, not the Button size setting, so they keep
        // their size.
        modeRect.set(14 * density, 14 * density, 110 * density, 52 * density);
        gearRect.set(w - 58 * density, 12 * density, w - 14 * density, 56 * density);
        // The panel is capped at 92% of the width or 860 dp, and at 94% of the height or 500 dp,
        // whichever is smaller, and is centred.
        float pw = Math.min(0.92f * w, 860 * density);
        float ph = Math.min(0.94f * h, 500 * density);
        panel.set((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2);
    }

    /**
     * stickX and stickY are the centre of the active stick, placed where the finger touched down.
     * stickHomeX and stickHomeY are where it rests and is drawn while idle.
     */
    private float stickX, stickY, stickHomeX, stickHomeY, stickR, knobX, knobY;
    private int stickPointer = -1;
    /**
     * Order is up, left, down, right, matching dirDown and the on array in updateStick.
     */
    private static final int[] DIR_KEYS = {
            KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D
    }; // up, left, down, right
    private final boolean[] dirDown = new boolean[4];
    /**
     * Forwards an Android keycode to SDL as a key press or release.
     */
    private void key(int keycode, boolean down) {
        if (down) SDLActivity.onNativeKeyDown(keycode);
        else SDLActivity.onNativeKeyUp(keycode);
    }

    // Mouse buttons are sent to SDL as a combined button-state bit mask.
    private int mouseState = 0;
    private float lastMouseX, lastMouseY;
    // In game mode the mouse is relative, so only the button state is sent;
    // otherwise the press or release happens at the given absolute position.
    private void mouseButton(int btn, boolean down, float x, float y) {
        // mouseState accumulates bits (1, 2, 4), so holding ATTACK and SPECIAL together reports
        // both.
        if (down) mouseState |= btn;
        else mouseState &= ~btn;
        // Relative-mode events carry 0, 0 as coordinates, so in game mode only the button change
        // is reported.
        if (gameMode) {
            SDLActivity.onNativeMouse(mouseState,
                    down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, true);
        } else {
            lastMouseX = x;
            lastMouseY = y;
            SDLActivity.onNativeMouse(mouseState,
                    down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, false);
        }
    }
    // Absolute pointer move.
    private void mouseMoveTo(float x, float y) {
        lastMouseX = x;
        lastMouseY = y;
        SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, x, y, false);
    }
    // Relative pointer move; fractional remainders are carried over so slow drags
    // aren't truncated to zero.
    private float moveRestX, moveRestY;
    /**
     * Casting truncates toward zero and keeps the remainder. Three moves of 0.4 send nothing,
     * nothing, then 1, leaving 0.2; a move of -1.5 sends -1 and keeps -0.5.
     */
    private void mouseMoveBy(float dx, float dy) {
        float tx = dx + moveRestX, ty = dy + moveRestY;
        int ix = (int) tx, iy = (int) ty;
        moveRestX = tx - ix;
        moveRestY = ty - iy;
        if (ix == 0 && iy == 0) return;
        SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, ix, iy, true);
    }
    /**
     * Last position of the look finger, used to turn its movement into deltas.
     */
    private float lookX, lookY;
    private int lookPointer = -1;

    /**
     * Maps pointer id to held button, so ACTION_MOVE and ACTION_UP find the button belonging to a
     * finger.
     */
    private final Map<Integer, Button> pointerButton = new HashMap<>();

    /**
     * Mouse-button controls press at the last absolute mouse position. SPRINT goes through setRun
     * so it combines with stick-edge sprint instead of sending shift on its own.
     */
    private void press(Button b, int p) {
        b.pointer = p;
        pointerButton.put(p, b);
        buzz();
        if (b.mouseButton != 0) mouseButton(b.mouseButton, true, lastMouseX, lastMouseY);
        else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) setRun(stickRun, true);
        else key(b.keycode, true);
    }

    /**
     * Mirror of press. Removing the map entry before clearing b.pointer matters, because the key
     * is b.pointer.
     */
    private void release(Button b) {
        pointerButton.remove(b.pointer);
        b.pointer = -1;
        if (b.mouseButton != 0) mouseButton(b.mouseButton, false, lastMouseX, lastMouseY);
        else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) setRun(stickRun, false);
        else key(b.keycode, false);
    }

    /**
     * Sends shift only when the combined wish changes. With stick sprint on and SPRINT held,
     * letting go of SPRINT keeps the wish true, so no key-up is sent.
     */
    private void setRun(boolean stick, boolean run) {
        stickRun = stick;
        runButtonHeld = run;
        boolean want = stickRun || runButtonHeld;
        if (want != shiftDown) {
            shiftDown = want;
            key(KeyEvent.KEYCODE_SHIFT_LEFT, shiftDown);
        }
    }

    /**
     * Clamps the knob to the ring and presses a direction once the offset passes 30% of the
     * radius. With stickR = 186 px the dead zone is 55.8 px: a finger 100 px right and 40 px up
     * presses only D. Both axes past the dead zone press two keys, giving diagonals.
     */
    private void updateStick(float tx, float ty) {
        float dx = tx - stickX, dy = ty - stickY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > stickR) {
            dx *= stickR / dist;
            dy *= stickR / dist;
        }
        knobX = stickX + dx;
        knobY = stickY + dy;
        float dead = stickR * 0.30f;
        // Screen y grows downward, so a negative dy means up (W).
        boolean[] on = {dy < -dead, dx < -dead, dy > dead, dx > dead};
        for (int i = 0; i < 4; i++) {
            if (on[i] != dirDown[i]) {
                dirDown[i] = on[i];
                key(DIR_KEYS[i], on[i]);
            }
        }
        // Uses the unclamped distance. Sprint starts past 95% of the radius and stops only below
        // 85%. The stickPointer check makes releaseStick's recentring call turn stick sprint off.
        boolean edge = stickEdgeRun && stickPointer >= 0 && dist > stickR * (stickRun ? 0.85f : 0.95f);
        if (edge != stickRun) setRun(edge, runButtonHeld); // hysteresis so it doesn't flicker at the ring
    }

    /**
     * The pointer is cleared before recentring so the edge test in updateStick fails and stick
     * sprint stops as well.
     */
    private void releaseStick() {
        stickPointer = -1;
        updateStick(stickX, stickY); // centre the knob so every direction key is released
        knobX = stickHomeX;
        knobY = stickHomeY;
        stickX = stickHomeX;
        stickY = stickHomeY;
    }

    /**
     * Called before a mode switch, opening the panel, entering the editor and on cancel, so no key
     * or mouse button stays held. setRun(false, false) clears both sprint sources.
     */
    private void releaseAll() {
        for (Button b : buttons)
            if (b.pointer >= 0) release(b);
        if (stickPointer >= 0) releaseStick();
        setRun(false, false);
        // Only menu mode pressed the left button for the look finger, so only menu mode needs the
        // release.
        if (lookPointer >= 0 && !gameMode) mouseButton(MOUSE_LEFT, false, lookX, lookY);
        lookPointer = -1;
    }

    /**
     * The GAME/MENU pill and the settings gear. Their pointer ids remember which finger went down
     * on them, and the action fires only when that finger lifts inside the rect.
     */
    private final RectF modeRect = new RectF();
    private final RectF gearRect = new RectF();
    private int modePointer = -1, gearPointer = -1;
    /**
     * In game mode the mouse is relative, the stick is shown and gameOnly buttons appear.
     */
    private boolean gameMode = false;

    // Sprites are cached by a key that encodes their look.
    private final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Bitmap filtering smooths sprites drawn at non-integer positions.
     */
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Renders the overlay into ui_shot.png whenever a ui_shot_now file appears.
    private final Runnable uiShotPoll = new Runnable() {
        // Runs once a second for as long as the view is attached. Deleting the trigger consumes
        // it, so each trigger file gives one shot. draw runs onDraw into the bitmap, and write
        // errors are dropped.
        @Override public void run() {
            File dir = getContext().getExternalFilesDir(null);
            File trigger = dir != null ? new File(dir, "ui_shot_now") : null;
            // delete returns false when the trigger is absent, and a view with no width yet is
            // skipped.
            if (trigger != null && trigger.delete() && getWidth() > 0) {
                Bitmap shot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream(new File(dir, "ui_shot.png"))) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException ignored) {
                }
                shot.recycle();
            }
            // Reposts itself; onDetachedFromWindow removes it.
            postDelayed(this, 1000);
        }
    };

    private static final int INK = 0xFF0B0B0B, RED = 0xFFE0261E, RED_DIM = 0xFF7A1410;

    /**
     * These paints, the path and the text paint are shared and changed by every draw routine, so
     * each one sets style, width and colour before use.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Builds a hexagon into the shared path with vertices starting at 30° and stepping by 60°.
     * Because screen y points down, there are vertices straight up and down. r is the distance
     * from the centre to a vertex.
     */
    private void hexagon(float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 6; i++) {
            double a = Math.PI / 3 * i + Math.PI / 6;
            float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    // Per-paint alpha, multiplied with the user's overall opacity setting.
    private int alpha(int color, float a) {
        // Red at a = 0.55 with opacity 0.8 gives round(255 * 0.55 * 0.8) = 112. Inside cached,
        // opacity is 1, so the same call gives 140.
        return Color.argb(Math.round(Color.alpha(color) * a * opacity),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Draws a control look centred at cx, cy, so cached can render it into a fresh bitmap.
     */
    private interface Painter {
        void paint(Canvas c, float cx, float cy);
    }

    // Button and stick looks are rendered once into a bitmap and then blitted.
    private Bitmap cached(String key, float r, Painter draw) {
        // The key must encode everything that changes the look, because the first bitmap stored
        // under a key is reused. The bitmap is ceil(2r) square, and callers pass a radius with
        // room for the glow, e.g. b.r + 12 dp.
        Bitmap b = cache.get(key);
        if (b == null) {
            int size = (int) Math.ceil(r * 2);
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            float saved = opacity;
            opacity = 1f; // alpha is applied at blit time, the cache has to be opacity-independent
            draw.paint(c, size / 2f, size / 2f);
            opacity = saved;
            cache.put(key, b);
        }
        return b;
    }

    /**
     * Applies the overall opacity once, at draw time; at 0.8 a cached sprite is drawn with alpha
     * 204.
     */
    private void blitCentered(Canvas c, Bitmap b, float cx, float cy) {
        blit.setAlpha(Math.round(255 * opacity));
        c.drawBitmap(b, cx - b.getWidth() / 2f, cy - b.getHeight() / 2f, blit);
    }

    /**
     * Re-lays out the controls for the new size and puts the absolute mouse position in the
     * centre.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        layoutButtons(w, h);
        lastMouseX = w / 2f;
        lastMouseY = h / 2f;
    }

    /**
     * One row of the settings panel: a label, a preference key, display names and the values at
     * the same positions.
     */
    private static final class Setting {
        final String label;
        final String key;
        final String[] names;
        final int[] values;
        // Engine settings are written to fennezo.ini and marked (*) in the panel;
        // fps_limit applies live via JNI instead.
        final boolean engine;
        /**
         * Current position in names and values. This index, not the value, is what preferences
         * store.
         */
        int index;

        Setting(String label, String key, String[] names, int[] values, boolean engine) {
            this.label = label;
            this.key = key;
            this.names = names;
            this.values = values;
            this.engine = engine;
        }

        int value() {
            return values[index];
        }
    }

    /**
     * Draws the panel and rebuilds every hit rect that panelTap tests. A tap is therefore matched
     * against the layout from the latest draw.
     */
    private void drawPanel(Canvas c) {
        c.drawColor(0x99000000);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF00B0B0B);
        c.drawRect(panel, fill);
        edge.setStrokeWidth(3 * density);
        edge.setColor(0x60E0261E);
        c.drawRect(panel, edge);
        edge.setStrokeWidth(2 * density);
        edge.setColor(RED);
        brackets(c, panel, 22 * density, edge);
        float pad = 22 * density;
        text.setTextSize(20 * density);
        text.setColor(RED);
        c.drawText("SETTINGS", panel.centerX(), panel.top + 36 * density, text);
        text.setTextSize(11 * density);
        text.setColor(0xFF9A8A88);
        text.setTextAlign(Paint.Align.LEFT);
        c.drawText(SetupActivity.CREDIT, panel.left + pad, panel.top + 34 * density, text);
        text.setTextAlign(Paint.Align.RIGHT);
        c.drawText(SetupActivity.CREDIT_URL, panel.right - pad, panel.top + 34 * density, text);
        text.setTextAlign(Paint.Align.CENTER);

        // 2-column grid: rows fill the left column top-down first, then wrap to the right.
        int rows = (settings.length + 1) / 2;
        // With 13 settings there are 7 rows: indexes 0 to 6 go in the left column and 7 to 12 in
        // the right. The row height shares what is left after 116 dp of title and footer space.
        float rh = (panel.height() - 116 * density) / rows;
        float colW = (panel.width() - 3 * pad) / 2;
        float y0 = panel.top + 54 * density;
        leftArrows.clear();
        rightArrows.clear();
        text.setTextSize(Math.min(15 * density, rh * 0.42f));
        for (int i = 0; i < settings.length; i++) {
            Setting s = settings[i];
            // Integer division picks the column, e.g. i = 7 with rows = 7 gives column 1.
            float colX = panel.left + pad + i / rows * (colW + pad);
            float y = y0 + (i % rows) * rh;
            float cy = y + rh / 2f;
            text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xFFE8D6D4);
            // Engine settings get an asterisk, except fps_limit, which applies without a restart.
            c.drawText(s.label + (s.engine && !s.key.equals("fps_limit") ? " *" : ""), colX, cy + 5 * density, text);

            // The value is centred 62 dp inside the column's right edge. Each arrow's hit area
            // spans 32 to 64 dp on either side and the full row height.
            float cx = colX + colW - 62 * density;
            RectF left = new RectF(cx - 64 * density, cy - rh / 2f, cx - 32 * density, cy + rh / 2f);
            RectF right = new RectF(cx + 32 * density, cy - rh / 2f, cx + 64 * density, cy + rh / 2f);
            leftArrows.add(left);
            rightArrows.add(right);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(RED);
            c.drawText("\u2039", left.centerX(), cy + 6 * density, text);
            c.drawText("\u203a", right.centerX(), cy + 6 * density, text);
            text.setColor(Color.WHITE);
            c.drawText(s.names[s.index], cx, cy + 5 * density, text);
            edge.setStrokeWidth(0.6f * density);
            edge.setColor(0x40E0261E);
            c.drawLine(colX, cy + rh / 2f, colX + colW, cy + rh / 2f, edge);
        }
        text.setTextAlign(Paint.Align.CENTER);
        // Footer row: LAYOUT on the left, RESTART in the middle and CLOSE on the right, each 150
        // dp wide with 12 dp gaps. restartRect is set even while hidden, so panelTap also checks
        // restartNeeded.
        float by = panel.bottom - 36 * density;
        float bw = 150 * density, bg = 12 * density;
        float midX = panel.centerX();
        layoutRect.set(midX - bw * 1.5f - bg, by - 18 * density, midX - bw * 0.5f - bg, by + 18 * density);
        drawPill(c, layoutRect, "LAYOUT", false);
        closeRect.set(midX + bw * 0.5f + bg, by - 18 * density, midX + bw * 1.5f + bg, by + 18 * density);
        drawPill(c, closeRect, "CLOSE", false);
        restartRect.set(midX - bw * 0.5f, by - 18 * density, midX + bw * 0.5f, by + 18 * density);
        if (restartNeeded) {
            drawPill(c, restartRect, "RESTART", true);
            return;
        }
        text.setTextSize(11 * density);
        text.setColor(0xFF9A8A88);
        c.drawText("* applies after restart", restartRect.centerX(), by + 4 * density, text);
    }

    /**
     * Draws only corner marks, with two arms of length len at each corner, instead of a full
     * outline.
     */
    private static void brackets(Canvas c, RectF r, float len, Paint p) {
        c.drawLine(r.left, r.top, r.left + len, r.top, p);
        c.drawLine(r.left, r.top, r.left, r.top + len, p);
        c.drawLine(r.right, r.top, r.right - len, r.top, p);
        c.drawLine(r.right, r.top, r.right, r.top + len, p);
        c.drawLine(r.left, r.bottom, r.left + len, r.bottom, p);
        c.drawLine(r.left, r.bottom, r.left, r.bottom - len, p);
        c.drawLine(r.right, r.bottom, r.right - len, r.bottom, p);
        c.drawLine(r.right, r.bottom, r.right, r.bottom - len, p);
    }

    /**
     * A held camera-drag button shows a line from its centre to the finger. The cache key joins
     * label, pressed state and radius, e.g. "ATTACK:1:138.0", so a resize creates a new sprite.
     */
    private void drawButton(Canvas c, Button b) {
        boolean down = b.pointer >= 0;
        if (down && b.dragsCamera) {
            edge.setStrokeWidth(3 * density);
            edge.setColor(0xCCFFFFFF);
            c.drawLine(b.cx, b.cy, b.fx, b.fy, edge);
            c.drawCircle(b.fx, b.fy, 10 * density, edge);
        }
        Bitmap sprite = cached(b.label + (down ? ":1:" : ":0:") + b.r, b.r + 12 * density,
                (cc, cx, cy) -> paintButton(cc, b, cx, cy, down));
        blitCentered(c, sprite, b.cx, b.cy);
    }

    /**
     * Draws a filled hexagon, a blurred red glow, a sharp edge and an inner hexagon at 78%. Text
     * is at most 14 dp or 0.42 r, and is lowered by 0.36 of its size so it sits near the vertical
     * centre.
     */
    private void paintButton(Canvas c, Button b, float cx, float cy, boolean down) {
        hexagon(cx, cy, b.r);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(down ? 0xD0B0180F : 0xA00B0B0B, 1f));
        c.drawPath(path, fill);
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(RED, down ? 1f : 0.55f));
        c.drawPath(path, glow);
        edge.setStrokeWidth(1.8f * density);
        edge.setColor(alpha(down ? 0xFFFFD0C8 : RED, 1f));
        c.drawPath(path, edge);
        hexagon(cx, cy, b.r * 0.78f);
        edge.setStrokeWidth(0.8f * density);
        edge.setColor(alpha(RED_DIM, 0.9f));
        c.drawPath(path, edge);
        text.setTextSize(Math.min(14 * density, b.r * 0.42f));
        text.setColor(alpha(down ? Color.WHITE : 0xFFFFD6D0, 1f));
        c.drawText(b.label, cx, cy + text.getTextSize() * 0.36f, text);
    }

    /**
     * Pills are not cached, so alpha applies the overall opacity directly here.
     */
    private void drawPill(Canvas c, RectF r, String label, boolean active) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(active ? 0xC08A120C : 0xA00B0B0B, 1f));
        c.drawRect(r, fill);
        edge.setStrokeWidth(1.5f * density);
        edge.setColor(alpha(RED, 1f));
        brackets(c, r, 9 * density, edge);
        text.setTextSize(14 * density);
        text.setColor(alpha(0xFFFFE0DC, 1f));
        c.drawText(label, r.centerX(), r.centerY() + 5 * density, text);
    }

    /**
     * The base is drawn at the stick's current centre and the knob at its clamped position. The
     * knob key joins the active flag and the radius, e.g. "knob:true186.0". The knob bitmap's
     * radius of 0.5 stickR + 4 dp holds its 0.42 stickR hexagon.
     */
    private void drawStick(Canvas c) {
        Bitmap base = cached("stick:" + stickR, stickR + 12 * density,
                (cc, cx, cy) -> paintStickBase(cc, cx, cy));
        blitCentered(c, base, stickX, stickY);
        Bitmap knob = cached("knob:" + (stickPointer >= 0) + stickR,
                stickR * 0.5f + 4 * density, (cc, cx, cy) -> paintKnob(cc, cx, cy, stickPointer >= 0));
        blitCentered(c, knob, knobX, knobY);
    }

    private void paintKnob(Canvas c, float cx, float cy, boolean active) {
        hexagon(cx, cy, stickR * 0.42f);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(active ? 0xE0C01A10 : 0xA0300806, 1f));
        c.drawPath(path, fill);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(0xFFFF6A5E, 1f));
        c.drawPath(path, edge);
    }

    /**
     * Twelve ticks, one every 30°. Every third tick starts at 80% of the radius instead of 88%, so
     * it is longer.
     */
    private void paintStickBase(Canvas c, float cx, float cy) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(0x700B0B0B, 1f));
        c.drawCircle(cx, cy, stickR, fill);
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(RED, 0.5f));
        c.drawCircle(cx, cy, stickR, glow);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(RED, 0.9f));
        c.drawCircle(cx, cy, stickR, edge);
        for (int i = 0; i < 12; i++) {
            double a = Math.PI / 6 * i;
            float r1 = stickR * (i % 3 == 0 ? 0.80f : 0.88f);
            c.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * stickR, cy + (float) Math.sin(a) * stickR, edge);
        }
    }

    /**
     * The ring radius is 32% of the gear rect's width. Eight teeth run outward from r to 1.35 r,
     * with a hub at 40%.
     */
    private void drawGear(Canvas c) {
        float cx = gearRect.centerX(), cy = gearRect.centerY();
        float r = gearRect.width() * 0.32f;
        edge.setStrokeWidth(2.2f * density);
        edge.setColor(alpha(RED, 1f));
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 4 * i;
            c.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                    cx + (float) Math.cos(a) * r * 1.35f, cy + (float) Math.sin(a) * r * 1.35f, edge);
        }
        c.drawCircle(cx, cy, r, edge);
        c.drawCircle(cx, cy, r * 0.4f, edge);
    }

    /**
     * Native methods that are not bound throw UnsatisfiedLinkError, which skips the readout. The
     * colour is green at 50 fps or more, yellow from 28, red below; 45 fps is yellow.
     */
    private void drawPerf(Canvas c) {
        float fps;
        float ms;
        int mb;
        try {
            fps = nativeFps();
            ms = nativeFrameMs();
            mb = nativeMemoryMiB();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        String s = String.format("%.0f FPS  %.1f MS  %d MB", fps, ms, mb);
        text.setTextSize(13 * density);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(fps >= 50 ? 0xFF7DFF7A : fps >= 28 ? 0xFFFFD060 : 0xFFFF5A4A);
        c.drawText(s, 16 * density, 74 * density, text);
        // Restores centre alignment, which the other text drawing relies on.
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws controls as visible allows them while editing, including gameOnly ones. The size pills
     * get empty rects when nothing is selected, so they cannot be hit.
     */
    private void drawEditor(Canvas c) {
        c.drawColor(0x66000000);
        drawStick(c);
        for (Button b : buttons)
            if (visible(b)) drawButton(c, b);
        float cx = getWidth() * 0.38f;
        float top = 16 * density;
        text.setTextSize(15 * density);
        text.setColor(0xFFFFE0DC);
        c.drawText("Drag the buttons and the stick, tap one to resize it", cx, top + 70 * density, text);
        resetRect.set(cx - 162 * density, top, cx - 12 * density, top + 38 * density);
        doneRect.set(cx + 12 * density, top, cx + 162 * density, top + 38 * density);
        drawPill(c, resetRect, "RESET", false);
        drawPill(c, doneRect, "DONE", true);
        if (selected == null && !selectedStick) {
            smallerRect.setEmpty();
            biggerRect.setEmpty();
            return;
        }
        // A selected button wins over the stick; otherwise the stick's home position and radius
        // are highlighted.
        float sx = selected != null ? selected.cx : stickHomeX;
        float sy = selected != null ? selected.cy : stickHomeY;
        float sr = selected != null ? selected.r : stickR;
        edge.setStrokeWidth(2.5f * density);
        edge.setColor(Color.WHITE);
        c.drawCircle(sx, sy, sr + 6 * density, edge);
        float ry = top + 96 * density;
        float size = selected != null ? selected.size : stickSize;
        smallerRect.set(cx - 150 * density, ry, cx - 60 * density, ry + 38 * density);
        biggerRect.set(cx + 60 * density, ry, cx + 150 * density, ry + 38 * density);
        drawPill(c, smallerRect, "\u2212", false);
        drawPill(c, biggerRect, "+", false);
        text.setTextSize(15 * density);
        text.setColor(0xFFFFE0DC);
        c.drawText((selected != null ? selected.label : "STICK") + "  " + Math.round(size * 100) + "%",
                cx, ry + 25 * density, text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the screenshot-trigger poll, which runs only while the view is attached.
        postDelayed(uiShotPoll, 1000);
        // Listen for pads again after a detach and catch up on changes missed meanwhile;
        // registering a listener twice keeps one entry.
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.registerInputDeviceListener(this, null);
        updatePads();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the poll and pad callbacks so they do not keep running after the view leaves the
        // window.
        removeCallbacks(uiShotPoll);
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        // The editor replaces the whole overlay, so the gear, mode pill and FPS readout disappear
        // while editing.
        if (editing) {
            drawEditor(c);
            return;
        }
        // Draws from back to front: mode pill, gear, FPS readout, stick, buttons, then the panel,
        // which dims everything beneath it.
        if (!controlsHidden()) drawPill(c, modeRect, gameMode ? "GAME" : "MENU", gameMode);
        drawGear(c);
        if (showFps) drawPerf(c);
        if (gameMode && !controlsHidden()) drawStick(c);
        for (Button b : buttons)
            if (visible(b)) drawButton(c, b);
        if (panelOpen) drawPanel(c);
    }

    /**
     * Provided by the native library; drawPerf treats a missing binding as no readout.
     */
    static native float nativeFps();
    static native float nativeFrameMs();
    static native int nativeMemoryMiB();
    static native void nativeSetFpsLimit(int fps);

    /**
     * Releases all held input first, so no key or button stays down while touches go to the
     * editor.
     */
    private void startEditing() {
        releaseAll();
        panelOpen = false;
        editing = true;
    }

    /**
     * Only one control is dragged at a time. A new finger is ignored while dragPointer is set.
     * Taps are checked in this order: DONE, RESET, the size pills, buttons, then the stick.
     */
    private void editTouch(MotionEvent e, int action, int pointerId, float tx, float ty) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (dragPointer >= 0) return;
                if (doneRect.contains(tx, ty)) {
                    saveLayout();
                    editing = false;
                    buzz();
                    return;
                }
                if (resetRect.contains(tx, ty)) {
                    resetLayout();
                    buzz();
                    return;
                }
                if ((selected != null || selectedStick) &&
                        (smallerRect.contains(tx, ty) || biggerRect.contains(tx, ty))) {
                    // Steps of 0.1 are clamped to 0.6 to 2; 0.6 minus 0.1 gives 0.5, which is
                    // clamped back to 0.6.
                    float dir = biggerRect.contains(tx, ty) ? 0.1f : -0.1f;
                    if (selected != null)
                        selected.size = Math.max(0.6f, Math.min(2f, selected.size + dir));
                    else
                        stickSize = Math.max(0.6f, Math.min(2f, stickSize + dir));
                    float hx = stickHomeX, hy = stickHomeY;
                    layoutButtons(getWidth(), getHeight());
                    if (stickCustomX < 0) { // keep the default-placed stick where it was
                        knobX = hx; stickX = hx; stickHomeX = hx;
                        knobY = hy; stickY = hy; stickHomeY = hy;
                    }
                    buzz();
                    return;
                }
                // The first visible button in array order that is hit wins, even when buttons
                // overlap.
                for (Button b : buttons) {
                    if (!visible(b) || !b.hit(tx, ty)) continue;
                    dragButton = b;
                    dragDx = b.cx - tx;
                    dragDy = b.cy - ty;
                    break;
                }
                if (dragButton == null) {
                    // The stick's grab area is its ring radius, without the 1.25 widening used for
                    // buttons.
                    float dx = tx - stickHomeX, dy = ty - stickHomeY;
                    if (dx * dx + dy * dy <= stickR * stickR) {
                        dragStick = true;
                        dragDx = stickHomeX - tx;
                        dragDy = stickHomeY - ty;
                    }
                }
                // A tap on empty space leaves the previous selection and its size pills in place.
                if (dragButton == null && !dragStick) return;
                dragPointer = pointerId;
                selected = dragButton;
                selectedStick = dragStick;
                buzz();
                return;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only the dragging finger is followed; other fingers' movement is ignored.
                int idx = e.findPointerIndex(dragPointer);
                if (idx < 0) return;
                float w = getWidth(), h = getHeight();
                // Clamp so a control can't be dragged off screen.
                float nx = Math.max(0, Math.min(w, e.getX(idx) + dragDx));
                float ny = Math.max(0, Math.min(h, e.getY(idx) + dragDy));
                if (dragButton != null) {
                    dragButton.cx = nx;
                    dragButton.cy = ny;
                    // Saving the position as a fraction keeps it in place after layoutButtons or a
                    // size change.
                    dragButton.customX = nx / w;
                    dragButton.customY = ny / h;
                } else if (dragStick) {
                    knobX = nx;
                    knobY = ny;
                    stickHomeX = knobX;
                    stickX = knobX;
                    stickHomeY = knobY;
                    stickY = knobY;
                    stickCustomX = nx / w;
                    stickCustomY = ny / h;
                }
                return;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel always ends the drag, while lifting some other finger does not.
                if (action == MotionEvent.ACTION_CANCEL || pointerId == dragPointer) {
                    dragPointer = -1;
                    dragStick = false;
                    dragButton = null;
                }
        }
    }

    /**
     * x and y belong to the pointer that caused this action. While the panel is open, every event
     * is swallowed and only ACTION_UP, the last finger lifting, counts as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int p = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);
        if (panelOpen) {
            if (action == MotionEvent.ACTION_UP) panelTap(x, y);
            invalidate();
            return true;
        }
        if (editing) {
            editTouch(e, action, p, x, y);
            invalidate();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gear is tested first and works even when a pad hides the controls; the mode
                // pill hides with them.
                if (gearRect.contains(x, y)) {
                    gearPointer = p;
                    break;
                }
                if (!controlsHidden() && modeRect.contains(x, y)) {
                    modePointer = p;
                    break;
                }
                Button hit = null;
                // A button already held by another finger cannot be pressed again until it is
                // released.
                for (Button b : buttons)
                    if (visible(b) && b.pointer < 0 && b.hit(x, y)) {
                        hit = b;
                        break;
                    }
                if (hit != null) {
                    hit.fx = x;
                    hit.fy = y;
                    press(hit, p);
                } else if (gameMode && !controlsHidden() && stickPointer < 0 && x < getWidth() * 0.40f && y > getHeight() * 0.35f) {
                    stickPointer = p;
                    stickX = x;
                    stickY = y;
                    updateStick(x, y);
                } else if (lookPointer < 0) { // camera look in game mode, mouse drag otherwise
                    lookPointer = p;
                    lookX = x;
                    lookY = y;
                    if (!gameMode) {
                        mouseMoveTo(lookX, lookY); mouseButton(MOUSE_LEFT, true, lookX, lookY);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // ACTION_MOVE reports every pointer, so each finger is routed by its id.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    float px = e.getX(i), py = e.getY(i);
                    Button drag = pointerButton.get(pid);
                    if (drag != null && drag.dragsCamera) {
                        // The gain is 2.5 times the camera speed. At 100%, a 10 px finger move
                        // becomes 25 relative units; a look finger gets 1.5 times, so 15 units.
                        float gain = camGain * 2.5f;
                        mouseMoveBy((px - drag.fx) * gain, (py - drag.fy) * gain);
                        drag.fx = px;
                        drag.fy = py;
                    } else if (pid == stickPointer) updateStick(px, py);
                    else if (pid == lookPointer) {
                        float look = camGain * 1.5f;
                        if (gameMode) {
                            // Invert Y applies only to the look finger, not to camera drags from a
                            // held button.
                            mouseMoveBy((px - lookX) * look, (py - lookY) * look * (invertY ? -1 : 1));
                        } else { mouseMoveTo(px, py); }
                        lookX = px;
                        lookY = py;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Gear and mode act only when the finger lifts inside their rect, and both release
                // all input before changing state.
                if (p == gearPointer){ gearPointer = -1; if (gearRect.contains(x, y)) { releaseAll(); panelOpen = true; buzz(); } }
                else if (p == modePointer) { modePointer = -1; if (modeRect.contains(x, y)) { releaseAll(); gameMode = !gameMode; buzz(); } }
                else if (pointerButton.containsKey(p)) release(pointerButton.get(p));
                else if (p == stickPointer) releaseStick();
                else if (p == lookPointer) { lookPointer = -1;
                    if (!gameMode) { mouseButton(MOUSE_LEFT, false, x, y); } }
                break;
            // After a cancel no finger is still down, so all input and pending pill taps are
            // dropped.
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                gearPointer = modePointer = -1;
                break;
        }
        // Every event redraws, because pressed states, the knob and drag lines change.
        invalidate();
        return true;
    }

    /**
     * Haptic feedback only when the Vibration setting is on.
     */
    private void buzz() {
        if (vibrate)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Quick-power buttons are hidden even in the editor while "Power buttons" is off. Everything
     * else shows in the editor, even with a pad connected.
     */
    private boolean visible(Button b) {
        if (b.quickPower && !powerButtons) return false;
        if (editing) return true;
        return !controlsHidden() && (gameMode || !b.gameOnly);
    }
    /**
     * A tap on CLOSE or outside the panel closes it. Arrow taps wrap: Resolution at index 0 with
     * the left arrow gives (0 - 1 + 4) % 4 = 3, which is 1080p.
     */
    private void panelTap(float x, float y) {
        if (closeRect.contains(x, y) || !panel.contains(x, y)) {
            panelOpen = false;
            return;
        }
        if (restartNeeded && restartRect.contains(x, y)) {
            restartApp();
            return;
        }
        if (layoutRect.contains(x, y)) {
            startEditing();
            return;
        }
        for (int i = 0; i < settings.length; i++) {
            int dir;
            if (leftArrows.get(i).contains(x, y)) dir = -1;
            else if (rightArrows.get(i).contains(x, y)) dir = 1;
            else continue;
            Setting s = settings[i];
            s.index = (s.index + dir + s.values.length) % s.values.length;
            prefs.edit().putInt(s.key, s.index).apply();
            buzz();
            // The FPS limit takes effect at once through the native call; other engine settings
            // flag a restart.
            if (s.key.equals("fps_limit")) nativeSetFpsLimit(s.value());
            else if (s.engine) restartNeeded = true;
            // All engine settings, fps_limit included, are written to the ini file after any of
            // them changes.
            if (s.engine) writeEngineSettings();
            // Re-applies every UI value and re-lays out the controls, also after engine-setting
            // changes.
            applyUiSettings();
            return;
        }
    }

    /**
     * Keeps every non-blank line whose key is not an engine setting, then appends all engine
     * settings. A file with "foo = 1" and "render_height = 540" keeps "foo = 1" and gets a fresh
     * render_height line plus the other three engine keys. Exceptions are swallowed without any
     * message.
     */
    private void writeEngineSettings() {
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null) return;
        // Keep the lines the panel doesn't own, then append the current engine settings.
        File f = new File(dir, "fennezo.ini");
        StringBuilder out = new StringBuilder();
        try {
            if (f.exists()) {
                for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    // The key is the text before the first '=', trimmed, so "render_height=540"
                    // and "render_height = 540" both match.
                    String k = line.split("=", 2)[0].trim();
                    boolean owned = false;
                    for (Setting s : settings) owned |= s.engine && s.key.equals(k);
                    if (!owned && !line.trim().isEmpty()) out.append(line).append('\n');
                }
            }
            for (Setting s : settings)
                if (s.engine) out.append(s.key).append(" = ").append(s.value()).append('\n');
            try (FileWriter w = new FileWriter(f)) {
                w.write(out.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules ProtoActivity 400 ms ahead through AlarmManager, finishes the task's activities
     * and ends the process so the new settings are read on launch.
     */
    private void restartApp() {
        Context ctx = getContext();
        // Schedule a relaunch shortly after the process exits.
        Intent i = new Intent(ctx, ProtoActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pi);
        if (ctx instanceof Activity) ((Activity) ctx).finishAffinity();
        System.exit(0);
    }
}
