// Stand-in of the host (Forge 14.23.5.2859): handler order, first to last.
package net.minecraftforge.fml.common.eventhandler;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOWEST }
