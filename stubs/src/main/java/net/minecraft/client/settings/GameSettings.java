// Stand-in of the host (Minecraft 1.12.2): the client options the mod reads and changes.
package net.minecraft.client.settings;

public class GameSettings {
    /** 0 first person, 1 third person behind, 2 third person in front. */
    public int field_74320_O;
    /** 0 off, 1 fast, 2 fancy. */
    public int field_74345_l = 2;
    /** In chunks. */
    public int field_151451_c = 8;
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
}
