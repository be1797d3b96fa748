package com.fennezo.game;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/**
 * SDLSurface that tells the native side when the surface becomes ready
 * and when it goes away.
 */
public class ProtoSurface extends SDLSurface {
    public ProtoSurface(Context context) { super(context); }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The native side is told first, while the surface is still valid, and only then does SDL
        // tear it down.
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // This runs after super, so SDL has already applied the new format and size when native
        // code is told the surface is ready.
        nativeSurfaceReady();
    }

    static native void nativeSurfaceReady();
    static native void nativeSurfaceGone();
}
