/*
 * Drives the asteroid-pull cinematic's client audio from one age value per call. One-shot cues
 * fire when the age crosses their tick, and four looping beds are started, re-mixed and faded as
 * the age moves through timed windows. All sounds go through one CinematicSoundtrack, which is
 * pruned at the start of each update. previousAge is the shared state that makes every cue
 * edge-triggered, so callers must pass non-decreasing ages. Going backwards or reaching the end
 * stops everything and resets previousAge to -1.
 */
package fr.brasabex.beyondthespace.client;

import fr.brasabex.beyondthespace.api.AsteroidPullerTiming;

final class AsteroidPullerSoundtrack {
    private final CinematicSoundtrack audio = new CinematicSoundtrack();
    private double previousAge = -1.0;
    private CinematicSoundtrack.LocalSound pull;
    private CinematicSoundtrack.LocalSound strain;
    private CinematicSoundtrack.LocalSound drive;
    private CinematicSoundtrack.LocalSound aftermath;

    void update(double age) {
        // Rewinding, or reaching AsteroidPullerTiming.END, silences the audio and resets
        // previousAge to -1 before returning. The next forward call then starts fresh and can fire
        // any cue whose tick lies within one tick below its age.
        if (age < previousAge || age >= AsteroidPullerTiming.END) { stop(); return; }
        // A forward jump restarts the audio so that only cues from the last tick can fire.
        if (previousAge >= 0.0 && age - previousAge > 4.0) { stop(); previousAge = Math.nextDown(age - 1.0); }
        audio.prune();
        cue(age, AsteroidPullerTiming.UPLINK, "electric_snap", 0.32F, 0.32F, 0.75F);
        cue(age, 14, "ascent", 2.7F, 0.28F, 1.25F);
        cue(age, 24, "carrier_warp_open", 2.4F, 0.75F, 1.0F);
        cue(age, 46, "carrier_brake", 2.6F, 0.50F, 1.0F);
        cue(age, 54, "carrier_warp_collapse", 2.0F, 0.60F, 1.0F);
        cue(age, AsteroidPullerTiming.BAY_OPEN, "carrier_bay_open", 2.8F, 0.60F, 1.0F);
        cue(age, AsteroidPullerTiming.RELEASE, "carrier_clamp_release", 1.6F, 0.65F, 1.0F);
        cue(age, 106, "lance_reentry", 2.8F, 0.55F, 1.0F);
        cue(age, AsteroidPullerTiming.RETRO, "lance_retro", 1.8F, 0.60F, 1.0F);
        cue(age, AsteroidPullerTiming.LAND, "lance_touchdown", 2.6F, 0.80F, 1.0F);
        cue(age, AsteroidPullerTiming.ANCHOR, "lance_anchor", 1.4F, 0.60F, 1.0F);
        cue(age, AsteroidPullerTiming.SHIP_SPOOL, "carrier_spool", 3.2F, 0.50F, 1.0F);
        cue(age, 196, "lance_unfold", 2.8F, 0.45F, 1.0F);
        cue(age, 218, "carrier_warp_open", 2.4F, 0.55F, 1.0F);
        cue(age, 237, "carrier_warp_collapse", 2.0F, 0.45F, 1.0F);
        cue(age, 246, "moon_attract_moon_approaching", 11.7F, 0.30F, 1.0F);
        cue(age, AsteroidPullerTiming.CHARGE, "moon_attract_gravity_charge", 2.0F, 0.44F, 1.0F);
        cue(age, 352, "electric_snap", 0.32F, 0.24F, 1.05F);
        cue(age, AsteroidPullerTiming.MAXIMUM_CHARGE, "moon_attract_maximum_charge", 1.0F, 0.44F, 1.0F);
        cue(age, AsteroidPullerTiming.FIRE, "lance_harpoon", 2.6F, 0.85F, 1.0F);
        cue(age, AsteroidPullerTiming.FIRE, "moon_attract_gravity_beam_fire", 3.0F, 0.45F, 1.0F);
        cue(age, AsteroidPullerTiming.LOCK, "tether_lock", 3.4F, 0.85F, 1.0F);
        cue(age, 384, "moon_attract_moon_fragmentation", 4.7F, 0.22F, 0.80F);
        cue(age, AsteroidPullerTiming.ATMOSPHERE, "moon_attract_atmospheric_entry", 5.7F, 0.55F, 1.0F);
        cue(age, 526, "asteroid_sonic_boom", 2.8F, 0.75F, 1.0F);
        cue(age, 530, "moon_attract_moon_fragmentation", 4.7F, 0.25F, 1.0F);
        cue(age, 538, "moon_attract_pre_impact_tension", 1.7F, 0.50F, 1.0F);
        cue(age, AsteroidPullerTiming.SEVER, "tether_snap", 2.4F, 0.80F, 1.0F);
        // Crossing tick 564 calls audio.stop() before the impact cues are played. It also nulls
        // the drive, strain and pull handles so the blocks below neither fade nor re-mix them. The
        // aftermath handle is left as it is.
        if (age >= 564.0 && previousAge < 564.0) { audio.stop(); drive = null; strain = null; pull = null; }
        cue(age, AsteroidPullerTiming.IMPACT, "moon_attract_moon_impact", 6.0F, 0.92F, 1.0F);
        cue(age, AsteroidPullerTiming.SHOCKWAVE, "moon_attract_shockwave_expansion", 4.0F, 0.58F, 1.0F);
        cue(age, AsteroidPullerTiming.DEBRIS, "moon_attract_debris_rain", 8.0F, 0.32F, 1.0F);
        // The carrier drive loop is created quietly on first entry. Its volume is 0.14 times a
        // 10-tick arrival ramp from WARP_EXIT plus 0.24 times a 40-tick spool ramp from
        // SHIP_SPOOL. Its pitch is 0.85 plus 0.45 times that spool ramp.
        if (age >= AsteroidPullerTiming.WARP_EXIT && age < 238.0) {
            if (drive == null) drive = audio.play("carrier_drive_loop", true, 0.01F, 0.85F, 0.0F);
            double arrive = AsteroidPullerScene.smooth((age - AsteroidPullerTiming.WARP_EXIT) / 10.0);
            double spool = AsteroidPullerScene.smooth((age - AsteroidPullerTiming.SHIP_SPOOL) / 40.0);
            drive.setMix((float)(0.14 * arrive + 0.24 * spool), (float)(0.85 + 0.45 * spool));
        } else if (drive != null) { drive.fadeOut(); drive = null; }
        // The gravitational pull loop has no else branch. It ends only through the stop at tick
        // 564 or stop(). Volume and pitch rise together over 160 ticks from LOCK.
        if (age >= AsteroidPullerTiming.LOCK && age < 564.0) {
            if (pull == null) pull = audio.play("moon_attract_moon_gravitational_pull", true, 0.01F, 1.0F, 0.0F);
            float rise = (float)AsteroidPullerScene.smooth((age - AsteroidPullerTiming.LOCK) / 160.0);
            pull.setMix(0.10F + rise * 0.20F, 0.90F + rise * 0.20F);
        }
        // The tether strain loop gets louder and slightly lower-pitched over 120 ticks after LOCK.
        // Outside the LOCK to SEVER window it is faded and dropped, so a later entry creates a new
        // one.
        if (age >= AsteroidPullerTiming.LOCK && age < AsteroidPullerTiming.SEVER) {
            if (strain == null) strain = audio.play("tether_strain_loop", true, 0.01F, 1.0F, 0.0F);
            float load = (float)AsteroidPullerScene.smooth((age - AsteroidPullerTiming.LOCK) / 120.0);
            strain.setMix(0.12F + 0.30F * load, 1.0F - 0.15F * load);
        } else if (strain != null) { strain.fadeOut(); strain = null; }
        // Once started, the aftermath bed is never faded by this method. Instead its volume of
        // 0.22 is scaled down by a 40-tick ramp from FADE.
        if (age >= AsteroidPullerTiming.AFTERMATH) {
            if (aftermath == null) aftermath = audio.play("moon_attract_aftermath_ambience", true, 0.01F, 1.0F, 0.0F);
            aftermath.setMix((float)(0.22 * (1.0 - AsteroidPullerScene.smooth((age - AsteroidPullerTiming.FADE) / 40.0))), 1.0F);
        }
        // Recording the age here makes the next call's cues fire only for ticks after this age.
        previousAge = age;
    }

    /**
     * Fires a one-shot once when the age crosses the tick, but only if the age is at most one tick
     * past it. Example: previousAge 23.6 and age 24.4 fire the tick-24 cue. The next call, with
     * previousAge 24.4, does not fire it again.
     */
    private void cue(double age, int tick, String name, float duration, float volume, float pitch) { if (previousAge < tick && age >= tick && age - tick <= 1.0) audio.play(name, false, volume, pitch, duration); }
    /**
     * Full reset: stops the mixer, forgets every loop handle and sets previousAge to -1, so the
     * next update treats its age as a fresh start.
     */
    void stop() { audio.stop(); previousAge = -1.0; aftermath = null; drive = null; strain = null; pull = null; }
}
