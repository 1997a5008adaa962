package gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a whole texture over the current viewport with the program of its TextureSpec. Every call
 * must come from the thread whose GL context is current.
 */
public class GlTextureRenderer {

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertexBuffer = asBuffer(VERTICES);
    private final FloatBuffer texBuffer = asBuffer(TEX_COORDS);
    private TextureSpec spec;

    public GlTextureRenderer(TextureSpec spec) {
        this.spec = spec;
        spec.build();
    }

    /**
     * A new texture name of the spec's target, with linear filtering and edge clamping.
     */
    public int createTexture() {
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(spec.textureTarget, ids[0]);
        GLES20.glTexParameterf(spec.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(spec.textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(spec.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(spec.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Draws textureId, its coordinates transformed by texMatrix (a SurfaceTexture's matrix).
     */
    public void draw(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(spec.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(spec.textureTarget, textureId);
        GLES20.glUniformMatrix4fv(spec.texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(spec.positionLoc);
        GLES20.glVertexAttribPointer(spec.positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(spec.texCoordLoc);
        GLES20.glVertexAttribPointer(spec.texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(spec.positionLoc);
        GLES20.glDisableVertexAttribArray(spec.texCoordLoc);
        GLES20.glBindTexture(spec.textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Frees the program. With false the GL context is gone already (the view was torn down), so
     * only the reference is dropped.
     */
    public void release(boolean doEglCleanup) {
        if (spec != null) {
            if (doEglCleanup) {
                spec.release();
            }
            spec = null;
        }
    }

    private static FloatBuffer asBuffer(float[] values) {
        final FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
