// Stand-in of the host (Minecraft 1.12.2): left or right hand side.
package net.minecraft.util;

public enum EnumHandSide {
    LEFT, RIGHT;

    public EnumHandSide func_188468_a() { return this == LEFT ? RIGHT : LEFT; }
}
