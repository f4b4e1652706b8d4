/*
 * Plays the remote menu's sound cues and keeps the recent ones so they can all be stopped
 * together.
 */
package fr.brasabex.beyondthespace.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

/** Menu sound cues; cues older than a second are dropped from tracking. */
final class RemoteMenuAudio {
    private final List<Cue> owned = new ArrayList<>();
    private long lastHover;
    private int hovered = -1;

    /**
     * The row is recorded even when nothing plays, so moving to -1 and back sounds again. Sounds
     * are spaced at least 75,000,000 units of now apart, and pitch climbs 0.055 per row: row 4
     * plays at 1.18.
     */
    void hover(int row, long now) {
        if (row == hovered) {
            return;
        }
        hovered = row;
        if (row >= 0 && now - lastHover >= 75_000_000L) {
            lastHover = now;
            play("hover", 0.19F, 0.96F + row * 0.055F);
        }
    }

    void play(String name, float volume, float pitch) {
        long now = System.nanoTime();
        // Pruning before adding keeps the list to cues from the last second, and only those can be
        // halted by stop.
        owned.removeIf(cue -> now - cue.started > 1_000_000_000L);
        Cue cue = new Cue(name, volume, pitch, now);
        owned.add(cue);
        Minecraft.func_71410_x().func_147118_V().func_147682_a(cue);
    }

    void stop() {
        for (Cue cue : owned) {
            Minecraft.func_71410_x().func_147118_V().func_147683_b(cue);
        }
        owned.clear();
    }

    private static final class Cue extends PositionedSound {
        private final long started;

        Cue(String name, float volume, float pitch, long started) {
            super(new ResourceLocation("beyondthespace", "remote." + name), SoundCategory.MASTER);
            field_147662_b = volume;
            field_147663_c = pitch;
            field_147659_g = false;
            // With no attenuation, loudness does not depend on where the listener stands.
            field_147666_i = ISound.AttenuationType.NONE;
            this.started = started;
        }
    }
}
