/*
 * Plays the black hole launch audio for the launch named by the given LaunchState. It plays an
 * ascent cue at age 60 and a reveal cue when space strength first exceeds 0.01. It also mixes
 * three looping beds from the caller's space strength, pull and entry values, then a horizon cue
 * and a return cue at the end. A new launch id resets everything. released silences later updates
 * for that launch, and suspended records a cut caused by a null state, so finish skips the return
 * cue.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.UUID;

final class BlackholeSoundtrack {
    private final CinematicSoundtrack audio = new CinematicSoundtrack();
    private UUID launchId;
    private double previousAge = -1.0;
    private boolean wasInSpace;
    private boolean crossed;
    private boolean released;
    private boolean suspended;
    private CinematicSoundtrack.LocalSound space;
    private CinematicSoundtrack.LocalSound accretion;
    private CinematicSoundtrack.LocalSound tidal;

    void update(LaunchState state, double age, double spaceStrength, double pull, double entry, boolean revealComplete) {
        audio.prune();
        // A missing state cuts the loops unless the launch has already been released, leaving the
        // one-shot return cue untouched.
        if (state == null) {
            if (!released) suspend();
            return;
        }
        // launchId starts null, so the first state always resets. previousAge is placed just below
        // age minus one so the age-60 cue can still fire if age is at most one past 60.
        if (!state.getLaunchId().equals(launchId)) {
            stop();
            launchId = state.getLaunchId();
            previousAge = Math.nextDown(age - 1.0);
        }
        if (released) return;
        suspended = false;
        // The ascent cue fires only on the update that crosses age 60, and only within one unit of
        // it.
        if (previousAge < 60.0 && age >= 60.0 && age - 60.0 <= 1.0) audio.play("blackhole_ascent", false, 0.48F, 1.0F, 3.0F);
        if (spaceStrength > 0.01 && !wasInSpace) {
            wasInSpace = true;
            audio.play("blackhole_reveal", false, 0.40F, 1.0F, 4.0F);
        }
        if (wasInSpace) {
            if (age >= 740.0) {
                finish(state.getLaunchId());
                return;
            }
            if (space == null) {
                space = audio.play("blackhole_space_bed", true, 0.01F, 1.0F, 0.0F);
                accretion = audio.play("blackhole_accretion", true, 0.01F, 1.0F, 0.0F);
                tidal = audio.play("blackhole_tidal", true, 0.01F, 1.0F, 0.0F);
            }
            // Entry affects the mix only after the reveal has finished; before that, collapse is
            // 0.
            double collapse = revealComplete ? entry : 0.0;
            // Fades every bed out between ages 700 and 740. For example, at age 720 smooth gives
            // 0.5, so ending is 0.5.
            double ending = 1.0 - BlackholeVisualMath.smooth((age - 700.0) / 40.0);
            float strength = (float)(spaceStrength * ending);
            space.setMix(strength * 0.12F * (float)(1.0 - collapse * 0.85), (float)(1.0 - collapse * 0.06));
            accretion.setMix(strength * 0.28F * (float)(1.0 - collapse * 0.92), (float)(1.0 - pull * 0.12 - collapse * 0.08));
            tidal.setMix(strength * 0.24F * (float)(pull * (1.0 - collapse * 0.85)), (float)(1.0 + pull * 0.08 - collapse * 0.16));
            // The horizon cue plays at most once per launch, because crossed is only cleared by
            // stop().
            if (revealComplete && entry >= 0.65 && !crossed && age < 700.0) { crossed = true; audio.play("blackhole_horizon", false, 0.55F, 1.0F, 3.0F); }
        }
        // Taking the maximum keeps previousAge from moving backwards, so a lower age cannot re-arm
        // the age-60 cue.
        previousAge = Math.max(previousAge, age);
    }

    void finish(UUID id) {
        // Ignores other launches, launches that never reached space, and repeat calls. This makes
        // the return cue play at most once.
        if (!id.equals(launchId) || !wasInSpace || released) return;
        audio.stop();
        space = accretion = tidal = null;
        released = true;
        if (!suspended) audio.play("blackhole_return", false, 0.38F, 1.0F, 3.5F);
    }

    void suspend() { audio.stop(); space = accretion = tidal = null; suspended = true; }
    void stop() { audio.stop(); launchId = null; previousAge = -1.0; suspended = released = crossed = wasInSpace = false; space = accretion = tidal = null; }
}
