/*
 * Plays timed sounds for the supernova from repeated age updates. update compares each age with
 * previousAge so every one-shot cue fires once, when age crosses its tick. The looping bed and
 * charge sounds are remixed by age, and all audio stops at SILENCE and HAND_OFF. Age going
 * backwards, or reaching END, stops everything and resets; a forward jump of more than 4 restarts
 * audio.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.SupernovaTiming;

/** Timed sound cues for the supernova sequence. */
final class SupernovaSoundtrack {
    static final double INHALE = 306.0;
    static final double SILENCE = 319.0;
    static final double HAND_OFF = 396.0;

    private final CinematicSoundtrack audio = new CinematicSoundtrack();
    /**
     * -1 means no earlier update, so the first call can fire any cue whose tick is at most 1
     * behind age.
     */
    private double previousAge = -1.0;
    private CinematicSoundtrack.LocalSound charge;
    private CinematicSoundtrack.LocalSound bed;
    private CinematicSoundtrack.LocalSound tension;

    void update(double age) {
        // Age moving backward or reaching END resets through stop; the next update starts fresh.
        if (age < previousAge || age >= SupernovaTiming.END) {
            stop();
            return;
        }
        if (previousAge >= 0.0D && age - previousAge > 4.0D) {
            // After a large jump, restart cleanly and only replay cues from the last second.
            audio.stop();
            charge = null;
            bed = null;
            tension = null;
            // previousAge is set just below age minus 1 so that cues from the last second still
            // count as crossed. A jump from 90 to 100 replays cues at ticks 99 through 100 only.
            previousAge = Math.nextDown(age - 1.0D);
        }
        audio.prune();

        float charging = (float) SupernovaVisuals.heat(age);
        if (age >= SupernovaTiming.STAR && age < SILENCE) {
            if (bed == null) {
                bed = audio.play("blackhole_space_bed", true, 0.010F, 0.70F, 0.0F);
            }
            // distantStar rises by 1 every 59 ticks past SHOCK_REVIVAL and is not clamped. At 59
            // ticks the bed mix is 0.22 and 0.58.
            float distantStar = (float) Math.max(0.0D, (age - SupernovaTiming.SHOCK_REVIVAL) / 59.0D);
            bed.setMix(0.10F + 0.12F * distantStar, 0.70F - 0.12F * distantStar);
        }
        if (age >= SupernovaTiming.STAR && age < INHALE) {
            if (charge == null) {
                charge = audio.play("charge_loop", true, 0.010F, 0.70F, 0.0F);
            }
            charge.setMix(0.045F + charging * 0.060F, 0.60F + charging * 0.16F);
        }
        // The charge loop fades rather than stopping abruptly, and only in the update that crosses
        // INHALE.
        if (age >= INHALE && previousAge < INHALE && charge != null) {
            charge.fadeOut();
            charge = null;
        }

        cue(age, SupernovaTiming.STAR, "blackhole_reveal", 4.0F, 0.42F, 0.72F);
        cue(age, SupernovaTiming.COLLAPSE, "blackhole_tidal", 3.75F, 0.38F, 0.78F);
        cue(age, 220.0D, "electric_snap", 0.32F, 0.22F, 0.60F);
        cue(age, SupernovaTiming.SHOCK_REVIVAL, "moon_attract_gravity_charge", 5.0F, 0.42F, 0.86F);
        // tension is started only when INHALE is crossed at most 1 tick late, and its mix then
        // follows the inhale curve.
        if (previousAge < INHALE && INHALE <= age && age - INHALE <= 1.0D) {
            // Played once, not looped; its mix follows the inhale curve below.
            tension = audio.play("moon_attract_pre_impact_tension", false, 0.55F, 1.20F, 1.70F);
        }
        if (tension != null && age >= INHALE) {
            tension.setMix(0.55F + 0.35F * (float) SupernovaVisuals.inhale(age),
                    1.20F + 0.25F * (float) SupernovaVisuals.inhale(age));
        }

        // Escalate quickly, then hold a short absolute silence before the impact.
        cue(age, 312.0D, "electric_snap", 0.32F, 0.30F, 0.90F);
        cue(age, 315.0D, "electric_snap", 0.32F, 0.36F, 1.20F);
        cue(age, 317.5D, "electric_snap", 0.32F, 0.42F, 1.60F);
        cue(age, 318.0D, "moon_attract_maximum_charge", 1.0F, 0.50F, 1.30F);
        // Crossing SILENCE stops every sound; the bed is not restarted because its block requires
        // age below SILENCE.
        if (age >= SILENCE && previousAge < SILENCE) {
            silence();
        }

        // All three DETONATE cues fire in the same update.
        cue(age, SupernovaTiming.DETONATE, "impact_hit", 2.0F, 1.0F, 0.55F);
        cue(age, SupernovaTiming.DETONATE, "cannon_shot", 2.0F, 0.72F, 0.50F);
        cue(age, SupernovaTiming.DETONATE, "moon_attract_moon_impact", 6.0F, 0.62F, 0.82F);
        cue(age, 323.0D, "moon_attract_shockwave_expansion", 4.0F, 0.60F, 0.80F);
        cue(age, 330.0D, "rumble_tail", 2.6F, 0.50F, 0.66F);
        cue(age, 354.0D, "blackhole_horizon", 3.0F, 0.30F, 0.70F);
        cue(age, SupernovaTiming.WORLD_RETURN, "warp", 2.6F, 0.45F, 0.78F);
        cue(age, 390.0D, "descent", 1.1F, 0.42F, 0.85F);
        if (age >= HAND_OFF && previousAge < HAND_OFF) {
            silence();
        }
        // Age is stored last so every crossing check in this call compares against the previous
        // update.
        previousAge = age;
    }

    private void cue(double age, double tick, String key, float duration,
            float volume, float pitch) {
        // A cue fires only if its tick was crossed in this update and is no more than 1 tick
        // behind age; a cue skipped by a larger step is dropped.
        if (previousAge < tick && tick <= age && age - tick <= 1.0D) {
            audio.play(key, false, volume, pitch, duration);
        }
    }

    private void silence() {
        audio.stop();
        charge = null;
        bed = null;
        tension = null;
    }

    void stop() {
        silence();
        // Resetting previousAge makes the next update behave like a first call.
        previousAge = -1.0D;
    }
}
