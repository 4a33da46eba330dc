package com.lanvoria.wallpaper.sound.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 *  共通ベースクラス
 */
public abstract class GL10Basic {
    protected static String T = "GLES10Object";
    protected Context mContext = null;
    protected boolean mUseAlpha;
    protected float mWidth;
    protected float mHeight;
    protected int mRsourceId;
    /**
     * mId stays 0 unless the three-argument constructor is used.
     */
    protected int mId;

    /**
     * 初期化
     * @param gl     GL10
     * @param usingAlpha    アルファ使用の場合はtrue
     * @param visible    表示の場合はtrue
     * @param shiftX    X軸方向移動距離
     * @param shiftY    Y軸方向移動距離
     */
    public abstract void init(GL10 gl, boolean usingAlpha, boolean visible, float shiftX, float shiftY );

    /**
     * 描画
     * @param gl GL10
     * @param visibleExtent    描画フラッグ
     */
    public abstract void draw(GL10 gl, int visibleExtent );

    /**
     * 解放
     * @param gl GL10
     * @param useVBO VBOを使うかどうか
     */
    public abstract void release(GL10 gl, boolean useVBO);

    /**
     * コンストラクタ
     * @param ctx 　Context
     * @param w　幅
     * @param h　高さ
     * @param id　ID
     */
    protected GL10Basic(Context ctx, float w, float h, int id ) {
        mContext = ctx;
        mWidth = w;
        mHeight = h;
        mId = id;
    }

    /**
     * コンストラクタ
     * @param ctx Context
     * @param w    幅
     * @param h    高さ
     */
    protected GL10Basic(Context ctx, float w, float h ) {
        mContext = ctx;
        mWidth = w;
        mHeight = h;
    }

    /**
     * コンストラクタ
     */
    protected GL10Basic() {
    }



    /**
     *　TextureImageをOpenGLに設定
     * @param gl GL10
     * @param usingAlpha アルファ使用の場合はtrue
     * @param resId リソースID
     */
    protected void setTexImage2D(GL10 gl, boolean usingAlpha, int resId) {
        // Needs mContext to be non-null. The no-argument constructor leaves it null.
        final InputStream istr = mContext.getResources().openRawResource(resId);
        Bitmap bitmap = null;

        try {
            // Returns null if the resource cannot be decoded, and the alpha branch then throws on
            // getWidth.
            bitmap = BitmapFactory.decodeStream( istr );

            if(usingAlpha){
                // ARGBピクセルをRGBAのバイト列に変換
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] argb = new int[width * height];
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // Four bytes per pixel, so a 256x256 image takes 262144 bytes.
                byte[] buffer = new byte[argb.length * 4];
                int idx = 0;

                // Bitmap pixels are packed as ARGB ints, but GL_RGBA with unsigned bytes expects
                // R, G, B, A in memory. For example, 0x80FF0000 becomes FF 00 00 80.
                for (int a = 0; a < argb.length; a++) {
                    int pixel = argb[a];
                    buffer[idx++] = (byte) ((pixel >> 16) & 0xFF);
                    buffer[idx++] = (byte) ((pixel >> 8) & 0xFF);
                    buffer[idx++] = (byte) (pixel & 0xFF);
                    buffer[idx++] = (byte) ((pixel >> 24) & 0xFF);
                }

                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

                // Uploads to level 0 of the texture currently bound to GL_TEXTURE_2D, so the
                // caller binds it first.
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA,
                                bitmap.getWidth(), bitmap.getHeight(), 0, GL10.GL_RGBA,
                                GL10.GL_UNSIGNED_BYTE, byteBuffer);
            }else{
                // GLUtils works out the format and type from the bitmap's own config.
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        } finally {
            // Runs even when decoding or upload throws. The bitmap is recycled once its pixels are
            // in GL and is not used afterward.
            if (null != bitmap) {
                bitmap.recycle();
            }
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
