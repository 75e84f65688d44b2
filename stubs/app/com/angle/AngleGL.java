// Stand-in for the GL context the com.angle engine renders through: one object implementing GL10, GL11 and GL11Ext
// that draws nothing. glGenTextures hands out increasing ids; glGet* and other value-returning calls give sane values.
package com.angle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

class AngleGL implements InvocationHandler {
	private static int sNextTexture = 1;

	static GL10 create() {
		return (GL10) Proxy.newProxyInstance(AngleGL.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new AngleGL());
	}

	public Object invoke(Object proxy, Method m, Object[] a) {
		String n = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			if (n.equals("equals"))
				return proxy == a[0];
			if (n.equals("hashCode"))
				return System.identityHashCode(proxy);
			return "AngleGL";
		}
		if (n.equals("glGenTextures") || n.startsWith("glGetIntegerv")) {
			int count = n.equals("glGenTextures") ? (Integer) a[0] : (Integer) a[0] == GL11.GL_VIEWPORT ? 4 : 1;
			for (int i = 0; i < count; i++) {
				int v = n.equals("glGenTextures") ? next() : value((Integer) a[0], i);
				if (a[1] instanceof int[]) {
					int[] arr = (int[]) a[1];
					if ((Integer) a[2] + i < arr.length)
						arr[(Integer) a[2] + i] = v;
				} else if (((IntBuffer) a[1]).remaining() > i) {
					IntBuffer b = (IntBuffer) a[1];
					b.put(b.position() + i, v);
				}
			}
			return null;
		}
		if (n.equals("glIsTexture") || n.equals("glIsEnabled"))
			return true;
		if (n.equals("glGetString"))
			return "AngleGL";
		Class<?> r = m.getReturnType();
		if (r == int.class)
			return 0; // glGetError: GL_NO_ERROR, glCheckFramebufferStatus...
		if (r == boolean.class)
			return false;
		return null;
	}

	private static synchronized int next() {
		return sNextTexture++;
	}

	/** The i-th value of an integer query. */
	private static int value(int pname, int i) {
		switch (pname) {
		case GL11.GL_VIEWPORT:
			return i == 2 ? AngleSurfaceView.roWidth : i == 3 ? AngleSurfaceView.roHeight : 0;
		case GL10.GL_MAX_TEXTURE_SIZE:
			return 2048;
		default:
			return 0;
		}
	}
}
