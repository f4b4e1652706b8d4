// Stand-in of the host (Minecraft 1.12.2): forwards straight to the GL stand-in's state (no cache of its own).
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.StandinGL;

public class GlStateManager {
    public static void func_179094_E() {
        StandinGL.pushMatrix();
    }

    public static void func_179121_F() {
        StandinGL.popMatrix();
    }

    public static void func_179109_b(float x, float y, float z) {
        StandinGL.translate(x, y, z);
    }

    public static void func_179137_b(double x, double y, double z) {
        StandinGL.translate(x, y, z);
    }

    public static void func_179114_b(float angle, float x, float y, float z) {
        StandinGL.rotate(angle, x, y, z);
    }

    public static void func_179152_a(float x, float y, float z) {
        StandinGL.scale(x, y, z);
    }

    public static void func_179139_a(double x, double y, double z) {
        StandinGL.scale(x, y, z);
    }

    public static void func_179147_l() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void func_179084_k() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void func_179089_o() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void func_179129_p() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void func_179126_j() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void func_179097_i() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void func_179098_w() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    public static void func_179090_x() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    public static void func_179145_e() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }

    public static void func_179140_f() {
        GL11.glDisable(GL11.GL_LIGHTING);
    }

    public static void func_179141_d() {
        GL11.glEnable(GL11.GL_ALPHA_TEST);
    }

    public static void func_179118_c() {
        GL11.glDisable(GL11.GL_ALPHA_TEST);
    }

    public static void func_179138_g(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void func_179144_i(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void func_179132_a(boolean flag) {
        GL11.glDepthMask(flag);
    }

    public static void func_179143_c(int func) {
        GL11.glDepthFunc(func);
    }

    public static void func_179103_j(int mode) {
        GL11.glShadeModel(mode);
    }

    public static void func_179086_m(int mask) {
        GL11.glClear(mask);
    }

    /**
     * Empty in this stub, so no colour is ever set, while Minecraft passes a changed colour on to
     * glColor4f.
     */
    public static void func_179131_c(float red, float green, float blue, float alpha) {
    }

    /**
     * Empty here, while Minecraft clears its cached colour so that the next color call reaches GL.
     */
    public static void func_179117_G() {
    }

    public static void func_187401_a(SourceFactor source, DestFactor dest) {
        GL11.glBlendFunc(source.value, dest.value);
    }

    /**
     * The separate alpha factors are ignored in this stub, while Minecraft hands all four to a
     * separate blend function.
     */
    public static void func_187428_a(SourceFactor source, DestFactor dest, SourceFactor sourceAlpha, DestFactor destAlpha) {
        GL11.glBlendFunc(source.value, dest.value);
    }

    public static void func_187430_a(FogMode mode) {
        StandinGL.setFogMode(mode.value);
    }

    public enum SourceFactor {
        ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA);

        final int value;

        SourceFactor(int factor) {
            value = factor;
        }
    }

    public enum DestFactor {
        ZERO(0), ONE(GL11.GL_ONE), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        final int value;

        DestFactor(int factor) {
            value = factor;
        }
    }

    public enum FogMode {
        LINEAR(GL11.GL_LINEAR), EXP(GL11.GL_EXP), EXP2(GL11.GL_EXP2);

        final int value;

        FogMode(int mode) {
            value = mode;
        }
    }
}
