// Stand-in of the host (Minecraft 1.12.2): the pause menu Escape opens in game.
package net.minecraft.client.gui;

public class GuiIngameMenu extends GuiScreen {
}
