// Stand-in for an outside update check that is not to be had: it does nothing.
package io.avm.r7;

import android.app.Activity;

public class s {
    public static void g(Activity activity) {
    }
}
