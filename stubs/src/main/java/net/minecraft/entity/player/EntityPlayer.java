// Stand-in of the host (Minecraft 1.12.2 + Forge): a player: inventory, abilities, messages, drops.
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumHandSide;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    /** Forge: the part of getEntityData() that survives death and respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public InventoryPlayer field_71071_by = new InventoryPlayer();
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    private final String name;
    private boolean sleeping;

    public EntityPlayer(World world, String name) {
        super(world);
        this.name = name;
        func_70105_a(0.6F, 1.8F);
    }

    @Override public String getName() { return name; }

    /**
     * Minecraft also lowers the eyes while sleeping or gliding with an elytra.
     */
    @Override public float func_70047_e() { return func_70093_af() ? 1.54F : 1.62F; }

    @Override public ItemStack func_184614_ca() { return field_71071_by.getCurrentItem(); }
    @Override public ItemStack func_184592_cb() { return field_71071_by.offHand; }

    public boolean func_184812_l_() { return field_71075_bZ.isCreativeMode; }
    public abstract boolean func_175149_v();

    public EnumHandSide func_184591_cq() { return EnumHandSide.RIGHT; }

    @Override public boolean func_70608_bn() { return sleeping; }
    public void func_70999_a(boolean immediately, boolean updateWorld, boolean setSpawn) { sleeping = false; }

    public abstract void func_146105_b(ITextComponent message, boolean actionBar);

    /** Tells the client the abilities changed. */
    public void func_71016_p() {}

    /** Throws a stack from the player's eyes into the world. */
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        if (stack.func_190926_b()) return null;
        // No random spread, pickup delay or Forge toss event, which Minecraft and Forge apply to
        // tossed stacks.
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + func_70047_e() - 0.3D, field_70161_v, stack.copy());
        net.minecraft.util.math.Vec3d look = func_70676_i(1.0F);
        item.field_70159_w = look.field_72450_a * 0.3D;
        item.field_70181_x = look.field_72448_b * 0.3D + 0.1D;
        item.field_70179_y = look.field_72449_c * 0.3D;
        field_70170_p.spawnEntity(item);
        System.out.println("[drop] " + describe() + " dropped " + stack + " as " + item.describe());
        return item;
    }

    /** Creative and spectator abilities block all damage except what harms creative players. */
    @Override protected boolean isInvulnerableTo(DamageSource source) {
        return field_71075_bZ.disableDamage && !source.canHarmInCreative();
    }

    /** Players that may fly take no fall damage and fire no fall event. */
    @Override public void fall(float distance, float damageMultiplier) {
        // Forge posts PlayerFlyableFallEvent in the flying case; this stub posts nothing.
        if (!field_71075_bZ.field_75101_c) super.fall(distance, damageMultiplier);
    }

    @Override protected boolean isFlyingNow() { return field_71075_bZ.field_75100_b; }

    @Override protected void onDeath(DamageSource source) {
        super.onDeath(source);
        if (func_110143_aJ() <= 0.0F) {
            // Drops everything even when the keepInventory rule is on, and posts no
            // PlayerDropsEvent.
            for (ItemStack stack : field_71071_by.clear()) func_71019_a(stack, true);
        }
    }

    @Override protected void func_70037_a(NBTTagCompound compound) {
        super.func_70037_a(compound);
        field_71071_by.read(compound);
        field_71075_bZ.read(compound);
    }

    @Override protected void func_70014_b(NBTTagCompound compound) {
        super.func_70014_b(compound);
        field_71071_by.write(compound);
        field_71075_bZ.write(compound);
    }
}
