// Stand-in of the host (Minecraft 1.12.2): a living entity: health, hurt-resistance timer, gravity, falls, effects, death.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.init.MobEffects;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public abstract class EntityLivingBase extends Entity {
    private final Map<IAttribute, IAttributeInstance> attributes = new IdentityHashMap<>();
    private final Map<Potion, PotionEffect> effects = new IdentityHashMap<>();
    private float health;
    private float lastDamage;
    protected ItemStack mainHand = ItemStack.field_190927_a;
    protected ItemStack offHand = ItemStack.field_190927_a;
    public int field_70725_aQ;
    public float field_70761_aq, field_70760_ar;
    public boolean elytraFlying;

    public EntityLivingBase(World world) {
        super(world);
        health = func_110138_aP();
    }

    public IAttributeInstance func_110148_a(IAttribute attribute) {
        return attributes.computeIfAbsent(attribute, IAttributeInstance.Simple::new);
    }

    /** Alive means not removed and health above zero. */
    @Override public boolean func_70089_S() { return !field_70128_L && health > 0.0F; }

    public float func_110143_aJ() { return health; }
    public float func_110138_aP() { return (float) func_110148_a(SharedMonsterAttributes.MAX_HEALTH).func_111126_e(); }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(func_110138_aP(), value)); }

    public ItemStack func_184614_ca() { return mainHand; }
    public ItemStack func_184592_cb() { return offHand; }
    public ItemStack func_184586_b(EnumHand hand) { return hand == EnumHand.OFF_HAND ? func_184592_cb() : func_184614_ca(); }
    public boolean func_184613_cA() { return elytraFlying; }
    public boolean func_70608_bn() { return false; }

    public PotionEffect func_70660_b(Potion potion) { return effects.get(potion); }
    public void func_70690_d(PotionEffect effect) { effects.put(effect.getPotion(), effect); }
    public void func_184589_d(Potion potion) { effects.remove(potion); }
    public Iterable<PotionEffect> activeEffects() { return new ArrayList<>(effects.values()); }

    /** Whether this source cannot hurt the entity at all. */
    protected boolean isInvulnerableTo(DamageSource source) { return false; }

    /**
     * A hit within the first half of the 20-tick hurt-resistance timer only deals what exceeds the
     * hit that started the timer.
     */
    @Override public boolean func_70097_a(DamageSource source, float amount) {
        // No armour, absorption or resistance reduces the hit here, and Forge's LivingAttackEvent
        // and LivingHurtEvent are not posted, unlike Minecraft.
        if (field_70170_p.field_72995_K || isInvulnerableTo(source) || health <= 0.0F) return false;
        float dealt;
        if (field_70172_ad > 10) {
            if (amount <= lastDamage) return false;
            dealt = amount - lastDamage;
        } else {
            dealt = amount;
            field_70172_ad = 20;
        }
        lastDamage = amount;
        health = Math.max(0.0F, health - dealt);
        System.out.println("[damage] " + describe() + " " + dealt + " " + source + " -> " + health);
        if (health <= 0.0F) onDeath(source);
        return true;
    }

    protected void onDeath(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        System.out.println("[death] " + describe() + " by " + source);
    }

    @Override public void fall(float distance, float damageMultiplier) {
        LivingFallEvent event = new LivingFallEvent(this, distance, damageMultiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        // Minecraft also subtracts jump boost levels from the distance; here a 5-block fall at
        // multiplier 1 gives ceil(2) = 2 damage regardless.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage > 0) func_70097_a(DamageSource.FALL, damage);
    }

    @Override public void func_70071_h_() {
        onEntityUpdate();
        if (field_70172_ad > 0) field_70172_ad--;
        for (Iterator<PotionEffect> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
        if (health <= 0.0F) {
            // Minecraft also drops experience and spawns death particles when this count reaches
            // 20.
            if (++field_70725_aQ >= 20) removeAfterDeath();
            return;
        }
        field_70760_ar = field_70761_aq;
        field_70761_aq = field_70177_z;
        if (!func_184218_aH()) travel();
    }

    /** Removes the body once the death animation ends. */
    protected void removeAfterDeath() { setDead(); }

    /** Flying entities keep height; levitation lifts; otherwise gravity. Motion is applied, then damped. */
    protected void travel() {
        PotionEffect levitation = func_70660_b(MobEffects.field_188424_y);
        move(field_70159_w, field_70181_x, field_70179_y);
        double friction = field_70122_E ? 0.546D : 0.91D;
        if (isFlyingNow()) {
            field_70181_x *= 0.6D;
        } else if (levitation != null) {
            field_70181_x += (0.05D * (levitation.getAmplifier() + 1) - field_70181_x) * 0.2D;
            field_70143_R = 0.0F;
        } else {
            if (!func_189652_ae()) field_70181_x -= 0.08D;
            field_70181_x *= 0.98D;
        }
        field_70159_w *= friction;
        field_70179_y *= friction;
    }

    /** Whether the entity flies this tick (players with flight turned on). */
    protected boolean isFlyingNow() { return false; }

    @Override protected void func_70088_a() {}

    @Override protected void func_70037_a(NBTTagCompound compound) {
        if (compound.func_74764_b("Health")) health = compound.func_74760_g("Health");
    }

    @Override protected void func_70014_b(NBTTagCompound compound) {
        // Only health is saved; Minecraft also saves attributes, active effects and hurt and death
        // times.
        compound.func_74776_a("Health", health);
    }
}
