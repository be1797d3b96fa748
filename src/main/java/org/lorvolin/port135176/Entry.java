/*
 * Calls s.g on the activity, logging rather than rethrowing any runtime exception, then posts a
 * delayed main-thread task that shows one long toast once the activity has window focus.
 */
package org.lorvolin.port135176;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    /**
     * Set after the first toast, so runs from any later call to show return early.
     */
    private static boolean shown;

    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135176", "Update check unavailable", error);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int attempts;

            @Override
            public void run() {
                if (shown || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Wait for window focus, giving up silently after 20 retries.
                if (!activity.hasWindowFocus()) {
                    if (attempts++ < 20) {
                        // Reposting this same runnable keeps its attempts count, so the last check
                        // comes at 700 + 20 × 250 = 5700 ms.
                        handler.postDelayed(this, 250L);
                    }
                    return;
                }
                Toast.makeText(activity, "SAMPLESITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-135176", "ready");
            }
        }, 700L);
    }
}
