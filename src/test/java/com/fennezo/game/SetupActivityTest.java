/*
 * Robolectric tests for the start-up check. It looks for the game's DLL first in the app's own
 * external folder and then in a shared Prototype folder on external storage. When the DLL is
 * found, the activity starts ProtoActivity, sets or clears FENNEZO_GAME, and finishes; otherwise
 * it shows a help screen whose buttons check again, exit, or ask for file access by the route that
 * suits the API level. A driver placed under the app folder is copied into private storage and
 * exported through FENNEZO_CUSTOM_DRIVER, and environment writes are read back from ShadowEnv's
 * map.
 */
package com.fennezo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The file whose presence in either folder counts as an installed game.
     */
    private static final String DLL = "prototypeenginef.dll";
    private Application app;
    /**
     * ext is the app's external files folder; appGame and shared are the two folders searched;
     * driverCopy is the private place a custom driver is copied to.
     */
    private File ext, appGame, shared, driverCopy;

    @Before
    public void setUp() {
        // Registers an external storage folder so that getExternalFilesDir(null) has a folder to
        // return.
        ShadowEnvironment.addExternalDir("storage");
        // The map is static and outlives each test, so variables left by an earlier test are
        // dropped here.
        ShadowEnv.env.clear();
        app = RuntimeEnvironment.getApplication();
        ext = app.getExternalFilesDir(null);
        appGame = new File(ext, "game");
        shared = new File(Environment.getExternalStorageDirectory(), "Prototype");
        driverCopy = new File(app.getFilesDir(), "driver/libvulkan_custom.so");
    }

    static void write(File f, String text) throws IOException {
        // Creates missing parent folders first, so a file can be placed anywhere in a fresh tree.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    private ActivityController<SetupActivity> start() {
        return Robolectric.buildActivity(SetupActivity.class).setup();
    }

    private void setAccess(boolean held) {
        // Sets this app's all-files-access app op to allowed or ignored, which grants or withholds
        // access to the shared folder.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                held ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private void assertStartedGame() {
        // getNextStartedActivity removes the intent it returns, so each call checks one start, and
        // a later assertNull sees that none is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProtoActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Collects every TextView under v depth-first, in child order; buttons are TextViews, so their
     * labels are included.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String screen(SetupActivity a) {
        StringBuilder s = new StringBuilder();
        // Each text ends in a newline, so a check such as "Check again\n" matches a whole label
        // and not part of a longer text.
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) s.append(t.getText()).append('\n');
        return s.toString();
    }

    private static void click(SetupActivity a, String label) {
        // Clicks the first TextView whose text equals label exactly, and fails the test when there
        // is none on screen.
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().equals(label)) { t.performClick(); return; }
        throw new AssertionError("no " + label);
    }

    @Test
    public void gameInAppFolderStartsGameWithoutGameVariable() throws IOException {
        // A variable left over from an earlier run must be removed when the game is found in the
        // app's own folder.
        ShadowEnv.env.put("FENNEZO_GAME", "/left/over");
        write(new File(appGame, DLL), "dll");
        SetupActivity a = start().get();
        assertStartedGame();
        assertFalse(ShadowEnv.env.containsKey("FENNEZO_GAME"));
        // The setup screen finishes once it has started the game.
        assertTrue(a.isFinishing());
    }

    @Test
    public void gameInSharedFolderStartsGameWithGameVariable() throws IOException {
        write(new File(shared, DLL), "dll");
        start();
        assertStartedGame();
        // With the game only in the shared folder, the engine is told where it is through
        // FENNEZO_GAME.
        assertEquals(shared.getAbsolutePath(), ShadowEnv.env.get("FENNEZO_GAME"));
    }

    @Test
    public void appFolderWinsAndSharedFolderNeedsAccess() throws IOException {
        write(new File(shared, DLL), "dll");
        // Without access, the shared copy is ignored and nothing starts.
        setAccess(false);
        start();
        assertNull(shadowOf(app).getNextStartedActivity());
        write(new File(appGame, DLL), "dll");
        setAccess(true);
        start();
        // Once both copies exist and access is held, the app folder is chosen, as the missing
        // FENNEZO_GAME shows.
        assertStartedGame();
        assertFalse(ShadowEnv.env.containsKey("FENNEZO_GAME"));
    }

    @Test
    public void noGameShowsHelpWithBothPathsAndButtons() throws IOException {
        SetupActivity a = start().get();
        String s = screen(a);
        assertTrue(s.contains(appGame.getAbsolutePath()));
        assertTrue(s.contains(shared.getAbsolutePath()));
        assertTrue(s.contains("Check again\n"));
        // No access was withheld in this test, so the access button is absent.
        assertFalse(s.contains("Allow file access\n"));
        assertTrue(s.contains("Exit\n"));
        // The credit line joins CREDIT and CREDIT_URL with a middle dot.
        assertTrue(s.contains(SetupActivity.CREDIT + " \u00b7 " + SetupActivity.CREDIT_URL));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Exit only finishes the activity; the help screen still works for the check that follows.
        click(a, "Exit");
        assertTrue(a.isFinishing());

        write(new File(appGame, DLL), "dll");
        // Check again reruns the search, which now finds the DLL.
        click(a, "Check again");
        assertStartedGame();
    }

    @Test
    public void allowFileAccessOpensAppSettingsAndReturnChecksAgain() throws IOException {
        setAccess(false);
        ActivityController<SetupActivity> c = start();
        // At the default test API level the button opens the per-app all-files settings page,
        // addressed by a package: URI.
        click(c.get(), "Allow file access");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        setAccess(true);
        write(new File(shared, DLL), "dll");
        // Pausing and resuming simulates coming back from settings; the resume reruns the search,
        // which now succeeds through the shared folder.
        c.pause().resume();
        assertStartedGame();
    }

    @Test
    public void allowFileAccessFallsBackToGeneralList() {
        setAccess(false);
        // With activity checks on, an intent that nothing resolves cannot start, so the per-app
        // page fails; only the general list is registered, and the activity falls back to it.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "AllFilesList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), list);
        SetupActivity a = start().get();
        click(a, "Allow file access");
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void belowApi30AsksForReadPermissionAndResultChecksAgain() throws IOException {
        // Forces API 29, where all-files access does not exist, so the button requests
        // READ_EXTERNAL_STORAGE at run time instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        SetupActivity a = start().get();
        click(a, "Allow file access");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        write(new File(shared, DLL), "dll");
        // The result is delivered by hand with request code 1; the grant above lets the recheck
        // see the shared copy.
        a.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertStartedGame();
        assertEquals(shared.getAbsolutePath(), ShadowEnv.env.get("FENNEZO_GAME"));
    }

    @Test
    public void customDriverIsCopiedKeptWhileCurrentAndRemovedWithTheDriver() throws IOException {
        write(new File(appGame, DLL), "dll");
        // The driver the activity copies is placed at ext/driver/libadreno.so.
        File driver = new File(ext, "driver/libadreno.so");
        write(driver, "driver");
        start();
        assertEquals("driver", new String(Files.readAllBytes(driverCopy.toPath())));
        // The variable points at the private copy, not at the source file.
        assertEquals(driverCopy.getAbsolutePath(), ShadowEnv.env.get("FENNEZO_CUSTOM_DRIVER"));
        // The copy is rewritten and dated 10 s after its source; a copy newer than its source is
        // kept, so the new text survives the next start. The 10 s gap stays clear of coarse
        // file-time resolution.
        write(driverCopy, "KEPT!!");
        driverCopy.setLastModified(driver.lastModified() + 10_000);
        start();
        assertEquals("KEPT!!", new String(Files.readAllBytes(driverCopy.toPath())));

        // Once the source is newer again, the next start copies it over the old file.
        driver.setLastModified(driverCopy.lastModified() + 10_000);
        start();
        assertEquals("driver", new String(Files.readAllBytes(driverCopy.toPath())));

        // With the source gone, the next start deletes the copy and unsets the variable.
        driver.delete();
        start();
        assertFalse(driverCopy.exists());
        assertFalse(ShadowEnv.env.containsKey("FENNEZO_CUSTOM_DRIVER"));
    }
}
