/*
 * Compiles and links a shader pair that samples an external OES texture, and records where the
 * position, texture-coordinate and matrix inputs live. GlTextureRenderer calls build on its GL
 * thread from its constructor, reads program and the three locations on each draw, and calls
 * release to delete the program. A failed compile or link deletes the failed object and throws
 * RuntimeException with the GL info log.
 */
package gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * What a GlTextureRenderer samples from: the texture target and the shader program that draws it.
 * The camera preview arrives in an external (OES) texture.
 */
public class TextureSpec {

    /**
     * There is one value, and the constructor sets the external OES target whatever is passed.
     */
    public enum Target {
        TEXTURE_EXT
    }

    /**
     * Position passes straight through in clip space; the texture coordinate is multiplied by
     * uTexMatrix, so the SurfaceTexture's transform is applied at each vertex.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    /**
     * The extension directive must come first for samplerExternalOES to compile; an external
     * texture cannot be read through a plain sampler2D.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    final Target target;
    final int textureTarget;
    /**
     * Zero means not built yet or already released; release checks it, so a second call deletes
     * nothing.
     */
    int program;
    int positionLoc;
    int texCoordLoc;
    int texMatrixLoc;

    public TextureSpec(Target target) {
        this.target = target;
        this.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * Builds the program on the current GL context; called by the renderer on the GL thread.
     */
    void build() {
        program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int linkProgram(String vertexSource, String fragmentSource) {
        final int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        final int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        final int[] status = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
        // Shaders attached to a program are only marked for deletion here and live on with the
        // program; deleting them before the status check frees them on failure too.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] != GLES20.GL_TRUE) {
            final String log = GLES20.glGetProgramInfoLog(p);
            GLES20.glDeleteProgram(p);
            throw new RuntimeException("could not link program: " + log);
        }
        return p;
    }

    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Zero is GL_FALSE, a failed compile.
        if (status[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}
