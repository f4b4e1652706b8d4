// Stand-in of the host (Forge 14.23.5.2859): a mouse button going down or up; canceling keeps it from the game.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class MouseEvent extends Event {
    private final int button;

    public MouseEvent(int button) {
        this.button = button;
    }

    public int getButton() {
        return button;
    }
}
