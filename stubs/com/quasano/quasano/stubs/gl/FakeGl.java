// Stands in for the device's GL renderer, which Robolectric does not have (nothing is drawn).
package com.quasano.quasano.stubs.gl;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Under Robolectric GLES20's natives return 0 or null, so shaders would "fail to compile". This
 * answers libGDX's GL20 and khronos' GL10 with new ids, successful compiles and links, a GLES 2.0
 * version and a complete framebuffer; every other call does nothing and returns its type's default.
 */
public final class FakeGl implements InvocationHandler {

    private int lastId;

    /** A new GL that implements both {@link GL20} and {@link GL10}. */
    public static Object create() {
        return Proxy.newProxyInstance(FakeGl.class.getClassLoader(),
                new Class<?>[]{GL20.class, GL10.class}, new FakeGl());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glCreateShader": case "glCreateProgram": case "glGenTexture":
            case "glGenBuffer": case "glGenFramebuffer": case "glGenRenderbuffer":
                return ++lastId;
            case "glGetShaderiv": case "glGetProgramiv":
                int name = (Integer) args[1];
                boolean ok = name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS;
                ((IntBuffer) args[2]).put(((IntBuffer) args[2]).position(), ok ? 1 : 0);
                return null;
            case "glGetString":
                return "OpenGL ES 2.0";
            case "glCheckFramebufferStatus":
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "FakeGl";
            default:
                return defaultOf(method.getReturnType());
        }
    }

    private static Object defaultOf(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
