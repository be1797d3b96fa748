package com.fennezo.game;

import android.content.Context;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.ViewGroup;

import com.android.support.Main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.lorvolin.port135176.Entry;

public class ProtoActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // main needs the atomics and lrcpc CPU features; main_v80 is the fallback build.
        return new String[] { "SDL2", "FAudio", "dxvk_d3d9",
                modernCpu() ? "main" : "main_v80" };
    }

    /** True only when /proc/cpuinfo has at least one Features line and every Features
     *  line lists both "atomics" and "lrcpc". */
    private static boolean modernCpu() {
        // Any failure to read /proc/cpuinfo counts as an older CPU and selects main_v80.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            int count = 0;
            String l; while ((l = r.readLine()) != null) {
                if (!l.startsWith("Features")) continue;
                // Splits the text after the first colon on whitespace. For example, "Features : fp
                // asimd atomics lrcpc" gives [fp, asimd, atomics, lrcpc].
                List<String> f = Arrays.asList(l.substring(l.indexOf(':') + 1).trim().split("\\s+"));
                // A single Features line without either flag is enough to select the fallback.
                if (!f.contains("atomics") || !f.contains("lrcpc")) return false;
                count++;
            }
            // A file with no Features line at all also selects main_v80.
            return count > 0;
        } catch (IOException e) { return false; }
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new ProtoSurface(context);
    }

    @Override
    protected void onDestroy() {
        // Kill the whole process once the activity is finishing.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this);
        Entry.show(this);
        // Tell the native side where the APK's native libraries were unpacked.
        try { Os.setenv("FENNEZO_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true); }
        catch (ErrnoException e) {}
        // The variable is set before super.onCreate, so it is already present when SDLActivity
        // loads and starts the native libraries.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touch controls overlaid on the whole game view.
        addContentView(new TouchControls(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
