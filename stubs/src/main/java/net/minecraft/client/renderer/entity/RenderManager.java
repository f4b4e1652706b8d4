// Stand-in of the host (Minecraft 1.12.2): picks each entity's renderer and draws it relative to the camera.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;

public class RenderManager {
    public Entity field_78734_h;
    private double renderPosX;
    private double renderPosY;
    private double renderPosZ;
    private final Render<Entity> plain = new Render<>(this);
    private final RenderLivingBase<EntityLivingBase> living = new RenderLivingBase<>(this);
    private final RenderPlayer player = new RenderPlayer(this);

    /** Takes the world and the entity the camera views from for the frame. */
    public void func_180597_a(World world, FontRenderer font, Entity view, Entity pointed, GameSettings options,
                              float partialTicks) {
        field_78734_h = view;
    }

    /** Where the camera is: entities are drawn at their position less this one. */
    public void func_178628_a(double x, double y, double z) {
        renderPosX = x;
        renderPosY = y;
        renderPosZ = z;
    }

    /**
     * Within 64 blocks per unit of the box's mean edge of the camera at (x, y, z), and with its box
     * in the frustum.
     */
    public boolean func_178635_a(Entity entity, Frustum camera, double x, double y, double z) {
        AxisAlignedBB box = entity.func_174813_aQ();
        double edge = (box.field_72336_d - box.field_72340_a + box.field_72337_e - box.field_72338_b
                + box.field_72334_f - box.field_72339_c) / 3;
        if (Double.isNaN(edge) || edge <= 0) edge = 1;
        double range = edge * 64;
        double dx = entity.field_70165_t - x, dy = entity.field_70163_u - y, dz = entity.field_70161_v - z;
        return dx * dx + dy * dy + dz * dz < range * range && camera.contains(box);
    }

    /** Draws the entity at its position interpolated between the last tick and this one. */
    @SuppressWarnings("unchecked")
    public void func_188388_a(Entity entity, float partialTicks, boolean hideDebugBox) {
        double x = entity.field_70142_S + (entity.field_70165_t - entity.field_70142_S) * partialTicks;
        double y = entity.field_70137_T + (entity.field_70163_u - entity.field_70137_T) * partialTicks;
        double z = entity.field_70136_U + (entity.field_70161_v - entity.field_70136_U) * partialTicks;
        float yaw = entity.field_70126_B + (entity.field_70177_z - entity.field_70126_B) * partialTicks;
        Render<Entity> render = entity instanceof EntityPlayer ? (Render<Entity>) (Render<?>) player
                : entity instanceof EntityLivingBase ? (Render<Entity>) (Render<?>) living : plain;
        render.doRender(entity, x - renderPosX, y - renderPosY, z - renderPosZ, yaw, partialTicks);
    }

    /** No renderer here has a second (multipass) model. */
    public boolean func_188390_b(Entity entity) {
        return false;
    }

    public void func_188389_a(Entity entity, float partialTicks) {
    }
}
