// Stand-in of the host (Minecraft 1.12.2): a sound the sound handler can play.
package net.minecraft.client.audio;

public interface ISound {
    float func_147653_e();

    enum AttenuationType {
        NONE, LINEAR
    }
}
