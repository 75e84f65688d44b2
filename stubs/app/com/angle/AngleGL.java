// Stand-in for the GL context the com.angle engine renders through: one object implementing GL10, GL11 and GL11Ext
// that draws nothing. glGenTextures hands out increasing ids; other value-returning calls give 0 or false.
package com.angle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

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
		if (n.equals("glGenTextures") && a[1] instanceof int[]) {
			int[] ids = (int[]) a[1];
			for (int i = 0; i < (Integer) a[0]; i++)
				ids[(Integer) a[2] + i] = next();
			return null;
		}
		Class<?> r = m.getReturnType();
		if (r == int.class)
			return 0; // glGetError: GL_NO_ERROR
		// Every boolean query, such as glIsEnabled or glIsTexture, gives false here, unlike a real
		// GL context, which reports the actual state.
		if (r == boolean.class)
			return false;
		return null;
	}

	private static synchronized int next() {
		return sNextTexture++;
	}
}
