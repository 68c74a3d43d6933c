package com.elbenex.seekware;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Supporting OpenGL functions
 */
class GlHelper {

    static private final String tag = "b";
    /**
     * Filled once by the static block so that every caller shares the same identity matrix, which
     * must not be modified.
     */
    static final float[] identityMatrix = new float[16];
    /**
     * Maps a unit index 0..15 to the GL enum; an index above 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] textureUnits = {
            GLES20.GL_TEXTURE0,
            GLES20.GL_TEXTURE1,
            GLES20.GL_TEXTURE2,
            GLES20.GL_TEXTURE3,
            GLES20.GL_TEXTURE4,
            GLES20.GL_TEXTURE5,
            GLES20.GL_TEXTURE6,
            GLES20.GL_TEXTURE7,
            GLES20.GL_TEXTURE8,
            GLES20.GL_TEXTURE9,
            GLES20.GL_TEXTURE10,
            GLES20.GL_TEXTURE11,
            GLES20.GL_TEXTURE12,
            GLES20.GL_TEXTURE13,
            GLES20.GL_TEXTURE14,
            GLES20.GL_TEXTURE15
    };

    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }

    /**
     * Helper function to compile and link a program.
     *
     * @param context         Context for asset reading
     * @param vertexAsset     The location of the vertex asset shader compiled by {@link GlHelper#linkProgram(String, String)}
     * @param fragmentAsset The location of the fragment shader compiled by {@link GlHelper#linkProgram(String, String)}
     * @return A shader program
     */
    static int createProgram(final Context context, final String vertexAsset, final String fragmentAsset) {
        try {
            final String vertex = readAsset(context, vertexAsset);
            final String fragment = readAsset(context, fragmentAsset);
            return linkProgram(vertex, fragment);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // 0 means failure to callers, the same as GL's invalid program name.
        return 0;
    }

    /**
     * Helper function to compile and link a program.
     *
     * @param vertexShaderSource   Vertex shader code as a string
     * @param fragmentShaderSource Fragment shader code as a string
     * @return A linked shader program
     */
    static int linkProgram(final String vertexShaderSource, final String fragmentShaderSource) {

        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        // Only logged here; attaching shaders to program 0 then raises a GL error, which
        // checkGlError turns into an exception.
        if (program == 0) {
            SeekLogger.error(tag, "Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, pixelShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        // Flagged for deletion: GL frees the shaders with the program they are attached to.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link deletes the program, and with it the shaders, and returns 0.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            SeekLogger.error(tag, "Could not link program: ");
            SeekLogger.error(tag, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    static String readAsset(final Context context, final String asset) throws IOException {
        InputStream in_s = context.getAssets().open(asset);

        BufferedReader r = new BufferedReader(new InputStreamReader(in_s));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            // readLine strips line endings, so a newline is added back to keep the GLSL line
            // structure, including directives.
            total.append(line).append("\n");
        }

        // An exception while reading skips this close.
        in_s.close();
        return total.toString();
    }

    static FloatBuffer createFloatBuffer(float[] data) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
        // GL reads client arrays in native byte order, so the buffer is set to it before the view
        // is taken.
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer floatBuffer = bb.asFloatBuffer();
        floatBuffer.put(data);
        // The position is rewound so GL reads from the start instead of the end left by put.
        floatBuffer.position(0);

        return floatBuffer;
    }

    static ShortBuffer createShortBuffer(short[] data) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 2);
        bb.order(ByteOrder.nativeOrder());
        final ShortBuffer shortBuffer = bb.asShortBuffer();
        shortBuffer.put(data);
        shortBuffer.position(0);

        return shortBuffer;
    }

    static void bindTexture(int unit, int id, int type) {
        // Bind the texture to the texture unit
        SeekLogger.verbose(tag, "Binding Texture: (" + type + ") " + unit + " to " + id);
        // The unit must be active before the bind, because the bind attaches to the active unit.
        GLES20.glActiveTexture(textureUnits[unit]);
        checkGlError("Active Texture " + id);
        GLES20.glBindTexture(type, id);
        checkGlError("Texture bind " + id);
    }

    static void uploadTexture(int unit, int id, Bitmap bitmap) {
        if (bitmap == null) return;
        GLES20.glActiveTexture(textureUnits[unit]);
        checkGlError("Texture generate");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        checkGlError("Texture bind");
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("Tex Sub Image");
    }

    static void checkLocation(int location, String label) {
        if (location < 0) {
            // A uniform that was optimised out or misnamed gives -1, which is reported here as an
            // exception.
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Checks to see if a GLES error has been raised.
     */
    static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            SeekLogger.error(tag, msg);
            // Any GL error is fatal here; callers see a RuntimeException rather than a return
            // code.
            throw new RuntimeException(msg);
        }
    }

    /**
     * Set texture upscale parameters
     */
    static void setTextureParams(boolean interpolation) {
        int filter = interpolation ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // Edge clamping also lets non-power-of-two textures sample under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("Tex Parameters");
    }

    /**
     * Fetches the location of the uniform `label` in the program `program`.
     */
    static int getUniformLocation(int program, String label) {
        int id = GLES20.glGetUniformLocation(program, label);
        GlHelper.checkLocation(id, label);
        return id;
    }

    static int compileShader(int type, String shaderCode) {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);
        GlHelper.checkGlError("glCreateShader type=" + type);

        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile returns 0, which linkProgram checks and aborts on.
        if (compiled[0] == 0) {
            SeekLogger.error(tag, "Could not compile shader " + type + ":");
            SeekLogger.error(tag, " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }
}
