/*
 * Stand-in for the GPU behind GLSurfaceView: a GL10 that draws nothing, whose glReadPixels fills
 * the buffer with opaque red pixels (RGBA bytes), as a frame cleared to red would read back.
 */
package standin;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Gpu {

	public static final byte[] PIXEL = {(byte)0xff, 0, 0, (byte)0xff};

	public static GL10 gl() {
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				ByteBuffer pixels = (ByteBuffer)args[6];
				int count = (Integer)args[2] * (Integer)args[3] * 4;
				for (int i = 0; i < count; i++) {
					pixels.put(pixels.position() + i, PIXEL[i % 4]);
				}
				return null;
			} else if (method.getName().equals("toString")) {
				return "GL10 stand-in";
			}
			Class<?> type = method.getReturnType();
			return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
		});
	}
}
