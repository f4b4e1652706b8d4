// Stand-in of the host (Minecraft 1.12.2): a sound event with volume, pitch, position and looping.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

public abstract class PositionedSound implements ISound {
    final ResourceLocation event;
    protected float field_147662_b = 1.0F;
    protected float field_147663_c = 1.0F;
    protected float field_147660_d;
    protected float field_147661_e;
    protected float field_147658_f;
    protected boolean field_147659_g;
    protected int field_147665_h;
    protected ISound.AttenuationType field_147666_i = ISound.AttenuationType.LINEAR;

    /**
     * This stub drops the category; Minecraft stores it as the sound's category.
     */
    protected PositionedSound(ResourceLocation event, SoundCategory category) {
        this.event = event;
    }

    @Override
    public float func_147653_e() {
        return field_147662_b;
    }
}
