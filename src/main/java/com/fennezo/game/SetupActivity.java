/*
 * Picks where the game files live, passes that choice and an optional custom Vulkan driver to the
 * native side through environment variables, and then hands over to ProtoActivity. Every resume
 * and every permission result runs check(), which looks for the game DLL first in the app-private
 * folder and then in the shared folder. Only a readable DLL leads to launch(); otherwise check()
 * rebuilds a help screen whose buttons call check() again, request shared access or exit.
 */
package com.fennezo.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetupActivity extends Activity {

    static final String CREDIT = "Android port by Jane Doe";
    static final String CREDIT_URL = "git.example/janedoe/proto-re";

    private static final int REQUEST_STORAGE = 1;
    private static final String DLL = "prototypeenginef.dll";

    /** Private folder in the app. Copy here via USB/cable, no permissions needed. */
    private File appGame() {
        File ext = getExternalFilesDir(null);
        return ext == null ? null : new File(ext, "game");
    }

    /** Shared folder. Any file manager can fill it; access requires
     * "All files access" (Android 11+) / the storage permission. */
    private static File sharedGame() {
        return new File(Environment.getExternalStorageDirectory(), "Prototype");
    }

    /**
     * Android 11 and later need all-files access; older versions need only the
     * READ_EXTERNAL_STORAGE runtime permission.
     */
    private boolean hasSharedAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume(); // re-check if the user returns from the access settings screen
        check();
    }

    /**
     * Each call ends either in launch() or in a fresh help screen, because showHelp replaces the
     * whole content view.
     */
    private void check() {
        File appGame = appGame();
        if (appGame != null) appGame.mkdirs(); // leave the folder ready for the USB copy
        File shared = sharedGame();
        if (hasSharedAccess()) shared.mkdirs();

        // A readable DLL in the app-private folder wins over the shared one. launch(null) leaves
        // FENNEZO_GAME unset, so the default location applies.
        if (appGame != null && new File(appGame, DLL).canRead()) { launch(null); return; }
        if (hasSharedAccess() && new File(shared, DLL).canRead()) { launch(shared); return; }
        showHelp(appGame, shared);
    }

    /**
     * Both variables are set or cleared on every launch, so a value left from an earlier launch in
     * the same process never lingers; setenv and unsetenv failures are ignored.
     */
    private void launch(File game) {
        try {
            if (game == null) Os.unsetenv("FENNEZO_GAME");
            else Os.setenv("FENNEZO_GAME", game.getAbsolutePath(), true);
        } catch (ErrnoException e) {}
        File custom = installCustomDriver();
        try {
            if (custom == null) Os.unsetenv("FENNEZO_CUSTOM_DRIVER");
            else Os.setenv("FENNEZO_CUSTOM_DRIVER", custom.getAbsolutePath(), true);
        } catch (ErrnoException e) {}
        startActivity(new Intent(this, ProtoActivity.class));
        // Finishing removes this screen, so Back from the game does not return to it.
        finish();
    }

    /** Optional custom Vulkan driver: the first .so found in the app's external
     * files/driver folder is copied to the app-private files/driver/libvulkan_custom.so,
     * unless that copy is already up to date. Returns the copy, or null (after removing
     * any stale copy) when there is no driver or copying fails. */
    private File installCustomDriver() {
        File ext = getExternalFilesDir(null);
        // Only names ending in .so count, and files[0] is whichever match listFiles returns first,
        // since its order is not specified.
        File[] files = ext == null ? null
                : new File(ext, "driver").listFiles((d, n) -> n.endsWith(".so"));
        File copy = new File(new File(getFilesDir(), "driver"), "libvulkan_custom.so");
        if (files == null || files.length == 0) { copy.delete(); return null; }
        File src = files[0];
        // Skips copying when the copy has the same size and is not older than the source; for
        // example, a source of 1,000 bytes copied after its last change matches on the next launch
        // and is reused.
        if (copy.exists() && copy.length() == src.length()
                && copy.lastModified() >= src.lastModified()) return copy;
        copy.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[65536];
            // Stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        } catch (IOException e) {
            // A partial copy would be mtime-newer on the next launch: purge it.
            copy.delete();
            return null;
        }
        return copy;
    }

    private void requestAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens the settings page for this package first and falls back to the general
            // all-files page if that intent throws.
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) { check(); }

    /**
     * Converts density-independent pixels to pixels and truncates; at a density of 2.75, dp(12)
     * gives 33.0 and so 33.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private TextView text(String s, float sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.rgb(230, 230, 230));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Bottom padding of 12dp spaces out the stacked lines of text.
        t.setPadding(0, 0, 0, dp(12));
        return t;
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        // Keeps labels in their given case instead of the platform's default capitals.
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The right margin spaces the buttons in the horizontal row.
        lp.setMargins(0, 0, dp(12), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private void showHelp(File appGame, File shared) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(32), dp(24), dp(32), dp(24));

        col.addView(text("Game files not found", 22, true));
        col.addView(text("Copy the contents of your Prototype folder (PC version, Steam): "
                + DLL + ", all .rcf and .p3d files and the art, audio and scripts folders, to one of "
                + "these places:", 15, false));

        // When the private folder cannot be resolved, the expected relative path is shown instead.
        col.addView(text("1. " + (appGame != null ? appGame.getAbsolutePath()
                        : "Android/data/" + getPackageName() + "/files/game")
                + "\n   The folder exists now. On Android 11+ most file managers cannot open "
                + "Android/data; copy from a PC over USB, or use option 2.", 14, false));

        String access = hasSharedAccess() ? "access granted"
                : "needs file access: tap the button below";
        col.addView(text("2. " + shared.getAbsolutePath()
                + "\n   Any file manager can open it (" + access + ").", 14, false));

        col.addView(text("Then tap Check again.", 15, false));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.START);
        buttons.addView(button("Check again", this::check));
        // The access button appears only while shared access is missing, so it disappears once
        // check() runs after access is granted.
        if (!hasSharedAccess()) buttons.addView(button("Allow file access", this::requestAccess));
        buttons.addView(button("Exit", this::finish));
        col.addView(buttons);

        TextView credit = text(CREDIT + " \u00b7 " + CREDIT_URL, 12, false);
        credit.setTextColor(Color.rgb(150, 150, 150));
        credit.setPadding(0, dp(24), 0, 0);
        col.addView(credit);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(18, 18, 18));
        scroll.addView(col);
        setContentView(scroll);
    }
}
