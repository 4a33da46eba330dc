package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL and GL (test class path only), which Robolectric lacks: EGL
 * answers as a device with one config would, and GL hands out texture names from 1. Every call
 * of either is recorded in CALLS as its name followed by its arguments.
 */
public abstract class EGLContext {
	public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();
	private static int sTextures;
	private static final EGL EGL = (EGL) device(EGL10.class);
	private static final GL GL = (GL) device(GL10.class);

	public static EGL getEGL() {
		return EGL;
	}

	public abstract GL getGL();

	private static Object device(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					Object[] call = new Object[args == null ? 1 : args.length + 1];
					call[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, call, 1, args.length);
					}
					CALLS.add(call);
					switch (method.getName()) {
						case "eglGetDisplay":
							return new EGLDisplay() { };
						// Ignores the attribute list and always gives one config, where a device
						// gives the configs that match it.
						case "eglChooseConfig":
							((EGLConfig[]) args[2])[0] = new EGLConfig() { };
							((int[]) args[4])[0] = 1;
							break;
						case "eglCreateContext":
							return new EGLContext() {
								@Override
								public GL getGL() {
									return GL;
								}
							};
						case "eglCreateWindowSurface":
							return new EGLSurface() { };
						case "glGenTextures":
							for (int i = 0; i < (Integer) args[0]; i++) {
								((int[]) args[1])[(Integer) args[2] + i] = ++sTextures;
							}
							break;
						default:
					}
					return method.getReturnType() == boolean.class ? Boolean.TRUE
							: method.getReturnType() == int.class ? 0 : null;
				});
	}
}
