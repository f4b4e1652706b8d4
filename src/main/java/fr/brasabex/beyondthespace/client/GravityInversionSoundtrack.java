/*
 * Drives the cinematic's sound from an age passed in on each update, and that age is expected to
 * rise. Two looping layers, bed and strain, start on demand and have their mix eased on every
 * call. One-shots fire when their beat falls between the previous age and the current one. An age
 * that goes backwards or reaches END stops everything and resets; stop does the same, so the next
 * update counts as the first.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.GravityInversionRules;

/** Sound of the Gravity Inversion cinematic, one cue per beat of the fall. */
final class GravityInversionSoundtrack {

    private final CinematicSoundtrack audio = new CinematicSoundtrack();
    /**
     * -1 marks that no update has run yet. While it holds, cue still plays beats up to 6 ticks
     * old.
     */
    private double previousAge = -1.0;
    private CinematicSoundtrack.LocalSound bed;
    private CinematicSoundtrack.LocalSound strain;

    void update(double age) {
        if (age < previousAge || age >= GravityInversionRules.END) {
            stop();
            return;
        }
        // After a jump forward, drop the loops and only replay the latest cues.
        if (previousAge >= 0.0 && age - previousAge > 4.0) {
            silence();
            // nextDown(age - 1) lets only beats in [age - 1, age] fire. For example, a jump from
            // 40 to 50 replays only cues at 49 to 50.
            previousAge = Math.nextDown(age - 1.0);
        }
        audio.prune();

        if (age < GravityInversionRules.COLLAPSE) {
            if (bed == null) {
                bed = audio.play("blackhole_space_bed", true, 0.01f, 0.55f, 0f);
            }
            // Volume is 0.08 + 0.16 * toll: 0.08 at toll 0 and 0.24 at toll 1.
            float toll = (float) GravityInversionRules.smooth(age / GravityInversionRules.COLLAPSE);
            bed.setMix(0.08f + 0.16f * toll, 0.55f + 0.2f * toll);
        }
        if (age >= GravityInversionRules.ASCENSION && age < GravityInversionRules.COLLAPSE) {
            if (strain == null) {
                strain = audio.play("tether_strain_loop", true, 0.01f, 0.6f, 0f);
            }
            // Load eases over the 220 ticks after ASCENSION.
            float load = (float) GravityInversionRules.smooth((age - GravityInversionRules.ASCENSION) / 220.0);
            strain.setMix(0.08f + 0.26f * load, 0.6f + 0.35f * load);
        }

        cue(age, 2, "blackhole_reveal", 4f, 0.42f, 0.62f);
        for (int i = 0; i < 5; i++) {
            cue(age, 8 + i * 13, "electric_snap", 0.32f, 0.18f + 0.04f * i, 0.5f + 0.08f * i);
        }
        cue(age, 36, "moon_attract_gravity_charge", 5f, 0.42f, 0.72f);
        cue(age, GravityInversionRules.ASCENSION, "moon_attract_moon_gravitational_pull", 8f, 0.55f, 0.8f);
        cue(age, 82, "asteroid_sonic_boom", 3f, 0.32f, 0.55f);
        cue(age, 120, "blackhole_tidal", 3.75f, 0.42f, 0.74f);
        cue(age, 170, "blackhole_horizon", 3f, 0.3f, 0.62f);
        // One snap per flip beat.
        for (int k = 0; k < GravityInversionRules.FLIPS; k++) {
            double beat = GravityInversionRules.ROTATION + k * GravityInversionRules.FLIP;
            cue(age, beat, "tether_snap", 2f, 0.75f, 0.8f + 0.1f * k);
            cue(age, beat, "asteroid_sonic_boom", 3f, 0.5f, 0.7f + 0.08f * k);
            cue(age, beat + 1, "electric_snap", 0.32f, 0.4f, 1.1f + 0.15f * k);
        }
        cue(age, 206, "blackhole_horizon", 3f, 0.34f, 0.8f);
        cue(age, 284, "moon_attract_pre_impact_tension", 1.7f, 0.6f, 1.05f);

        // The loops drop once, when COLLAPSE is crossed. This step sits before the COLLAPSE cues,
        // so the tunnel one-shot started in the same update is not cut off.
        if (age >= GravityInversionRules.COLLAPSE && previousAge < GravityInversionRules.COLLAPSE) {
            silence();
        }
        cue(age, GravityInversionRules.COLLAPSE, "tunnel", 1.2f, 0.3f, 0.45f);
        cue(age, GravityInversionRules.SLAM, "kinetic_hammer_fall", 2f, 0.85f, 0.8f);
        cue(age, GravityInversionRules.SLAM, "descent", 1.1f, 0.6f, 0.7f);

        cue(age, GravityInversionRules.IMPACT, "impact_hit", 2f, 1f, 0.5f);
        cue(age, GravityInversionRules.IMPACT, "kinetic_hammer_impact", 3f, 0.95f, 0.6f);
        cue(age, GravityInversionRules.IMPACT, "moon_attract_moon_impact", 6f, 0.7f, 0.72f);
        cue(age, GravityInversionRules.IMPACT, "cannon_shot", 2f, 0.6f, 0.42f);
        cue(age, 320, "moon_attract_shockwave_expansion", 4f, 0.62f, 0.75f);
        cue(age, 326, "moon_attract_debris_rain", 6f, 0.4f, 0.9f);
        cue(age, 332, "rumble_tail", 2.6f, 0.5f, 0.6f);
        cue(age, 342, "moon_attract_aftermath_ambience", 8f, 0.3f, 0.8f);

        // Stored last, so every cue above compares against the previous update's age.
        previousAge = age;
    }

    /** Plays a one-shot once its beat is crossed; the first update accepts later arrivals. */
    private void cue(double age, double beat, String name,
                     float seconds, float volume, float pitch) {
        // Example: a first update at age 7 still plays the beat-2 reveal (7 - 2 = 5, within 6). A
        // first update at age 9 skips it.
        double linger = previousAge < 0 ? 6.0 : 1.0;
        if (previousAge < beat && beat <= age && age - beat <= linger) {
            audio.play(name, false, volume, pitch, seconds);
        }
    }

    private void silence() {
        audio.stop();
        bed = null;
        strain = null;
    }

    void stop() {
        silence();
        previousAge = -1.0;
    }
}
