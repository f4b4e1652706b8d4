/*
 * Drives entities inside one launch's gravity inversion zone through a timed sequence keyed on the
 * launch's age in ticks. While the age is before IMPACT, `GravityInversionRules.drive` sets each
 * entity's motion, and shear damage is dealt on pulse ticks. At IMPACT, living entities take one
 * collapse hit. After IMPACT, an expanding ring pushes each entity outward once. `update` runs
 * once per tick and skips entities that are ineligible, outside the zone, claimed by a blackhole
 * or in an unloaded chunk. Per-field state tracks the levitated players (released from SLAM on, or
 * by `finish`) and the entities already shocked; each push also arms the fall guard that
 * `protectFall` reads.
 */
package fr.brasabex.beyondthespace.common;

import fr.brasabex.beyondthespace.api.BlockTarget;
import fr.brasabex.beyondthespace.api.GravityInversionRules;
import fr.brasabex.beyondthespace.api.LaunchState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.item.EntityFallingBlock;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.init.MobEffects;
import net.minecraft.init.SoundEvents;
import net.minecraft.network.play.server.SPacketEntityVelocity;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;

final class GravityInversionField {
    /**
     * Both sources bypass armour; SHEAR is dealt on pulse ticks while entities are driven, and
     * COLLAPSE is dealt once at impact.
     */
    static final DamageSource SHEAR = new DamageSource("beyondthespace.inversion").func_76348_h();
    static final DamageSource COLLAPSE = new DamageSource("beyondthespace.collapse").func_76348_h();
    /**
     * Key in the entity's Forge data that holds the world tick until which `protectFall` treats
     * the entity as guarded.
     */
    private static final String FALL_GUARD = "BtsInversionFall";
    /**
     * Ticks added to the current world time on each push, so the guard lasts 100 ticks (5 seconds
     * at 20 ticks per second) after the latest push.
     */
    private static final int FALL_GRACE = 100;

    private final LaunchState state;
    /** Players given levitation by this field. */
    private final Set<EntityPlayerMP> levitated = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Entities already pushed by the post-implosion shockwave. */
    private final Set<Entity> shocked = Collections.newSetFromMap(new IdentityHashMap<>());

    GravityInversionField(LaunchState state) {
        this.state = state;
    }

    /**
     * Runs one tick. `blackholes` is passed to `BlackholeField.ownerAt` so that any entity claimed
     * by one of them is left to that field.
     */
    void update(WorldServer world, long age, List<LaunchState> blackholes) {
        BlockTarget target = state.getTarget();
        double cx = target.getX() + 0.5D;
        double cz = target.getZ() + 0.5D;
        // Cues run before the age cutoff, so sounds play whether or not any entity is in range.
        cue(world, age, target);
        // Past age 370 this field no longer touches entities.
        if (age > 370L) {
            return;
        }
        long now = world.func_82737_E();
        double radius = GravityInversionRules.REACH;
        // The box is only a coarse query bound clamped to heights 0..256; `contains` then applies
        // the zone's exact shape.
        AxisAlignedBB box = new AxisAlignedBB(cx - radius, Math.max(0.0D, target.getY() - GravityInversionRules.FLOOR), cz - radius,
                cx + radius, Math.min(256.0D, target.getY() + GravityInversionRules.CEILING),
                cz + radius);
        boolean pulse = GravityInversionRules.damagePulse(age);
        // The ring radii for the previous tick and this tick bound a band, and entities in that
        // band are reached this tick. For example, if `shock` gives 10 then 12, only horizontal
        // distances in (10, 12] are pushed.
        double ringFrom = GravityInversionRules.shock(age - 1L);
        double ringTo = GravityInversionRules.shock(age);
        for (Entity entity : world.func_72872_a(Entity.class, box)) {
            if (!entity.func_70089_S() || !eligible(entity)) {
                continue;
            }
            if (!GravityInversionRules.contains(target, entity.field_70165_t, entity.field_70163_u,
                    entity.field_70161_v)) {
                continue;
            }
            if (BlackholeField.ownerAt(blackholes, now, entity.field_70165_t, entity.field_70161_v) != null) {
                continue;
            }
            // Skips entities whose chunk (block coordinate shifted right by 4) is not loaded.
            if (world.func_72863_F().func_186026_b(MathHelper.func_76128_c(entity.field_70165_t) >> 4,
                    MathHelper.func_76128_c(entity.field_70161_v) >> 4) == null) {
                continue;
            }
            double dx = entity.field_70165_t - cx;
            double dz = entity.field_70161_v - cz;
            // On the impact tick, living entities only take the collapse hit and are not driven.
            // Non-living entities fall through and are driven as usual.
            if (age == GravityInversionRules.IMPACT && entity instanceof EntityLivingBase) {
                hurt((EntityLivingBase) entity, COLLAPSE, GravityInversionRules.COLLAPSE_DAMAGE);
                continue;
            }
            if (age > GravityInversionRules.IMPACT) {
                // After the implosion, an expanding ring pushes each entity outward once.
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The 3-block minimum keeps entities near the axis out of the push and keeps
                // `shove`'s division by distance away from zero. `shocked.add` returns false for
                // an entity already pushed.
                if (distance > ringFrom && distance <= ringTo && distance > 3.0D && shocked.add(entity)) {
                    shove(entity, dx, dz, distance);
                }
                continue;
            }
            boolean loose = !(entity instanceof EntityLivingBase);
            // Uses the height-map value of the entity's column, so `drive` receives altitude
            // relative to the terrain rather than absolute Y.
            double ground = world.func_189649_b(MathHelper.func_76128_c(entity.field_70165_t),
                    MathHelper.func_76128_c(entity.field_70161_v));
            double[] drive = GravityInversionRules.drive(state.getSeed(), age, dx, entity.field_70163_u - ground, dz,
                    entity.func_145782_y(), loose);
            // A null result means the rules leave this entity alone on this tick.
            if (drive == null) {
                continue;
            }
            // Levitation is granted only before SLAM; from SLAM on, `release` strips it every
            // tick.
            move(world, entity, drive, now, age < GravityInversionRules.SLAM);
            // Shear damage lands only on pulse ticks and only on living entities that `drive`
            // actually moved.
            if (pulse && entity instanceof EntityLivingBase) {
                hurt((EntityLivingBase) entity, SHEAR, GravityInversionRules.PULSE_DAMAGE);
            }
        }
        if (age >= GravityInversionRules.SLAM) {
            release();
        }
    }

    /**
     * Rejects riders, noclip entities, fake players and spectators. Other players, living
     * entities, items, XP orbs, projectiles, fireballs, primed TNT and falling blocks qualify.
     */
    private boolean eligible(Entity entity) {
        if (entity.func_184218_aH() || entity.field_70145_X) {
            return false;
        }
        if (entity instanceof FakePlayer) {
            return false;
        }
        if (entity instanceof EntityPlayer) {
            return !((EntityPlayer) entity).func_175149_v();
        }
        return entity instanceof EntityLivingBase || entity instanceof EntityItem
                || entity instanceof EntityXPOrb || entity instanceof IProjectile
                || entity instanceof EntityFireball || entity instanceof EntityTNTPrimed
                || entity instanceof EntityFallingBlock;
    }

    /**
     * Replaces the entity's motion with the drive velocity rather than adding to it, clears
     * onGround and fall distance, renews the fall guard and syncs the result.
     */
    private void move(WorldServer world, Entity entity, double[] drive, long now, boolean carry) {
        double vx = drive[0];
        double vy = drive[1];
        double vz = drive[2];
        // Stop horizontal drift toward unloaded chunks.
        if (!world.func_175668_a(new BlockPos(entity.field_70165_t + vx * 4.0D, 64.0D,
                entity.field_70161_v + vz * 4.0D), false)) {
            vx = 0.0D;
            vz = 0.0D;
        }
        if (entity instanceof EntityLivingBase) {
            // Knockback resistance weakens the horizontal pull, but never below 35%.
            double hold = 1.0D - ((EntityLivingBase) entity)
                    .func_110148_a(SharedMonsterAttributes.field_111266_c).func_111126_e();
            // Resistance 0 gives factor 1, resistance 0.5 gives 0.35 + 0.65 × 0.5 = 0.675, and
            // resistance 1 or more gives 0.35.
            hold = 0.35D + 0.65D * MathHelper.func_151237_a(hold, 0.0D, 1.0D);
            vx *= hold;
            vz *= hold;
        }
        entity.field_70159_w = vx;
        entity.field_70181_x = vy;
        entity.field_70179_y = vz;
        entity.field_70122_E = false;
        entity.field_70143_R = 0.0F;
        if (entity instanceof EntityFireball) {
            // Fireballs accelerate by their own acceleration fields; align them with the new motion.
            EntityFireball fireball = (EntityFireball) entity;
            // Each acceleration component is a tenth of the matching motion component.
            fireball.field_70232_b = vx * 0.1D;
            fireball.field_70233_c = vy * 0.1D;
            fireball.field_70230_d = vz * 0.1D;
        }
        entity.getEntityData().func_74772_a(FALL_GUARD, now + FALL_GRACE);
        if (entity instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) entity;
            // Flying players are taken out of flight, and their abilities are resent so the client
            // stops flying too.
            if (player.field_71075_bZ.field_75100_b) {
                player.field_71075_bZ.field_75100_b = false;
                player.func_71016_p();
            }
            if (carry) {
                levitate(player);
            }
        }
        sync(entity);
    }

    /**
     * Applies a 12-tick, amplifier-0 levitation with particles hidden when the player has none, or
     * when this field's own effect has under 4 ticks left. A levitation from elsewhere is not
     * overwritten. Refreshes therefore come roughly every 9 ticks while carrying.
     */
    private void levitate(EntityPlayerMP player) {
        PotionEffect current = player.func_70660_b(MobEffects.field_188424_y);
        if (current == null || (current.func_76459_b() < 4 && levitated.contains(player))) {
            player.func_70690_d(new PotionEffect(MobEffects.field_188424_y, 12, 0, false, false));
            levitated.add(player);
        }
    }

    /**
     * Removes levitation only when at most 12 ticks remain (the length `levitate` gives), so
     * longer effects survive. The set is then emptied.
     */
    private void release() {
        for (EntityPlayerMP player : levitated) {
            PotionEffect current = player.func_70660_b(MobEffects.field_188424_y);
            if (current != null && current.func_76459_b() <= 12 && !current.func_188418_e()) {
                player.func_184589_d(MobEffects.field_188424_y);
            }
        }
        levitated.clear();
    }

    /**
     * Ends the field by removing leftover levitation and forgetting which entities were shocked.
     */
    void finish() {
        release();
        shocked.clear();
    }

    /**
     * Adds velocity rather than replacing it. Dividing dx and dz by distance makes the horizontal
     * push SHOCK_PUSH × share × hold long. Share runs from 1 at the centre to 0.4 at SHOCK_RADIUS,
     * and fully knockback-resistant entities get nothing.
     */
    private static void shove(Entity entity, double dx, double dz, double distance) {
        double hold = 1.0D;
        if (entity instanceof EntityLivingBase) {
            hold = 1.0D - ((EntityLivingBase) entity)
                    .func_110148_a(SharedMonsterAttributes.field_111266_c).func_111126_e();
        }
        if (hold <= 0.0D) {
            return;
        }
        // The further out, the weaker the rebound.
        double share = 1.0D - 0.6D * distance / GravityInversionRules.SHOCK_RADIUS;
        double out = GravityInversionRules.SHOCK_PUSH * share * hold / distance;
        entity.func_70024_g(dx * out, GravityInversionRules.SHOCK_LIFT * share * hold, dz * out);
        sync(entity);
    }

    /**
     * Clears hurt immunity so the hit lands even during invulnerability frames, then keeps the
     * larger of the old and new immunity: old 5 with the hit setting 20 gives 20, while a hit that
     * sets nothing leaves 5. The finally block restores it even if the attack throws.
     */
    private static void hurt(EntityLivingBase entity, DamageSource source, float amount) {
        int previousImmunity = entity.field_70172_ad;
        entity.field_70172_ad = 0;
        try {
            entity.func_70097_a(source, amount);
        } finally {
            entity.field_70172_ad = Math.max(previousImmunity, entity.field_70172_ad);
        }
    }

    private static void sync(Entity entity) {
        // The velocity-changed flag lets the server's tracker send the new motion; players whose
        // connection channel is open also get a velocity packet directly.
        entity.field_70133_I = true;
        if (entity instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) entity;
            if (player.field_71135_a != null && player.field_71135_a.func_147362_b().func_150724_d()) {
                player.field_71135_a.func_147359_a(new SPacketEntityVelocity(player));
            }
        }
    }

    /** True while the fall guard set during the inversion is active; clears it once expired. */
    static boolean protectFall(EntityLivingBase entity) {
        if (!entity.getEntityData().func_74764_b(FALL_GUARD)) {
            return false;
        }
        long until = entity.getEntityData().func_74763_f(FALL_GUARD);
        // Example: pushed at tick 1000, so the guard is 1100; this returns true through tick 1100,
        // and the first check after that removes the key.
        if (entity.field_70170_p.func_82737_E() <= until) {
            return true;
        }
        entity.getEntityData().func_82580_o(FALL_GUARD);
        return false;
    }

    /**
     * One-shot sounds keyed to exact ages, with nothing played between them.
     */
    private static void cue(WorldServer world, long age, BlockTarget target) {
        BlockPos at = new BlockPos(target.getX(), target.getY(), target.getZ());
        if (age == 20) {
            play(world, at, SoundEvents.field_187814_ei, 10.0F, 0.5F);
        }
        if (age == GravityInversionRules.ASCENSION) {
            play(world, at, SoundEvents.field_187855_gD, 12.0F, 0.5F);
            play(world, at, SoundEvents.field_193782_bq, 12.0F, 0.4F);
        }
        // One cue at the start of each flip period, with pitch rising by 0.1 per flip index: flip
        // 0 plays at 0.5 and flip 3 at 0.8.
        if (GravityInversionRules.flip(age) >= 0 && (age - GravityInversionRules.ROTATION) % GravityInversionRules.FLIP == 0) {
            play(world, at, SoundEvents.field_187534_aX, 16.0F, 0.5F + 0.1F * GravityInversionRules.flip(age));
            play(world, at, SoundEvents.field_187754_de, 10.0F, 1.4F);
        }
        if (age == GravityInversionRules.SLAM) {
            play(world, at, SoundEvents.field_187525_aO, 16.0F, 0.6F);
        }
        if (age == GravityInversionRules.IMPACT) {
            play(world, at, SoundEvents.field_187539_bB, 16.0F, 0.4F);
            play(world, at, SoundEvents.field_187754_de, 16.0F, 0.5F);
            play(world, at, SoundEvents.field_187752_dd, 16.0F, 0.5F);
        }
    }

    private static void play(WorldServer world, BlockPos at, SoundEvent sound, float volume, float pitch) {
        // With a null player, the sound goes to every nearby player under the players category.
        world.func_184133_a(null, at, sound, SoundCategory.PLAYERS, volume, pitch);
    }
}
