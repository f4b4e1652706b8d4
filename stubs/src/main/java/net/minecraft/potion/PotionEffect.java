// Stand-in of the host (Minecraft 1.12.2): an active effect with duration and amplifier.
package net.minecraft.potion;

public class PotionEffect {
    private final Potion potion;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showParticles;

    public PotionEffect(Potion potion, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this.potion = potion; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.showParticles = showParticles;
    }

    public Potion getPotion() { return potion; }
    public int func_76459_b() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean func_188418_e() { return showParticles; }
    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() { return --duration > 0; }
    @Override public String toString() { return potion + " x" + (amplifier + 1) + " " + duration + "t" + (ambient ? " ambient" : ""); }
}
