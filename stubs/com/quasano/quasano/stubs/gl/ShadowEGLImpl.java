// Stands in for the device's EGL, which Robolectric does not have.
package com.quasano.quasano.stubs.gl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * EGLImpl's other natives return Robolectric's defaults; the one config reported here lets libGDX
 * see GLES 2.0 support. Registered with {@code shadows=} in robolectric.properties.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs,
                                      int size, int[] count) {
        count[0] = 1;
        return true;
    }
}
