// Stand-in for SDL2's Java SDLActivity, which is not part of this project: it loads the game
// library and shows the game surface; the input calls keep their events for tests to read
// (the real ones hand them to the engine).
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {

    /** Each input event in the order given: "down K", "up K", "mouse B A X Y RELATIVE". */
    public static final List<String> events = new ArrayList<>();

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stand-in replaces SDL2 itself; the other libraries serve only the real engine.
        String[] libraries = getLibraries();
        System.loadLibrary(libraries[libraries.length - 1]);
        setContentView(createSDLSurface(this));
    }

    public static void onNativeKeyDown(int keycode) {
        events.add("down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        events.add("up " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        events.add("mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
}
