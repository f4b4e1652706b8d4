package fr.brasabex.beyondthespace.client;

/**
 * The 300-tick timeline of the railgun visuals.
 *
 * <p>Times are animation ticks since fire. Phases are eased with the smoothstep of
 * {@link RailgunCameraPath} rather than switched.
 */
final class RailgunVisualTiming {

    /** Phase ticks. */
    static final double OPENING = 50;
    /**
     * Each phase duration is implied by these ticks: intensity ramps over FOCUS to FOCUSED (60
     * ticks) and the descent takes 20.
     */
    static final double ALIGN = 120;
    static final double DESCENT = 180;
    static final double FOCUS = 200;
    static final double FOCUSED = 260;
    static final double END = 300;

    // --- Opening: the ground tracing ----------------------------------------

    /** Start and end ticks of the tracing sweep. */
    static final double TRACE_START = 4, TRACE_END = 30;

    /** Bearing at which the tracing starts. */
    static final double TRACE_FROM = -Math.PI / 2;

    /** Tick of the first mirror's glint and the spacing between mirrors. */
    static final double GLINT_FIRST = 64, GLINT_STEP = 8;

    /** Spacing between the mirrors' slews and the duration of each slew, in ticks. */
    static final double SLEW_STEP = 6, SLEW_TICKS = 22;

    /** Rest tilt of the mirrors in degrees, see {@code RailgunVisualTiming#tilt}. */
    static final double STOW_TILT = 72;

    /** Mirror configuration, shared with the scene. */
    static final int MIRRORS = 6;
    /**
     * Also where the cone front starts its descent.
     */
    static final double MIRROR_HEIGHT = 640;
    static final double MIRROR_SCALE = 1.6;
    static final double RADIUS = 120;
    static final double SPREAD = 2.4;

    private RailgunVisualTiming() {}

    private static double smooth(double v){ return RailgunCameraPath.smooth(v); }
    private static double clamp(double v){ return RailgunCameraPath.clamp(v); }

    // --- Geometry ---------------------------------------------------------

    /** Bearing of mirror {@code i}: a sixth of a turn apart, starting at a twelfth of a turn. */
    static double mirrorAngle(int i){ return Math.PI / 6 + i * Math.PI / 3; }

    /** Progress of the tracing along its path. */
    static double trace(double age){
        // 0 at tick 4, 1 at tick 30, eased in between.
        return smooth((age - TRACE_START) / (TRACE_END - TRACE_START));
    }

    /** Position of a bearing along the tracing path, in 0-1 starting from {@link #TRACE_FROM}. */
    static double traceFraction(double angle){
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up by a full
        // turn. Mirror 0 at π/6 gives 2π/3, a fraction of 1/3.
        double t = (angle - TRACE_FROM) % (2 * Math.PI);
        return (t < 0 ? t + 2 * Math.PI : t) / (2 * Math.PI);
    }

    /** Designation visibility: fades in at the start and out after the focus. */
    static double designation(double age){
        // Fully visible by tick 4, gone by tick 212.
        return smooth(age / 4.0) * (1 - smooth((age - FOCUS) / 12.0));
    }

    /** Beacon of mirror {@code i}: rises as the tracing reaches its bearing. */
    static double beacon(int i, double age){
        // The beacon rises over 1/14 of the tracing after its bearing; mirror 0 rises while the
        // trace goes from 1/3 to about 0.405.
        double arrival = (trace(age) - traceFraction(mirrorAngle(i))) * 14.0;
        return smooth(arrival) * designation(age);
    }

    /** Rim visibility: on once the tracing starts, off towards the end. */
    static double rim(double age){
        // Off between ticks 288 and 300.
        return smooth((age - TRACE_START) / 2.0) * (1 - smooth((age - 288.0) / 12.0));
    }

    /** Cloud deck visibility: fades in at the start and out during the descent. */
    static double cloudDeck(double age){
        // Gone by tick 200, when the front reaches the ground.
        return smooth(age / 10.0) * (1 - smooth((age - DESCENT) / 20.0));
    }

    /** Radius of the hole opened in the cloud deck. */
    static double cloudHole(double age){
        // Opens from tick 52 to tick 108, up to a radius of 165.
        return 165 * smooth((age - OPENING - 2) / 56.0);
    }

    // --- Alignment --------------------------------------------------------

    /** Tick of the glint of mirror {@code i}. */
    static double glintTick(int i){ return GLINT_FIRST + i * GLINT_STEP; }

    /** Glint of a mirror: a short burst settling to a steady level; zero before its tick. */
    static double glint(int i, double age){
        double t = age - glintTick(i);
        // Rises over 1.5 ticks, then settles towards 0.45 with a 4-tick decay; the last mirror
        // glints at tick 104.
        return t <= 0 ? 0 : Math.min(1, t / 1.5) * (0.45 + 0.55 * Math.exp(-t * 0.25));
    }

    /** Tick at which mirror {@code i} starts to slew. */
    static double slewTick(int i){ return ALIGN + i * SLEW_STEP; }

    /** Slew progress of a mirror, 0 to 1. */
    static double slew(int i, double age){
        // Mirror i slews from 120 + 6i for 22 ticks; the last one is done at tick 172, before the
        // descent.
        return smooth((age - slewTick(i)) / SLEW_TICKS);
    }

    /** Tilt of the model: {@link #STOW_TILT} at rest, zero once slewed. */
    static double tilt(int i, double age){
        return STOW_TILT * (1 - slew(i, age));
    }

    /** Average slew progress of all mirrors. */
    static double alignment(double age){
        double sum = 0;
        for(int i = 0; i < MIRRORS; i++) sum += slew(i, age);
        return sum / MIRRORS;
    }

    /** Flash decaying from the end of a mirror's slew. */
    static double lockFlash(int i, double age){
        double t = age - (slewTick(i) + SLEW_TICKS);
        // 1 at the end of the slew, about 0.135 five ticks later.
        return t < 0 ? 0 : Math.exp(-t * 0.4);
    }

    /** Light on a mirror: glint or slew, fading out after the focus. */
    static double glare(int i, double age){
        // Fades over ticks 260 to 290.
        return Math.max(glint(i, age), slew(i, age)) * (1 - smooth((age - FOCUSED) / 30.0));
    }

    // --- The push ---------------------------------------------------------

    /** Height of the cone front: from the mirrors down to the ground during the descent. */
    static double front(double age){
        double t = clamp((age - DESCENT) / (FOCUS - DESCENT));
        // Quadratic ease-in: at tick 190 the front is at 480; it reaches 0 at FOCUS.
        return MIRROR_HEIGHT * (1 - t * t);
    }

    /** Focus intensity: zero until the focus, full once focused. */
    static double intensity(double age){
        return clamp((age - FOCUS) / (FOCUSED - FOCUS));
    }

    /** Footprint scale: wide before the focus, narrowing to 1 as the intensity grows. */
    static double spread(double age){
        double open = 1 - intensity(age);
        // 2.4 at zero intensity, 1.35 at half, 1 at full.
        return 1 + 1.4 * open * open;
    }

    /** Light of the cone: on from the descent, growing with the intensity, off after focusing. */
    static double light(double age){
        // A floor of 0.22 during the descent, full once focused, gone by about tick 276.
        return smooth((age - DESCENT) / 3.0) * (0.22 + 0.78 * intensity(age))
                * (1 - smooth((age - FOCUSED) / 16.0));
    }

    /** Rotating phase from the descent, accelerating until it is focused. */
    static double chase(double age){
        double t = Math.max(0, age - DESCENT);
        double held = Math.min(t, FOCUSED - DESCENT);
        // The quadratic term stops growing after 80 ticks (25.6 rad); after that the phase
        // advances a steady 0.12 per tick.
        return t * 0.12 + held * held * 0.004;
    }

    /** Strength of a mirror's beam: full when the chase phase faces it, half otherwise. */
    static double shaft(int i, double age){
        double c = Math.max(0, Math.cos(chase(age) - mirrorAngle(i)));
        // Cubing the clamped cosine narrows the peak; mirrors facing away stay at 0.5.
        return 0.5 + 0.5 * c * c * c;
    }

    /** Phase of the three ground rings, each a third of a cycle apart. */
    static double causticPhase(int k, double age){
        // chase and k are never negative, so % 1.0 keeps the phase in 0-1.
        return (chase(age) / Math.PI + k / 3.0) % 1.0;
    }

    /** Radius of a ground ring for its phase: full at 0, shrinking to zero at 1. */
    static double causticRadius(double phase){ return Math.pow(1 - phase, 1.4); }

    // --- Contact ----------------------------------------------------------

    /** Contact flash: full at the focus, decaying after. */
    static double contact(double age){
        // 1 at FOCUS, about 0.08 ten ticks later.
        return age < FOCUS ? 0 : Math.exp(-(age - FOCUS) * 0.25);
    }

    /** Follows the intensity, fading out towards the end. */
    static double glass(double age){
        // Fades over ticks 280 to 300.
        return intensity(age) * (1 - smooth((age - FOCUSED - 20) / 20.0));
    }
}
