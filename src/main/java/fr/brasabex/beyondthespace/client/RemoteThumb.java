package fr.brasabex.beyondthespace.client;

/**
 * The thumb on the remote's face, in model units: it rests above the rim of the dial pad on the
 * hand's side, hovers over the focused key, and presses keys, which sink by their travel, spring
 * back and flash.
 */
final class RemoteThumb {

    /**
     * From the touch, a press sinks its key and lets it back up within this time; SkillMenu closes
     * 0.22 s after a select.
     */
    static final double PRESS_SECONDS = 0.2;
    /** Time constant of a key's flash; SkillMenu stops drawing it below 0.02, about 1 s later. */
    static final double FLASH_SECONDS = 0.25;
    /** Gap between the tip and a hovered key's top; SkillMenu's contact ring grows past it. */
    static final double HOVER = 0.55;
    /** Resting tip above hover height (lift 1 in SkillMenu); travel lifts the tip by up to it. */
    static final double LIFT = 0.85;
    /** Resting tip height: a key's top, then hover and lift. */
    static final double REST = RemoteKey.FACE + RemoteKey.CAP + HOVER + LIFT;
    /** The tip touches a cap when this close above it. */
    static final double TOUCH = 0.05;
    /** Rate per second at which the tip closes on its target. */
    static final double FOLLOW = 24;

    /** Per-key press depth 0..1, indexed by ordinal. */
    final float[] depress = new float[RemoteKey.KEYS.length];
    /** Per-key flash 0..1, indexed by ordinal. */
    final float[] flash = new float[RemoteKey.KEYS.length];
    /** +1 for a right hand, -1 for a left one; mirrors the resting tip. */
    int side = 1;

    private final double[] tip = {RemoteKey.PAD_X + RemoteKey.PAD_RADIUS, RemoteKey.PAD_Y, REST};
    private RemoteKey hovered, pressed;
    private double held;

    void press(RemoteKey key){
        pressed = key;
        held = 0;
    }

    /** Null sends the thumb back to rest. */
    void hover(RemoteKey key){
        hovered = key;
    }

    void side(int value){
        side = value < 0 ? -1 : 1;
    }

    double[] tip(){
        return tip.clone();
    }

    void update(double dt){
        double ease = Math.exp(-dt * FOLLOW);
        double[] to = target();
        for(int i = 0; i < 3; i++) tip[i] += (to[i] - tip[i]) * (1 - ease);
        float fade = (float) Math.exp(-dt / FLASH_SECONDS);
        for(int i = 0; i < flash.length; i++) flash[i] *= fade;
        // The press runs from the moment the tip touches the key's cap, which flashes and then
        // carries the tip down and back up.
        if(pressed != null && (held > 0
                || pressed.contains(tip[0], tip[1]) && tip[2] <= pressed.top(0) + TOUCH)){
            if(held == 0) flash[pressed.ordinal()] = 1;
            held += dt;
            if(held >= PRESS_SECONDS) pressed = null;
            else tip[2] = pressed.top(depth());
        }
        // A key let go springs back as fast as the tip leaves it.
        for(int i = 0; i < depress.length; i++) depress[i] *= ease;
        if(pressed != null) depress[pressed.ordinal()] = (float) depth();
    }

    /** Depth of the pressed key: down and up on a half sine. */
    private double depth(){
        return Math.sin(Math.PI * held / PRESS_SECONDS);
    }

    /** Where the tip is heading: down onto the pressed key, above the hovered key, or to rest. */
    private double[] target(){
        RemoteKey key = pressed != null ? pressed : hovered;
        if(key == null) return new double[]{RemoteKey.PAD_X + side * RemoteKey.PAD_RADIUS, RemoteKey.PAD_Y, REST};
        // Far from the key, the tip lifts to clear the keys on its way.
        double far = Math.min(1, Math.hypot(key.x - tip[0], key.y - tip[1]) / RemoteKey.PAD_RADIUS);
        // A pressing tip aims at the key's bottom, so it touches the cap without slowing down.
        double z = key == pressed ? key.top(1) : key.top(0) + HOVER;
        return new double[]{key.x, key.y, z + LIFT * far};
    }
}
