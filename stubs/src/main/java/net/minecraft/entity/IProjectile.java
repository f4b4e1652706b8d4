// Stand-in of the host (Minecraft 1.12.2): a thrown or shot entity.
package net.minecraft.entity;

public interface IProjectile {
}
