// Stand-in for the WebRTC fork used by the SDK: a GLES20 shader program.
package org.webrtc;

import android.opengl.GLES20;

public class GlShader {
    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The linked program keeps the shaders alive.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
    }

    /**
     * WebRTC's GlShader throws when compiling or linking fails, while this stub never checks.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Gives -1 for a missing name, where WebRTC throws.
     */
    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
