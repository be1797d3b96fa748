// Stand-in for an outside in-app menu loader that is not to be had: it does nothing.
package com.android.support;

import android.content.Context;

public class Main {
    public static void Start(Context context) {
    }
}
