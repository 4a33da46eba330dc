package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.lanvoria.wallpaper.sound.R;
import com.lanvoria.wallpaper.sound.Wallpaper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in: does the Android system's part for the wallpaper under Robolectric (binds the
 * real service, attaches an engine to a surface and drives it). Start: mvn -B test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	/** Binds the Wallpaper service as Android does, attaches an engine and creates its surface. */
	public static IWallpaperEngine attach() throws Exception {
		IWallpaperEngine[] engine = new IWallpaperEngine[1];
		// The connection keeps only the engine handed to attachEngine; every other call the engine
		// makes to it returns null and has no effect, where the system would act on it.
		IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(
				IWallpaperConnection.class.getClassLoader(), new Class<?>[] { IWallpaperConnection.class },
				(proxy, method, args) -> method.getName().equals("attachEngine") ? engine[0] = (IWallpaperEngine) args[0] : null);
		WallpaperService service = Robolectric.setupService(Wallpaper.class);
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
				.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false,
						320, 470, new Rect(), 0, 1, null);
		// Under Robolectric the main looper runs posted messages only when idled, and the engine
		// is attached by such a message, so engine[0] is set only after this.
		idle();
		return engine[0];
	}

	/** The engine that Android's wrapper holds. */
	public static WallpaperService.Engine engine(IWallpaperEngine wrapper) {
		return ReflectionHelpers.getField(wrapper, "mEngine");
	}

	/** What the engine's renderer has played. */
	public static List<ShadowSoundPool.Playback> sounds(IWallpaperEngine wrapper) {
		Object renderer = ReflectionHelpers.getField(engine(wrapper), "mRenderer");
		return shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(renderer, "mSoundPool"))
				.getResourcePlaybacks(R.raw.sound);
	}

	public static void touch(IWallpaperEngine engine) throws Exception {
		engine.dispatchPointer(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle();
	}

	/** Sets the ring volume and sends the settings change that Android sends for it. */
	public static void setRingVolume(int volume) {
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
		context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		idle();
	}

	/** The calls of the given name that the device's EGL and GL have had, with their arguments. */
	public static List<Object[]> calls(String name) {
		return EGLContext.CALLS.stream().filter(call -> call[0].equals(name)).collect(Collectors.toList());
	}

	public static int frames() {
		return calls("eglSwapBuffers").size();
	}

	/** Waits up to five seconds, running the main looper meanwhile. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		System.out.println("app: " + RuntimeEnvironment.getApplication());
		IWallpaperEngine engine = attach();
		engine.setVisibility(true);
		waitFor(() -> frames() > 10);
		System.out.println("shown: frames " + frames() + ", textures " + calls("glTexImage2D").size());
		touch(engine);
		setRingVolume(5);
		touch(engine);
		System.out.println("touched at ring volume 0, then 5 of 7: " + sounds(engine));
		engine(engine).onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
		int scrolled = frames();
		waitFor(() -> frames() > scrolled + 1);
		List<Object[]> shifts = calls("glTranslatef");
		System.out.println("scrolled right: shift " + shifts.get(shifts.size() - 1)[1]);
		engine.setVisibility(false);
		idle();
		Thread.sleep(100);
		int hidden = frames();
		Thread.sleep(300);
		System.out.println("hidden: frames in 300 ms " + (frames() - hidden));
		engine.setVisibility(true);
		waitFor(() -> frames() > hidden + 5);
		System.out.println("shown again: frames " + (frames() - hidden));
		engine.destroy();
		idle();
		System.out.println("destroyed: EGL terminated " + calls("eglTerminate").size());
	}
}
