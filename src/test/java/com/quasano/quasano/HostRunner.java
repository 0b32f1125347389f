package com.quasano.quasano;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the device's EGL classes inside the sandbox: Robolectric never loads
 * {@code javax.microedition.khronos.*} there, so {@code EGLContext.getEGL()} would reach the real
 * natives of {@code com.google.android.gles_jni.EGLImpl}; here that package is instrumented instead
 * (see the EGL stand-in in stubs/). The stand-in server (stubs/, outside {@code stubs.gl}) and its
 * libraries stay outside the sandbox, so all tests share one server.
 */
public class HostRunner extends RobolectricTestRunner {

    private static final String STUBS = "com.quasano.quasano.stubs.";

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new Config(new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.google.android.gles_jni.")
                .doNotAcquirePackage("io.netty.")
                .doNotAcquirePackage("com.corundumstudio.")
                .doNotAcquirePackage("com.fasterxml."));
    }

    private static final class Config extends InstrumentationConfiguration {
        Config(Builder b) {
            super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
                    b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                    b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
        }

        @Override
        public boolean shouldAcquire(String name) {
            if (name.startsWith("javax.microedition.khronos.")) return true;
            if (name.startsWith(STUBS) && !name.startsWith(STUBS + "gl.")) return false;
            return super.shouldAcquire(name);
        }
    }
}
