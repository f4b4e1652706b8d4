// Stand-in of the host (LWJGL 2): OpenGL 1.5 buffer bindings, kept per target.
package org.lwjgl.opengl;

public final class GL15 {
    private GL15() {
    }

    public static void glBindBuffer(int target, int buffer) {
        StandinGL.bufferBindings.put(target, buffer);
    }
}
