/*
 * Drives the real Wallpaper service through WallpaperHost and checks what its engine does by the
 * EGL and GL calls it records; frames are counted as eglSwapBuffers calls. Each test starts with
 * an engine that is shown and has drawn more than two frames, and ends by destroying it.
 */
package com.lanvoria.wallpaper.sound;

import static host.WallpaperHost.*;
import static org.junit.Assert.*;

import android.service.wallpaper.IWallpaperEngine;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool.Playback;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private IWallpaperEngine engine;

	@Before
	public void show() throws Exception {
		// CALLS is static and shared by all tests, so it is emptied first to count from zero.
		EGLContext.CALLS.clear();
		engine = attach();
		engine.setVisibility(true);
		assertTrue(waitFor(() -> frames() > 2));
	}

	@After
	public void destroy() throws Exception {
		engine.destroy();
		idle();
	}

	@Test
	public void drawsWhileShownStopsWhileHiddenAndEndsOnDestroy() throws Exception {
		engine.setVisibility(false);
		idle();
		int hidden = frames();
		Thread.sleep(200);
		// one frame may have been under way
		assertTrue(frames() <= hidden + 1);
		engine.setVisibility(true);
		assertTrue(waitFor(() -> frames() > hidden + 3));
		// Destroying here lets the test check that the GL thread terminated EGL exactly once.
		destroy();
		assertEquals(1, calls("eglTerminate").size());
	}

	@Test
	public void touchPlaysTheSoundAtTheRingVolume() throws Exception {
		touch(engine);
		setRingVolume(3);
		touch(engine);
		List<Playback> played = sounds(engine);
		// The ring volume starts at 0, so the first sound plays silent. The second plays at 3 of
		// the ring stream's 7 steps: 3/7, about 0.43.
		assertEquals(0f, played.get(0).leftVolume, 0);
		assertEquals(3f / 7, played.get(1).leftVolume, 1e-6);
	}

	@Test
	public void scrollingMovesTheBackgroundByItsExtraWidth() throws Exception {
		// With a 1.5-wide background, x 0 shows its left edge and x 1 shifts it by -(1.5 - 1) =
		// -0.5.
		assertEquals(0f, shift(0f, 0.5f), 0);
		assertEquals(-0.5f, shift(1f, 0.5f), 1e-6);
		// a zero step leaves it where it was
		assertEquals(-0.5f, shift(0f, 0f), 1e-6);
	}

	private float shift(float x, float step) throws Exception {
		engine(engine).onOffsetsChanged(x, 0f, step, 0f, 0, 0);
		int frames = frames();
		assertTrue(waitFor(() -> frames() > frames + 1));
		List<Object[]> shifts = calls("glTranslatef");
		// Index 1 is glTranslatef's x, the first argument after the call name.
		return (Float) shifts.get(shifts.size() - 1)[1];
	}

	@Test
	public void textureUploadHandsGLTheImageAsRGBA() {
		Object[] upload = calls("glTexImage2D").get(0);
		// After the name, glTexImage2D's width is entry 4 and its pixel buffer is entry 9.
		assertEquals(64, upload[4]);
		ByteBuffer pixels = (ByteBuffer) upload[9];
		// the plain ground at the corner, the shape at the middle
		assertArrayEquals(new byte[] { 20, 40, 110, -1 }, rgba(pixels, 0));
		// (32 * 64 + 32) * 4 is the byte offset of pixel (32, 32) in a 64-pixel-wide image with 4
		// bytes per pixel.
		assertArrayEquals(new byte[] { -6, -56, 40, -1 }, rgba(pixels, (32 * 64 + 32) * 4));
	}

	private static byte[] rgba(ByteBuffer pixels, int at) {
		byte[] bytes = new byte[4];
		// duplicate() leaves the recorded buffer's position where it was.
		pixels.duplicate().position(at).get(bytes);
		return bytes;
	}
}
