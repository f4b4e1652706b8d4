/*
 * Plays one-shot cinematic cues and two looping sounds for a launch, using the launch age in ticks
 * that update receives. The launch id and the previous age together make each cue fire once, when
 * the age first reaches its tick. The id is tracked so that a new launch, or a backward or large
 * forward jump in age, stops the current sounds instead of replaying a burst of cues. Every sound
 * started goes into owned until prune finds it finished or stop removes it. LocalSound eases its
 * volume and pitch toward targets each tick, and finishes when it fades out, runs out of ticks or
 * stops playing.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.LaunchPhase;
import fr.brasabex.beyondthespace.api.LaunchState;
import fr.brasabex.beyondthespace.api.LaunchTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.ITickableSound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

/** Client-side cinematic cues and loops for a launch, driven by the launch age in ticks. */
public final class CinematicSoundtrack {
    /**
     * Every sound started through playEvent, in start order; the charge and beam loops are also in
     * this list.
     */
    private final List<LocalSound> owned = new ArrayList<>();
    private UUID launchId;
    /**
     * Set to -1 by stop, so with no launch the cue window starts below every tick.
     */
    private double previousAge;
    private LocalSound charge, beam;

    public void update(LaunchState state, double age) {
        // Any invalid age, a missing state, a completed phase or an age past the timeline length
        // stops all sound and resets the tracking.
        if (state == null || !Double.isFinite(age) || age < 0 || state.getPhase() == LaunchPhase.COMPLETE
                || age >= LaunchTimeline.totalTicks(state.getAttack())) {
            stop();
            return;
        }
        if (!state.getLaunchId().equals(launchId)) {
            stop();
            launchId = state.getLaunchId();
            // Starting just below age - 1 lets a cue one tick old still fire: at age 30.5,
            // previousAge is just under 29.5, so the tick-30 cue plays.
            previousAge = Math.nextDown(age - 1);
        } else if (age < previousAge || age - previousAge > 4) {
            stopOwned();
            previousAge = Math.nextDown(age - 1);
        }
        prune();

        // The age is cut down to whole ticks to find the phase; fraction is the progress through
        // that phase, which is used for the final fade.
        LaunchPhase phase = LaunchTimeline.phaseAt(state.getAttack(), (long) age);
        double start = LaunchTimeline.phaseStartTicks(state.getAttack(), phase);
        double fraction = (age - start) / LaunchTimeline.durationTicks(state.getAttack(), phase);
        cue(age, 0, "ascent", 2.4f, 0.5f, 1f);
        cue(age, 30, "electric_snap", 0.3f, 0.20f, 0.75f);
        cue(age, 50, "warp", 2.6f, 0.45f, 1f);
        // Six contacts, with gain and pitch rising per contact: contact 5 gives a snap at gain
        // 0.39 and pitch 1.45, and a flyby at pitch 1.12.
        for (int contact = 0; contact < 6; contact++) {
            cue(age, RailgunVisualTiming.glintTick(contact), "electric_snap", 0.3f,
                    0.24f + 0.03f * contact, 1.10f + 0.07f * contact);
            cue(age, RailgunVisualTiming.slewTick(contact), "flyby", 1.5f, 0.30f,
                    0.92f + 0.04f * contact);
        }
        cue(age, 180, "cannon_shot", 1.6f, 0.85f, 1f);
        cue(age, 180, "descent", 1f, 0.5f, 1f);
        cue(age, 200, "impact_hit", 1.8f, 0.75f, 1f);
        // The tunnel cue is timed to the camera cut of the WALL shot, so sound and picture change
        // together.
        cue(age, RailgunCameraPath.CUTS[RailgunCameraPath.Shot.WALL.ordinal()], "tunnel", 1.2f, 0.40f, 1f);
        cue(age, 260, "rumble_tail", 2f, 0.5f, 1f);

        // The charge loop starts quiet on first entry and follows alignment through setMix: an
        // alignment of 0.5 gives gain 0.15 and pitch 1.0.
        if (age >= 120 && age < 201) {
            float alignment = (float) RailgunVisualTiming.alignment(age);
            if (charge == null) charge = play("charge_loop", true, 0.01f, 0.7f, 0);
            charge.setMix(0.05f + 0.40f * alignment * alignment, 0.7f + 0.6f * alignment);
        } else if (charge != null) {
            charge.fadeOut();
            charge = null;
        }
        if (age >= 200 && age < 272) {
            if (beam == null) beam = play("beam_loop", true, 0.01f, 0.8f, 0);
            float lock = (float) RailgunVisualTiming.intensity(age);
            // Zero until tick 260, then rising linearly: at age 266, decay is 0.5 and the beam
            // gain is halved.
            float decay = (float) Math.max(0, (age - 260) / 12d);
            beam.setMix((0.12f + 0.30f * lock) * (1 - decay), 0.8f + 0.45f * lock);
        } else if (beam != null) {
            beam.done = true;
            Minecraft.func_71410_x().func_147118_V().func_147683_b(beam);
            owned.remove(beam);
            beam = null;
        }
        // In the last tenth of AFTERMATH, every owned sound fades, cues and loops alike.
        if (phase == LaunchPhase.AFTERMATH && fraction >= 0.9)
            for (LocalSound sound : owned) sound.fadeOut();
        // The next update's cue window starts just after this age, so a cue already played is not
        // repeated.
        previousAge = age;
    }

    public void stop() {
        stopOwned();
        launchId = null;
        previousAge = -1;
    }

    /**
     * Marks each sound done and stops it, then clears the loop references so the next update can
     * start new loops.
     */
    private void stopOwned() {
        for (LocalSound sound : owned) {
            sound.done = true;
            Minecraft.func_71410_x().func_147118_V().func_147683_b(sound);
        }
        owned.clear();
        charge = null;
        beam = null;
    }

    /**
     * Fires only when tick lies after previousAge, at or before age, and at most one tick behind
     * age. For example, previousAge 179.6 and age 180.3 play the tick-180 cues once; the next call
     * has previousAge 180.3 and plays nothing.
     */
    private void cue(double age, double tick, String id, float durationSeconds, float gain, float pitch) {
        if (previousAge < tick && tick <= age && age - tick <= 1) play(id, false, gain, pitch, durationSeconds);
    }

    /**
     * The sound handler's func_147692_c result is passed in each call; hasFinished tracks whether
     * the sound started.
     */
    void prune() {
        owned.removeIf(sound -> sound.hasFinished(
                Minecraft.func_71410_x().func_147118_V().func_147692_c(sound)));
    }

    LocalSound play(String id, boolean loop, float gain, float pitch, float durationSeconds) {
        return playEvent(new ResourceLocation("beyondthespace", "cinematic." + id), loop, gain, pitch, durationSeconds);
    }

    /**
     * The sound is added to owned before it is played, so stop can reach it even if playback never
     * begins.
     */
    LocalSound playEvent(ResourceLocation event, boolean loop, float gain, float pitch, float durationSeconds) {
        LocalSound sound = new LocalSound(event, loop, gain, pitch, durationSeconds);
        owned.add(sound);
        Minecraft.func_71410_x().func_147118_V().func_147682_a(sound);
        return sound;
    }

    /**
     * A sound in the PLAYERS category with no distance attenuation, built with the loop flag given
     * and zero delay. Its volume and pitch fields are then changed by its own tick.
     */
    static final class LocalSound extends PositionedSound implements ITickableSound {
        private float targetVolume, targetPitch;
        private int ticksLeft;
        private boolean fading, done, started;
        private int pendingTicks;

        LocalSound(String id, boolean loop, float gain, float pitch, float durationSeconds) {
            this(new ResourceLocation("beyondthespace", "cinematic." + id),
                    loop, gain, pitch, durationSeconds);
        }

        LocalSound(ResourceLocation event, boolean loop, float gain, float pitch, float durationSeconds) {
            super(event, SoundCategory.PLAYERS);
            field_147659_g = loop;
            field_147665_h = 0;
            field_147666_i = ISound.AttenuationType.NONE;
            field_147662_b = targetVolume = gain;
            field_147663_c = targetPitch = pitch;
            // A one-shot lives ceil(durationSeconds * 20 / pitch) + 4 ticks; 2.4 s at pitch 1 gives
            // 52. Loops get -1 and never expire by count.
            ticksLeft = loop ? -1 : (int) Math.ceil(durationSeconds * 20 / pitch) + 4;
        }

        /**
         * Sets targets only; the tick eases the actual values toward them.
         */
        void setMix(float gain, float pitch) {
            targetVolume = gain;
            targetPitch = pitch;
        }

        void fadeOut() {
            fading = true;
            targetVolume = 0;
        }

        /**
         * A sound counts as finished once it has been seen playing and then not playing. A sound
         * that has not yet started gets a grace count instead.
         */
        boolean hasFinished(boolean playing) {
            if (playing) started = true;
            if (started && !playing) done = true;
            // A sound that never starts is dropped after 100 checks.
            if (!started && ++pendingTicks >= 100) done = true;
            return done;
        }

        @Override
        public void func_73660_a() {
            // Each tick closes 40% of the volume gap, or 50% while fading. From a volume of 0.4, a
            // fade falls below 0.004 after 7 ticks.
            field_147662_b += (targetVolume - field_147662_b) * (fading ? 0.5f : 0.4f);
            field_147663_c += (targetPitch - field_147663_c) * 0.4f;
            if (fading && field_147662_b < 0.004f) done = true;
            // Loops hold -1 and one-shots stop at 0, so the decrement only runs for one-shots with
            // ticks left.
            if (ticksLeft > 0 && --ticksLeft == 0) done = true;
        }

        @Override
        public boolean func_147667_k() {
            return done;
        }
    }
}
