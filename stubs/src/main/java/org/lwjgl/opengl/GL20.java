// Stand-in of the host (LWJGL 2): OpenGL 2.0 shaders and programs over StandinGL.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

public final class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30;
    public static final int GL_VERTEX_SHADER = 0x8B31;
    public static final int GL_COMPILE_STATUS = 0x8B81;
    public static final int GL_LINK_STATUS = 0x8B82;
    public static final int GL_CURRENT_PROGRAM = 0x8B8D;

    private GL20() {
    }

    public static int glCreateShader(int type) {
        return StandinGL.createShader(type);
    }

    public static void glShaderSource(int shader, CharSequence string) {
        StandinGL.Shader target = StandinGL.shader(shader, "glShaderSource");
        if (target != null) target.source = string.toString();
    }

    /** Compiles when there is source text; the text itself is not checked. */
    public static void glCompileShader(int shader) {
        StandinGL.Shader target = StandinGL.shader(shader, "glCompileShader");
        if (target != null) target.compiled = target.source != null && !target.source.trim().isEmpty();
    }

    public static int glGetShaderi(int shader, int pname) {
        StandinGL.Shader target = StandinGL.shader(shader, "glGetShaderi");
        // Other names throw; an unknown shader records an error and reads as not compiled.
        if (pname != GL_COMPILE_STATUS)
            throw new IllegalArgumentException("glGetShaderi: 0x" + Integer.toHexString(pname)
                    + " is not kept by the GL stand-in");
        return target != null && target.compiled ? 1 : 0;
    }

    public static void glDeleteShader(int shader) {
        // The shader is removed at once, even while attached, so a later link fails; GL only flags
        // it for deletion.
        StandinGL.shaders.remove(shader);
    }

    public static int glCreateProgram() {
        return StandinGL.createProgram();
    }

    public static void glAttachShader(int program, int shader) {
        StandinGL.Program target = StandinGL.program(program, "glAttachShader");
        if (target != null && StandinGL.shader(shader, "glAttachShader") != null) target.shaders.add(shader);
    }

    public static void glDetachShader(int program, int shader) {
        StandinGL.Program target = StandinGL.program(program, "glDetachShader");
        if (target != null) target.shaders.remove((Integer) shader);
    }

    public static void glLinkProgram(int program) {
        StandinGL.Program target = StandinGL.program(program, "glLinkProgram");
        if (target != null) StandinGL.link(target);
    }

    public static int glGetProgrami(int program, int pname) {
        StandinGL.Program target = StandinGL.program(program, "glGetProgrami");
        if (pname != GL_LINK_STATUS)
            throw new IllegalArgumentException("glGetProgrami: 0x" + Integer.toHexString(pname)
                    + " is not kept by the GL stand-in");
        return target != null && target.linked ? 1 : 0;
    }

    public static void glDeleteProgram(int program) {
        // The program in use is silently kept, where GL flags it for deletion.
        if (program != 0 && StandinGL.program != program) StandinGL.programs.remove(program);
    }

    public static void glUseProgram(int program) {
        StandinGL.useProgram(program);
    }

    /** The index of a uniform the linked program's shaders declare, else -1. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        StandinGL.Program target = StandinGL.program(program, "glGetUniformLocation");
        return target == null || !target.linked ? -1 : target.uniforms.indexOf(name.toString());
    }

    public static void glUniform1f(int location, float v0) {
        // Values are dropped; only a location other than -1 with no program in use records an
        // error.
        StandinGL.uniform(location);
    }

    public static void glUniform1i(int location, int v0) {
        StandinGL.uniform(location);
    }

    public static void glUniform2f(int location, float v0, float v1) {
        StandinGL.uniform(location);
    }

    public static void glUniform3f(int location, float v0, float v1, float v2) {
        StandinGL.uniform(location);
    }

    public static void glUniform4f(int location, float v0, float v1, float v2, float v3) {
        StandinGL.uniform(location);
    }

    public static void glUniformMatrix3(int location, boolean transpose, FloatBuffer matrices) {
        StandinGL.uniform(location);
    }
}
