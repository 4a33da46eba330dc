/*
 * Draws one textured rectangle, mWidth by mHeight in GL units, from an image resource. init must
 * run on the GL thread with a current context before draw, because it makes the texture and the
 * direct vertex and texture-coordinate buffers that draw binds. release frees the texture on that
 * same thread.
 */
package com.lanvoria.wallpaper.sound.gles;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 *  背景: テクスチャ付きの四角形
 */
public class GL10Background extends GL10Basic {
	private final int[] mTexture = new int[1];
	private boolean mVisible;
	private FloatBuffer mVertices;
	private FloatBuffer mTexCoords;

	public GL10Background(Context ctx, float w, float h, int resId) {
		super(ctx, w, h);
		mRsourceId = resId;
	}

	@Override
	public void init(GL10 gl, boolean usingAlpha, boolean visible, float shiftX, float shiftY) {
		mUseAlpha = usingAlpha;
		mVisible = visible;
		gl.glGenTextures(1, mTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		setTexImage2D(gl, usingAlpha, mRsourceId);

		float x = shiftX + mWidth;
		float y = shiftY + mHeight;
		// The four corners in triangle-strip order: bottom left, bottom right, top left, top
		// right. For example, shift 0 and a size of 1.5 x 1 gives (0,0), (1.5,0), (0,1), (1.5,1).
		mVertices = toBuffer(new float[] { shiftX, shiftY, x, shiftY, shiftX, y, x, y });
		// the image's first row is the top
		mTexCoords = toBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });
	}

	/**
	 * @param visibleExtent 0 draws nothing
	 */
	@Override
	public void draw(GL10 gl, int visibleExtent) {
		if (!mVisible || visibleExtent == 0)
			return;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * No VBO is used, so only the texture is freed.
	 */
	@Override
	public void release(GL10 gl, boolean useVBO) {
		gl.glDeleteTextures(1, mTexture, 0);
	}

	private static FloatBuffer toBuffer(float[] values) {
		// GL reads the floats straight from memory, so the buffer is direct and in native byte
		// order.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// position(0) rewinds the buffer after put, so GL starts reading at the first value.
		buffer.put(values).position(0);
		return buffer;
	}
}
