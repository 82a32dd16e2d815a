/*
 * Draws the ARCore camera image as a full-screen quad sampled from an external OES texture. The
 * constructor fills direct, native-order buffers with the quad positions and base texture
 * coordinates. createOnGlThread must run on the GL thread before any draw: it creates the texture,
 * compiles and links the shaders and looks up the attribute locations. Each draw re-maps the
 * texture coordinates through the frame when the display geometry has changed. It then binds the
 * texture and program and draws the quad as a four-vertex triangle strip.
 */
package com.altelix.android.cvengine.managers.renderer;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;
import com.altelix.android.R;
import com.altelix.android.altelix.debug.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Class that responsible for rendering the camera/video background
 */
public final class CameraBackgroundRenderer {
    // OES -> OpenGl ES
    private static final int TEXTURE_TARGET = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Clip-space corners ordered bottom-left, top-left, bottom-right, top-right, so the strip's
     * triangles (0,1,2) and (1,2,3) cover the whole screen at z = 0.
     */
    private static final float[] QUAD_VERT = {
            -1.0f, -1.0f, 0.0f,
            -1.0f, +1.0f, 0.0f,
            +1.0f, -1.0f, 0.0f,
            +1.0f, +1.0f, 0.0f,
    };

    // across x and y -> 1.0 x 1.0
    private static final float[] QUAD_TEXCOORDS = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    /**
     * Bytes per float: Float.SIZE is 32 bits, so 32 / 8 = 4.
     */
    private static final int FLOAT_SIZE = Float.SIZE / 8;
    private static final int COORDS_PER_VERTEX = 3;
    private static final int TEXCOORDS_PER_VERTEX = 2;

    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    /**
     * Holds the frame-adjusted UVs that are actually drawn; as a fresh direct buffer it is all
     * zeros until a frame first reports a display geometry change.
     */
    private final FloatBuffer transformedTexCoords;

    /**
     * Stays -1 until createOnGlThread stores a generated texture name.
     */
    private int textureID = -1;
    private int shaderProgram;

    private int positionParam;
    private int texCoordParam;

    public CameraBackgroundRenderer() {
        // Sizes are in bytes: 12 floats * 4 = 48 for positions, 8 floats * 4 = 32 for texture
        // coordinates.
        vertices = newFloatBuffer(QUAD_VERT.length * FLOAT_SIZE);
        vertices.put(QUAD_VERT);
        // put advances the position; resetting it to 0 makes GL read from the first vertex.
        vertices.position(0);
        texCoords = newFloatBuffer(QUAD_TEXCOORDS.length * FLOAT_SIZE);
        texCoords.put(QUAD_TEXCOORDS);
        texCoords.position(0);
        transformedTexCoords = newFloatBuffer(QUAD_TEXCOORDS.length * FLOAT_SIZE);
    }

    /**
     * glVertexAttribPointer reads client-side arrays from direct, native-order storage; size is in
     * bytes, so the FloatBuffer holds size / 4 floats.
     */
    private final static FloatBuffer newFloatBuffer(final int size) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asFloatBuffer();
    }

    /**
     * Reads the shader source from a raw resource and compiles it, returning the shader handle. It
     * returns -1 when the source can't be read, or when compilation fails, in which case the
     * shader is deleted first.
     */
    private final static int loadGLShader(final Context context, final int type, final int shaderID) {
        final String code = readRawTextFile(context, shaderID);

        if (code == null) {
            Debug.LogError("CameraBackgroundRenderer -> loadGLShader -> Shader Code was NULL. Returning 0");
            return -1;
        }

        final int shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {
            Debug.LogError("CameraBackgroundRenderer -> loadGLShader -> Compile Error = " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return -1;
        }

        return shader;
    }

    /**
     * Rebuilds the text line by line, appending a newline after each line; any exception is logged
     * and the method returns null.
     */
    private final static String readRawTextFile(final Context context, final int resId) {
        try {
            final InputStream inputStream = context.getResources().openRawResource(resId);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            reader.close();
            return sb.toString();
        }
        catch (Exception e) {
            Debug.LogError("CameraBackgroundRenderer -> readRawTextFile -> Exception = " + e.getMessage());
        }

        return null;
    }

    /**
     * Logs every pending GL error, then throws a RuntimeException naming the last one drained; it
     * returns normally when no error is queued.
     */
    public static void checkGLError() {
        Debug.Log("Checking for GLES errors");
        int error = GLES20.GL_NO_ERROR;

        int lastError = GLES20.GL_NO_ERROR;

        // Drain the queue of all errors.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Debug.LogError("GL Error = " + error);
            lastError = error;
        }

        if (lastError != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("GL Error = " + lastError);
        }
    }

    public final int getTextureID() {
        return this.textureID;
    }

    /**
     * Needs a current GL context and must precede draw. It sets textureID, shaderProgram and the
     * two attribute locations that submitDraw relies on, and throws through checkGLError if GL
     * reports an error.
     */
    public final void createOnGlThread(final Context context) {
        Debug.Log("ARCore -> CameraBackgroundRenderer -> create()");

        // get a texture id
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureID = textures[0];

        // set texture parameters
        GLES20.glBindTexture(TEXTURE_TARGET, textureID);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // External OES textures allow only clamp-to-edge wrapping and non-mipmap filters, so these
        // settings stay within that limit.
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // binds the shaders
        final int vertex = loadGLShader(context, GLES20.GL_VERTEX_SHADER, R.raw.camera_vert_oes);
        final int fragment = loadGLShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.camera_frag_oes);

        // create the shader program
        shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vertex);
        GLES20.glAttachShader(shaderProgram, fragment);
        GLES20.glLinkProgram(shaderProgram);
        GLES20.glUseProgram(shaderProgram);

        Debug.Log("Altelix -> Camera Renderer -> checking shader linker errors");
        checkGLError();

        // These names must match the attribute declarations in the shader resources; a name that
        // is not found yields -1.
        positionParam = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        texCoordParam = GLES20.glGetAttribLocation(shaderProgram, "a_TexCoord");

        Debug.Log("Altelix -> Camera Renderer -> checking shader linker parameter errors");
        checkGLError();
    }

    /**
     * A null frame is logged and nothing is drawn.
     */
    public final void draw(final Frame frame) {
        if (frame == null) {
            Debug.LogError("Camera -> Renderer -> Cannot render since frame is NULL");
            return;
        }

        // If display rotation changed (also includes view size change), we need to re-query the uv
        // coordinates for the screen rect, as they may have changed as well.
        if (frame.hasDisplayGeometryChanged()) {
            // Maps the base quad UVs into transformedTexCoords for the current rotation and view
            // size; between changes the previous mapping is reused.
            frame.transformDisplayUvCoords(texCoords, transformedTexCoords);
        }

        submitDraw();
    }

    // submit openGL draw calls
    private final void submitDraw() {
        // Texture and program are bound again on every draw, so the draw does not depend on GL
        // state left over from other rendering.
        GLES20.glBindTexture(TEXTURE_TARGET, textureID);
        GLES20.glUseProgram(shaderProgram);

        // set vertexes. positions + texCoords
        GLES20.glVertexAttribPointer(positionParam, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(texCoordParam, TEXCOORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, transformedTexCoords);

        // Both attributes must be enabled before glDrawArrays; they are disabled again after the
        // draw.
        GLES20.glEnableVertexAttribArray(positionParam);
        GLES20.glEnableVertexAttribArray(texCoordParam);

        // actual draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0 , 4);

        // draw done -- disable
        GLES20.glDisableVertexAttribArray(positionParam);
        GLES20.glDisableVertexAttribArray(texCoordParam);
    }
}
